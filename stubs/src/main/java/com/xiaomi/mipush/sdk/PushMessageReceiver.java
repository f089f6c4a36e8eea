// Stand-in for the Xiaomi push SDK: the app's push receiver base. onReceive turns the intent
// (any action) into one callback:
//   - String extra "command" present: onCommandResult with that command and the optional
//     string-ArrayList extra "command_arguments" (null when absent);
//   - otherwise: onReceiveMessage with a MiPushMessage whose getExtra() holds every String extra of
//     the intent (e.g. "payload").
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";

    /**
     * The Xiaomi receiver also has callbacks such as onReceivePassThroughMessage and
     * onNotificationMessageClicked; this stub only ever calls onCommandResult or onReceiveMessage.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            onCommandResult(context,
                    new MiPushCommandMessage(command, intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS)));
            return;
        }
        Map<String, String> extra = new HashMap<String, String>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    extra.put(key, (String) value);
                }
            }
        }
        onReceiveMessage(context, new MiPushMessage(extra));
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
