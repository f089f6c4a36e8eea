/*
 * Singleton that asks the "getSupportCityList" cloud function for the supported cities and passes
 * the result to the caller's callback.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.util.AVCloudRequest;

import java.util.HashMap;

public class CityControl {
	private static class SingletonHolder {
		static final CityControl INSTANCE = new CityControl();
	}

	public static CityControl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private CityControl() {

	}

	public void findSupportCites(FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The function is called with an empty parameter map.
		AVCloudRequest.callFunctionInBackground("getSupportCityList", params, callback);
	}

}
