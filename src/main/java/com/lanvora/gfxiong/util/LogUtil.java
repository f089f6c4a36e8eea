/*
 * Static forwarding to Log.d and Log.w with the same tag and message; the private constructor
 * blocks instances.
 */
package com.lanvora.gfxiong.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log, so all app logging goes through one place.
 */
public final class LogUtil {

	private LogUtil() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
