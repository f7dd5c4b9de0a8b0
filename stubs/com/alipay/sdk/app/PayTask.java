// Stand-in for Alipay's payment SDK, a billing service that can't be had here: every payment
// answers unpaid (cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        // Always cancelled (6001), without reaching Alipay.
        return UNPAID;
    }
}
