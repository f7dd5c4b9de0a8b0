// Stand-in for the WeChat SDK's API handle; WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);
}
