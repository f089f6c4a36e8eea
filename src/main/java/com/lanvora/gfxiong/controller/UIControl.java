/*
 * Two stateless wrappers. Each sends {"city": city} to its cloud function through AVCloudRequest,
 * and the answer map comes back through the caller's callback. The single instance is created on
 * the first getInstance call.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.util.AVCloudRequest;

import java.util.HashMap;

/**
 * Holder-idiom singleton for the home screen's content: banners and the item list of a city.
 */
public class UIControl {
	private static class SingletonHolder {
		static final UIControl INSTANCE = new UIControl();
	}

	public static UIControl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private UIControl() {

	}

	public void getBanner(String city, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		// The function names are literal strings and must match the server's names exactly.
		AVCloudRequest.callFunctionInBackground("getBanner", params, callback);
	}

	public void getHomeList(String city, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		AVCloudRequest.callFunctionInBackground("getHomeList", params, callback);
	}
}
