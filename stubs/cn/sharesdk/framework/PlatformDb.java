// Part of the ShareSDK stand-in: QQ and Weibo sign-in are services that can't be had here. A
// platform answers with the account that a run or test put in Platform.accounts under its name.
package cn.sharesdk.framework;

public class PlatformDb {
    private final String userId, userName, userIcon, token, tokenSecret;
    private final long expiresTime;

    public PlatformDb(String userId, String userName, String userIcon, String token, String tokenSecret, long expiresTime) {
        this.userId = userId;
        this.userName = userName;
        this.userIcon = userIcon;
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.expiresTime = expiresTime;
    }

    public String getUserId() { return userId; }
    public String getUserName() { return userName; }
    public String getUserIcon() { return userIcon; }
    public String getToken() { return token; }
    public String getTokenSecret() { return tokenSecret; }
    /** When the token expires, in milliseconds. */
    public long getExpiresTime() { return expiresTime; }
}
