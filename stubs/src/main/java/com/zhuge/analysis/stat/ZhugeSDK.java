// Stand-in for the Zhuge analytics SDK: events are recorded nowhere. Test hook: the uid of the last
// identify call is kept (getLastIdentifyId).
package com.zhuge.analysis.stat;

import java.util.HashMap;

import android.content.Context;

public class ZhugeSDK {
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();

    private String mLastIdentifyId;

    private ZhugeSDK() {
    }

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }

    public void onEvent(Context context, String eventId) {
    }

    public void onEvent(Context context, String eventId, HashMap<String, Object> properties) {
    }

    /**
     * The properties map is ignored; only the uid is kept.
     */
    public void identify(Context context, String uid, HashMap<String, Object> properties) {
        mLastIdentifyId = uid;
    }

    public void flush(Context context) {
    }

    /** Test hook: the uid of the last identify call, or null. */
    public String getLastIdentifyId() {
        return mLastIdentifyId;
    }
}
