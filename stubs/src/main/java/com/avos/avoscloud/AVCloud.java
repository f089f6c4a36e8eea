// Stand-in for the cloud SDK's AVCloud: runs the named cloud function of the in-process backend.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import java.util.Map;

public class AVCloud {
    /**
     * The function runs on the caller's thread, unlike the cloud SDK; only done() is posted.
     */
    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, final FunctionCallback<T> callback) {
        Object result = null;
        AVException error = null;
        try {
            result = Backend.call(name, params);
        } catch (AVException e) {
            error = e;
        }
        final T r = (T) result;
        final AVException e = error;
        if (callback != null) {
            MainLooper.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(r, e);
                }
            });
        }
    }
}
