// Stand-in for the Xiaomi push SDK: a pushed message; its extras are the string extras of the intent.
package com.xiaomi.mipush.sdk;

import java.util.Map;

/**
 * Only extras exist; the Xiaomi class also carries content, title and description.
 */
public class MiPushMessage {
    private final Map<String, String> mExtra;

    MiPushMessage(Map<String, String> extra) {
        mExtra = extra;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }
}
