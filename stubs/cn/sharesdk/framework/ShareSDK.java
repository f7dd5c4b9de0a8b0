// Part of the ShareSDK stand-in: QQ and Weibo sign-in are services that can't be had here. A
// platform answers with the account that a run or test put in Platform.accounts under its name.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
