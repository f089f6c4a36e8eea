/*
 * T is whatever result type the caller's callback declares. The call returns at once, and the
 * answer arrives only through that callback.
 */
package com.lanvora.gfxiong.util;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.FunctionCallback;

import java.util.Map;

/**
 * The app's single gateway to cloud functions. Parameters pass through unchanged, and the SDK
 * delivers the callback on the main thread.
 */
public class AVCloudRequest {

	public static <T> void callFunctionInBackground(String name, Map<String, Object> params,
			FunctionCallback<T> callback) {
		AVCloud.callFunctionInBackground(name, params, callback);
	}
}
