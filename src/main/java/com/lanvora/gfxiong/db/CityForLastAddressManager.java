/*
 * Provides one shared CityForLastAddressDataBase through a lazily created singleton and forwards
 * saves, lookups and updates to it. switchUpdateAddress combines the lookup with either an update
 * or an insert.
 */
package com.lanvora.gfxiong.db;

import android.content.Context;

import com.lanvora.gfxiong.model.UserAddress;

/**
 * 按城市存储用户上次的地址信息
 *
 */
public class CityForLastAddressManager {
	private CityForLastAddressDataBase mDb;
	private Context mContext;
    private static CityForLastAddressManager mInstance;
	   public static synchronized CityForLastAddressManager getInstance(
	            Context c) {
	        // Only the first call's Context is kept; later calls get the same instance whatever
	        // context they pass.
	        if (mInstance == null) {
	            mInstance = new CityForLastAddressManager(c);
	        }
	        return mInstance;
	    }
    
	/**
	 * The constructor is public, so code outside getInstance can build another instance with its
	 * own database helper.
	 */
	public CityForLastAddressManager(Context context){
    	mContext = context;
        mDb = new CityForLastAddressDataBase(mContext);
	}
	
	public void saveAddress(String cityName,String address,Double lat,Double lon){
		mDb.saveAddress(cityName, address, lat, lon);	
	}
	public UserAddress queryAddressByCity(String cityName){
		return mDb.queryAddressByCity(cityName);	
	}
	
	public void updateAddressByCity(String cityName,String address,Double lat,Double lon){
		mDb.updateAddressByCity(cityName, address, lat, lon);	
	}
	
	public void switchUpdateAddress(String cityName,String address,Double lat,Double lon){
		// A city that already has a row is updated in place, otherwise a row is inserted, which
		// keeps one row per city as long as every write goes through here.
		if(queryAddressByCity(cityName) != null){
			updateAddressByCity(cityName, address, lat, lon);
		}else{
			saveAddress(cityName, address, lat, lon);
		}
	}
	
}
