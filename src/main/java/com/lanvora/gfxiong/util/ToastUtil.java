/*
 * Shows text as a short toast and also writes it to the debug log.
 */
package com.lanvora.gfxiong.util;

import android.util.Log;
import android.widget.Toast;

public class ToastUtil {

    public static void show(String text) {
        Toast.makeText(Common.Application, text, Toast.LENGTH_SHORT).show();
        Log.d("toast", text);
    }
}
