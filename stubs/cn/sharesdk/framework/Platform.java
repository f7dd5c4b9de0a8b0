// Part of the ShareSDK stand-in: QQ and Weibo sign-in are services that can't be had here. A
// platform answers with the account that a run or test put in Platform.accounts under its name.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class Platform {
    public static final Map<String, PlatformDb> accounts = new HashMap<>();

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public boolean isValid() {
        return false;
    }

    public void removeAccount(boolean removeCookie) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return accounts.get(name);
    }

    /** Signs in and hands back the account, or an error when there is none. */
    public void showUser(String account) {
        if (accounts.containsKey(name)) {
            // Answers at once on the caller's thread, while ShareSDK answers asynchronously.
            listener.onComplete(this, 8, new HashMap<String, Object>());
        } else {
            listener.onError(this, 8, new Throwable(name + ": no account"));
        }
    }
}
