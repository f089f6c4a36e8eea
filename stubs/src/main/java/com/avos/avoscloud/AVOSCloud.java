// Stand-in for the cloud SDK's AVOSCloud: set-up (nothing to do in-process) and the SDK's SMS code request.
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.backend.Backend;

import java.util.HashMap;
import java.util.Map;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) {
    }

    /**
     * Unlike the cloud SDK, the call runs on the caller's thread and name, op and ttl go unsent.
     */
    public static void requestSMSCodeInBackgroud(String phone, String name, String op, int ttl,
            final RequestMobileCodeCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("phone", phone);
        params.put("type", "sms");
        AVException error = null;
        try {
            Backend.call("mobilePhoneVerify::Send", params);
        } catch (AVException e) {
            error = e;
        }
        final AVException e = error;
        if (callback != null) {
            MainLooper.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(e);
                }
            });
        }
    }
}
