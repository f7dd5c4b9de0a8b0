// Stand-in for Alipay's payment SDK, a billing service that can't be had here: every payment
// answers unpaid (cancelled), unless a test's own call sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String UNPAID = "resultStatus={6001};memo={操作已经取消。};result={}";
    private static String answer = UNPAID;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer the next payments give. */
    public static void setAnswerForTest(String result) {
        answer = result == null ? UNPAID : result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        return answer;
    }
}
