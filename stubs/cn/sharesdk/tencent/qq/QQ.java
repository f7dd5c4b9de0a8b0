// Part of the ShareSDK stand-in: QQ and Weibo sign-in are services that can't be had here. A
// platform answers with the account that a run or test put in Platform.accounts under its name.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
