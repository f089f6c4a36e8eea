// Stand-in for the Umeng update SDK: every check answers "no update" (status 1) to the listener on
// the main looper, so no update dialog is ever shown; the Wi-Fi and popup settings change nothing.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sListener;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        answer();
    }

    public static void forceUpdate(Context context) {
        answer();
    }

    /**
     * Empty body: nothing is shown, whereas the Umeng agent displays the update prompt for the
     * given response.
     */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }

    private static void answer() {
        final UmengUpdateListener listener = sListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, null);
            }
        });
    }
}
