// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);
    void onResp(BaseResp resp);
}
