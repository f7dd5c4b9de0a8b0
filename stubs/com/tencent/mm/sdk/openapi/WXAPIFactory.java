// Part of the WeChat SDK stand-in: WeChat is a service that can't be had here.
// The API it makes takes each request and reports it sent; the requests are kept in sent, in
// order, for whoever plays WeChat's part. A sign-in is answered through the app's
// wxapi.WXEntryActivity: with a code for the account that a run or test put in signedInUser, or
// as cancelled when there is none.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<BaseReq> sent = new ArrayList<>();
    public static String signedInUser;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean openWXApp() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                sent.add(req);
                if (req instanceof SendAuth.Req) {
                    Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                    answer.putExtra("_wxapi_errcode", signedInUser == null ? BaseResp.ERR_USER_CANCEL : BaseResp.ERR_OK);
                    answer.putExtra("_wxapi_code", signedInUser == null ? null : signedInUser + "." + System.nanoTime());
                    context.startActivity(answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("_wxapi_errcode", BaseResp.ERR_USER_CANCEL);
                resp.code = intent.getStringExtra("_wxapi_code");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
