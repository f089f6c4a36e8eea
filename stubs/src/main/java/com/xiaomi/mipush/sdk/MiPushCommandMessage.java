// Stand-in for the Xiaomi push SDK: the result of a push command such as "register" or "set-alias".
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String mCommand;
    private final List<String> mArguments;

    /**
     * Unlike the Xiaomi class, no result code, reason or category is carried; only
     * PushMessageReceiver builds one.
     */
    MiPushCommandMessage(String command, List<String> arguments) {
        mCommand = command;
        mArguments = arguments;
    }

    public String getCommand() {
        return mCommand;
    }

    /** null when the intent carried no arguments. */
    public List<String> getCommandArguments() {
        return mArguments;
    }

    @Override
    public String toString() {
        return "command=" + mCommand + ", arguments=" + mArguments;
    }
}
