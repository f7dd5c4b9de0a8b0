// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    /** A message to send to a chat (session) or to the moments timeline. */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;
        public WXMediaMessage message;
        public int scene;
    }
}
