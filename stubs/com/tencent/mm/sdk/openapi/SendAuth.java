// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public class SendAuth {
    /** A sign-in request; WeChat answers through the app's wxapi.WXEntryActivity. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** The answer to a sign-in: on success, the code the app's server exchanges for the user. */
    public static class Resp extends BaseResp {
        public String code;
    }
}
