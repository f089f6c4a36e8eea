// Stand-in for the Xiaomi push SDK: there is no push service here. registerPush does nothing (no
// "register" result is sent); setAlias keeps the alias. Test hook: getAlias() is the last alias set.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscribe-topic";

    private static String sAlias;

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void setAlias(Context context, String alias, String category) {
        // Only the latest alias is kept, whereas the Xiaomi client can hold several aliases at
        // once and lists them with getAllAlias.
        sAlias = alias;
    }

    /** Test hook: the last alias given to setAlias, or null. */
    public static String getAlias() {
        return sAlias;
    }
}
