// Stand-in for the Ping++ payment SDK's screen (started with the extra
// "com.pingplusplus.android.PaymentActivity.CHARGE"): it takes no payment. It finishes at once with
// RESULT_OK and the extra "pay_result" = "cancel" (unpaid).
// Test hook: only a test's own call to answerNextWith(result) (e.g. "success") changes the next
// answer, once; such a test also marks the order or recharge paid in the cloud stand-in itself.
package com.lanvora.gfxiong.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {
    private static final String UNPAID = "cancel";

    private static String sNextResult = UNPAID;

    /** Test hook: the pay_result of the next payment screen only ("success", "fail", "cancel", "invalid"). */
    public static void answerNextWith(String payResult) {
        sNextResult = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        // Only pay_result is set here; Ping++ also returns error_msg and extra_msg, so those read
        // as null.
        data.putExtra("pay_result", sNextResult);
        sNextResult = UNPAID;
        setResult(RESULT_OK, data);
        finish();
    }
}
