package com.lanvora.gfxiong.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.product.ProductDetailActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaiDuWelcomeActivity extends BaseActivity implements
		AMapLocationListener {
	private LocationManagerProxy mLocationManagerProxy;
	private List<Product> mProductDatas = new ArrayList<Product>();
	private String mProductId;
	private String mCityName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getImage());
		mProductId = getIntent().getDataString().split("gfxiong://")[1];

		if (Utils.isNetWorkAvailable(this)) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
			// With GPS turned off, the fix comes from the "lbs" network provider requested on the
			// next line.
			mLocationManagerProxy.setGpsEnable(false);
			mLocationManagerProxy.requestLocationData(
					"lbs", -1, 15, this);
		}
	}

	private View getImage() {
		ImageView image = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		image.setLayoutParams(params);
		image.setBackgroundResource(R.drawable.welcome);
		return image;
	}

	/**
	 * These four plain Location callbacks do nothing; only the AMapLocation overload below drives
	 * the flow.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			// Error code 0 marks a usable fix; on null or any error the stored values stay as they
			// were, but findProductList still runs with whatever city PSConfig already holds.
			if (location.getAMapException().getErrorCode() == 0) {

				Double geoLat = location.getLatitude();

				Double geoLng = location.getLongitude();
				PSConfig.getInstance(this).setStreet(location.getStreet());
				PSConfig.getInstance(this).setLatitude(geoLat.floatValue());
				PSConfig.getInstance(this).setLongitude(geoLng.floatValue());

				if (!Utils.isEmpty(location.getCity())) {
					// The register city keeps the raw name while the location city is trimmed.
					PSConfig.getInstance(this).setRegisterCity(
							location.getCity().toString());
					PSConfig.getInstance(this).setLocationCity(
							location.getCity().toString().trim());
				}
			}
		}
		findProductList();
	}

	private void findProductList() {
		// Reads the chosen city (getCity), not the location city stored just above, so the product
		// list follows the user's selection.
		mCityName = PSConfig.getInstance(this).getCity();
		baseIntentMap = new HashMap<String, Object>();
		baseIntentMap.put("city", mCityName);
		ProductControl.getProductList(baseIntentMap,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> map,
							AVException exception) {
						// On a failed call nothing happens and the activity stays on the welcome
						// image.
						if (Utils.noException(exception)) {
							mProductDatas = ParseUtil.getProductList(map);
							checkProductId();
						}
					}
				});
	}

	private void checkProductId() {
		// Linear scan matching each objectId against the id from the link; when nothing matches,
		// no screen is opened.
		for (int i = 0; i < mProductDatas.size(); i++) {
			final Product data = mProductDatas.get(i);
			if (data.getObjectId().equals(mProductId)) {

				Intent intent = new Intent(this, ProductDetailActivity.class);
				Bundle bundle = data.toBundle();
				intent.putExtras(bundle);
				intent.putExtra("options", data.getOptions());
				intent.putExtra("productFlag", true);
				intent.putExtra("baiduFlag", true);
				startActivity(intent);
				finish();
			}
		}

	}
}
