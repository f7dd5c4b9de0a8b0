// Stand-in for the JPush push service SDK: push is a service that can't be had here, so this
// only keeps what the app sets; messages reach the app only when a run or test sends them.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static boolean debugMode;
    public static String alias;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
    }

    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        // Reports success (0) at once, unlike JPush, which answers asynchronously.
        if (callback != null) callback.gotResult(0, newAlias, null);
    }
}
