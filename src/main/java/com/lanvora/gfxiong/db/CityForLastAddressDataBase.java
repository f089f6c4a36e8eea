/*
 * Keeps one SQLite table that stores a last-used address and its coordinates for each city name.
 * The table is opened through GFXiongDbHelper with a single table description. Each insert, lookup
 * and update asks the helper for the writable database, which reopens it if it was closed.
 */
package com.lanvora.gfxiong.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvora.gfxiong.model.UserAddress;

import java.util.ArrayList;
import java.util.List;

public class CityForLastAddressDataBase {
    private GFXiongDbHelper mDbOpenHelper;
    private Context mContext;
    /**
     * The helper appends this straight after the table name in CREATE TABLE, so it has to start
     * with the parenthesis.
     */
    private final String mTableColumns = "(id INTEGER PRIMARY KEY AUTOINCREMENT,city_name TEXT,address TEXT,lat Double,lon Double)";

    private final String mTableName = "CityForAddress";

    private final String mDbName = "CityForAddress.db";
    /**
     * With version 0 the helper treats every open as new and reruns CREATE TABLE IF NOT EXISTS,
     * which keeps existing rows, so the drop-and-recreate path is not reached.
     */
    private final int mDbVersion = 0;

	public CityForLastAddressDataBase(Context context){
        mContext = context;
        List<GFXiongTable> tables = new ArrayList<GFXiongTable>();
        tables.add(new GFXiongTable(mTableName , mTableColumns , null));
        mDbOpenHelper = new GFXiongDbHelper(mDbName, mDbVersion, tables, mContext);
        // Opens the database now so the table exists before the first query.
        mDbOpenHelper.getWriteTableDatabase();
    }
    
    public void saveAddress(String cityName,String address,Double lat,Double lon){
        SQLiteDatabase db =  mDbOpenHelper.getWriteTableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("city_name", cityName);
        cv.put("address", address);
        cv.put("lat", lat);
        cv.put("lon", lon);
        // Always adds a new row, because city_name is not unique; to keep one row per city,
        // callers go through switchUpdateAddress.
        db.insert(mTableName, mTableColumns, cv);
        
    }
    
    public UserAddress queryAddressByCity(String cityName){
    	UserAddress ua = null;
    	 SQLiteDatabase db =  mDbOpenHelper.getWriteTableDatabase();
    	 String query = "select address,lat,lon from "+mTableName+" where city_name=?";
    	 Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(cityName)});
    	 // Returns null when no row matches, and if a city has several rows only the first one the
    	 // cursor returns is used.
    	 if(cursor.getCount() != 0){
    	 	if(cursor.moveToFirst()){
    		 ua = new UserAddress(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2));
    	 	}
    	 }
    	 cursor.close();
		return ua;
    }
    
    public void updateAddressByCity(String cityName,String address,Double lat,Double lon){
    	SQLiteDatabase db =  mDbOpenHelper.getWriteTableDatabase();
    	String query = "update "+ mTableName +" set address=?,lat=?,lon=? where city_name=?";
    	// Updates every row with that city name and adds none when nothing matches.
    	db.execSQL(query, new Object[]{address,lat,lon,cityName});
    }
}
