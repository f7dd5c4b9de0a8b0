package com.peltarel.daoye.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.peltarel.daoye.Utility.AppHelper;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat's answer to a sign-in: the code is left in AppHelper.weixinAuthCode, where the login screen
 * reads it when it comes back.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false).handleIntent(getIntent(), this);
        // Nothing is shown; the activity closes as soon as the intent has been handed on.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed, cancelled or non-sign-in responses leave the stored code as it was.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
            AppHelper.weixinAuthCode = ((SendAuth.Resp) resp).code;
        }
    }
}
