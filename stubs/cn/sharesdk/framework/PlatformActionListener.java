// Part of the ShareSDK stand-in: QQ and Weibo sign-in are services that can't be had here. A
// platform answers with the account that a run or test put in Platform.accounts under its name.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);
    void onError(Platform platform, int action, Throwable error);
    void onCancel(Platform platform, int action);
}
