/*
 * App-wide constants and the one shared context.
 */
package com.lanvora.gfxiong.util;

import android.content.Context;

/**
 * Static holder only: Application stays null until it is assigned, so any code that reads it
 * earlier gets null.
 */
public class Common {
	/**
	 * The application context, set in KFXiongApplication.onCreate. ToastUtil needs it.
	 */
	public static Context Application;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday comes first.
	 */
	public static final String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * Key of the Android entry list in the activity-share config JSON.
	 */
	public static final int ANDROID_SOURCE = 1;

	/**
	 * 一天的毫秒数
	 */
	public static final long ONEDAY_TIMES = 24 * 60 * 60 * 1000L;
}
