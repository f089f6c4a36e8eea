// Part of the cloud SDK stand-in: answers arrive on the main looper, after being computed synchronously.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

final class MainLooper {
    private MainLooper() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
