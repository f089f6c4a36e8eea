// Stand-in for the cloud SDK's AVAnalytics: online config values come from the backend's config;
// session tracking records nothing.
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.backend.Backend;

public class AVAnalytics {
    public static String getConfigParams(Context context, String key) {
        return Backend.config(key);
    }

    public static void setSessionContinueMillis(long millis) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
