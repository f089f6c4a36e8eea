/*
 * Shows a message in a progress dialog on an Activity and dismisses it later. Both methods accept
 * null and then do nothing.
 */
package com.lanvora.gfxiong.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressUtil {

    public static ProgressDialog showDialog(Activity context, String strContent) {
        ProgressDialog infoDialog = null;

        if (context != null) {

            infoDialog = new ProgressDialog(context);
            // The back key can cancel the dialog, but a touch outside it cannot.
            infoDialog.setCancelable(true);
            infoDialog.setCanceledOnTouchOutside(false);
            infoDialog.setMessage(strContent);
            infoDialog.show();
        }
        return infoDialog;
    }

    public static void dismissDialog(ProgressDialog infoDialog) {
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
    }

}
