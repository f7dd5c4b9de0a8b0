// Stand-in for ShareSDK, the QQ and Weibo sign-in service, which can't be had here.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
