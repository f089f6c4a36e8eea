/*
 * Sends named analytics events to the Zhuge SDK, optionally with a map of properties.
 */
package com.lanvora.gfxiong.util;

import android.content.Context;

import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;

public class ZhugeRequest {

    public static void onEvent(Context context, String eventId) {
        ZhugeSDK.getInstance().onEvent(context, eventId);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, Object> hashMap) {
        // Adds versionCode and channel to the caller's own map before sending, replacing any
        // entries already under those keys. A null map throws NullPointerException.
        hashMap.put("versionCode", Utils.getVersionCode(context));
        hashMap.put("channel", Utils.getChannelStr(context));
        ZhugeSDK.getInstance().onEvent(context, eventId, hashMap);
    }
}
