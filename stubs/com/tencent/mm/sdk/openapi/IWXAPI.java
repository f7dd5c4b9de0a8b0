// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean openWXApp();

    boolean sendReq(BaseReq req);

    boolean handleIntent(android.content.Intent intent, IWXAPIEventHandler handler);
}
