// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
    public static final int ERR_OK = 0;
    public static final int ERR_USER_CANCEL = -2;
    public int errCode;
}
