/*
 * Membership upgrade screen built around a bridge web view that loads the upgrade page with token,
 * selection and customer headers; onCreate hands it four callbacks labelled alert, purchase,
 * updateSuccess and login. Purchase asks the server for an order string, runs the Alipay PayTask
 * on a worker thread and passes its result to messageHandler, which on an accepted status starts a
 * timer polling the user-info endpoint until the account is VIP. Login stores the selection and
 * activation code, sets loginPending and opens LoginActivity when nobody is signed in; a
 * successful login reloads the page, and when a load completes resumeAfterLogin finishes, verifies
 * the code or starts payment. Becoming VIP ends the activity with result 118.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.alipay.sdk.app.PayTask;
import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AccountExpiryChecker;
import com.peltarel.daoye.Utility.ApiClient;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.PayResult;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.soulwolf.wvjsbridge.WJBridgeWebView;
import net.soulwolf.wvjsbridge.c_2;
import net.soulwolf.wvjsbridge.g;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipUpdateActivity extends BaseActivity {


    private WJBridgeWebView webView;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Set by the login callback and consumed once by resumeAfterLogin on the next load that
     * reaches 100%, so later loads do not repeat payment or verification.
     */
    private boolean loginPending;

    /**
     * Sent as a header, as a payment parameter and in the verification JSON; set by the purchase
     * and login callbacks and turned from null to an empty string in handleUser.
     */
    private String selectedCoffee;
    /**
     * When non-empty, handleUser verifies this code instead of starting payment; cleared once the
     * user is VIP.
     */
    private String activationCode;

    /**
     * Polls every 2 s for 10 s after an accepted payment; cancelled when polling finds VIP status.
     */
    private CountDownTimer pollTimer;

    /**
     * Built with no Looper argument while the activity is being constructed, so it handles
     * messages on the main thread; the payment thread delivers its result here.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    hideProgress();
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.parse();

                    String resultInfo = payResult.getResultStatus();
                    // Only the statuses 9000 and 8000 start polling, since the upgrade must still
                    // be confirmed by the server; any other status shows a failure message.
                    if (TextUtils.equals(resultInfo, "9000") || TextUtils.equals(resultInfo, "8000")) {
                        // poll the server until the membership upgrade shows up
                        pollTimer = new CountDownTimer(10000, 2000) {
                            @Override
                            public void onFinish() {
                                VipUpdateActivity.this.showMessage("系统超时。请重新登录检查是否已经升级成功。如果现实还未升级成功，请将倒爷编号记下来，并通过微信联系我:contact-example");
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                VipUpdateActivity.this.pollVipStatus();
                            }
                        };
                        pollTimer.start();

                    } else {
                        VipUpdateActivity.this.showMessage("支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Headers: a bearer token when a user is saved, the URL-encoded selection when set (skipped if
     * encoding throws), and isOldCustomer=yes for an expired account. Called in onCreate and again
     * after a successful login, so the reloaded page gets the new token.
     */
    private void loadPage() {
        Map<String, String> headers = new HashMap<String, String>();
        User user = User.loadCurrent(this);
        if (user != null) {
            headers.put("Authorization", String.format("bearer %s", user.getDaoyeToken()));
        }

        if (!TextUtils.isEmpty(selectedCoffee)) {
            try {
                headers.put("SelectedCoffee", URLEncoder.encode(selectedCoffee, "utf-8"));
            } catch (Exception e) {

            }
        }

        if (AccountExpiryChecker.isAccountExpired(this)) {
            headers.put("isOldCustomer", "yes");
        }

        webView.loadUrl(ApiConfig.vipUpdateUrl, headers);
    }

    /**
     * Next step once a user is known: a VIP user finishes with the upgrade result; otherwise
     * payment starts when there is no activation code, or the code, token and selection are
     * formatted into JSON passed with the verify_code label, whose callback body is empty.
     */
    private void handleUser(User user) {
        if (user.isVip()) {
            activationCode = null;
            finishWithUpgrade();
        } else {
            if (selectedCoffee == null) {
                selectedCoffee = "";
            }

            if (TextUtils.isEmpty(activationCode)) {
                startPayment();
            } else {
                // Example: code ABC, token t1 and selection x give
                // {"activition_code":"ABC","daoye_token":"t1","selected_coffee":"x"}.
                String param = String.format("{\"activition_code\":\"%s\",\"daoye_token\":\"%s\",\"selected_coffee\":\"%s\"}", activationCode, user.getDaoyeToken(), selectedCoffee);
                webView.a("verify_code", param, new g(){
                    @Override
                    public void a(String data) {

                    }
                });
            }
        }
    }

    /**
     * The refresh helpers are called from worker threads too, so they post to the UI thread and
     * only change the spinner when its state differs.
     */
    private void showRefresh() {
        VipUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
            }
        });
    }

    private void hideRefresh() {
        VipUpdateActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Runs on every load that reaches 100% but acts once per login request, because it clears
     * loginPending first. After 500 ms on the main looper it hides the spinner and rereads the
     * saved user; a null user stops there.
     */
    private void resumeAfterLogin() {
        if (loginPending) {
            loginPending = false;
            showRefresh();
            Runnable runnable =new Runnable(){
                @Override
                public void run() {

                    VipUpdateActivity.this.hideRefresh();

                    User user = User.loadCurrent(VipUpdateActivity.this);
                    if (user != null) {
                        handleUser(user);
                    }

                }
            };
            new Handler(Looper.getMainLooper()).postDelayed(runnable, 500);


        }
    }

    /**
     * Posts the saved token to userInfoWithTokenUrl. An empty error field means the response is
     * copied into the user and saved, and if the user is now VIP the timer is cancelled and the
     * activity finishes on the main thread; a non-empty error is shown. Does nothing without a
     * saved user.
     */
    private void pollVipStatus(){
        final User user = User.loadCurrent(this);
        if (user != null) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient apiClient = new ApiClient();
                        RequestParams params = new RequestParams();
                        params.put("daoye_token", user.getDaoyeToken());

                        apiClient.post(ApiConfig.userInfoWithTokenUrl, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // getString throws when error is absent; the catch below then
                                    // prints the trace and nothing is updated.
                                    if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                                        User.fillFromJson(user, response);
                                        user.save();

                                        if (user.isVip()) {
                                            VipUpdateActivity.this.showMessage("成功升级为倒爷会员");
                                            new Handler(VipUpdateActivity.this.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (pollTimer != null) {
                                                        pollTimer.cancel();
                                                    }
                                                    finishWithUpgrade();
                                                }
                                            });
                                        }
                                    } else {
                                        VipUpdateActivity.this.showMessage(response.getString("error"));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            });
        }
    }


    /**
     * Asks membershipAlipayUrl for an order string for the current selection, then runs
     * PayTask.pay on a new thread since it blocks until the payment ends. All three HTTP failure
     * variants show the same server-error message.
     */
    private void startPayment() {
        final User user = User.loadCurrent(this);
        if (user != null) {
            this.showProgress("支付结果确认中...");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient apiClient = new ApiClient();
                        RequestParams params = new RequestParams();
                        params.put("selected_coffee", selectedCoffee);
                        params.put("daoye_token", user.getDaoyeToken());

                        apiClient.post(ApiConfig.membershipAlipayUrl, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                VipUpdateActivity.this.showMessage("500 服务器错误");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                VipUpdateActivity.this.showMessage("500 服务器错误");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                VipUpdateActivity.this.showMessage("500 服务器错误");
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                try {
                                    // The order string is the response's data field; if it is
                                    // missing, the exception is logged, the spinner is hidden and
                                    // no payment starts.
                                    final String orderInfo = response.getString("data");

                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // 构造PayTask 对象
                                            PayTask alipay = new PayTask(VipUpdateActivity.this);
                                            // 调用支付接口，获取支付结果
                                            String result = alipay.pay(orderInfo, true);

                                            // what = 1 is the only case messageHandler acts on.
                                            Message msg = new Message();
                                            msg.what = 1;
                                            msg.obj = result;
                                            messageHandler.sendMessage(msg);
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } catch (Exception ex) {
                                    Log.d("===>", ex.getMessage());
                                    VipUpdateActivity.this.hideRefresh();
                                }
                            }
                        });
                    } catch (Exception e) {
                        VipUpdateActivity.this.showMessage("支付异常");
                    }
                }
            });

        }
    }

    /**
     * Both the VIP path in handleUser and the polling success path end here.
     */
    private void finishWithUpgrade() {
        // result code reporting a successful membership upgrade
        setResult(118);
        finish();
    }

    /**
     * Public with a View parameter, the form a layout onClick uses; passes fixed data labelled
     * callJs and a callback that toasts the string it receives.
     */
    public void callHandlerJSToast(View view){
        webView.a("callJs","{\"callJsData\":\"data\"}", new g() {
            @Override
            public void a(String data) {
                Toast.makeText(VipUpdateActivity.this.getApplicationContext(),"callJs callback"+data,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any other result, such as a cancelled login, leaves the page as it is; loginPending stays
     * set, so the next load that completes still runs resumeAfterLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 219: login request, 112: login succeeded
        if (resultCode == 112 && requestCode == 219) {
            loadPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_update);

        setToolbarTitle("升级会员");


        webView = (WJBridgeWebView) findViewById(R.id.web_view);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);

        // Pull-to-refresh is off; the layout serves only as a loading spinner driven by page
        // progress.
        refreshLayout.setEnabled(false);

        // Each load reaching 100% stops the spinner and runs resumeAfterLogin, which is how the
        // post-login step waits for the reloaded page.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    refreshLayout.setRefreshing(false);
                    resumeAfterLogin();
                } else {
                    if (!refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(true);
                    }
                }
                super.onProgressChanged(view, progress);
            }
        });

        // Loaded before the callbacks are set, with headers for the current user; each callback
        // body below parses its data as JSON and ignores parse errors.
        loadPage();

        webView.a("alert", new c_2() {
            @Override
            public void a(String data,g function){
                try {
                    JSONObject json = new JSONObject(data);
                    VipUpdateActivity.this.showMessage(json.getString("msg"));
                } catch (Exception e) {

                }

                function.a( "callNative response data" + System.currentTimeMillis());
            }
        });

        // Stores the selection and starts payment; if selected_coffee is missing, getString throws
        // and payment is skipped.
        webView.a("purchase",new c_2() {
            @Override
            public void a(String data,g function){
                try {
                    JSONObject json = new JSONObject(data);
                    VipUpdateActivity.this.selectedCoffee = json.getString("selected_coffee");
                    VipUpdateActivity.this.startPayment();
                } catch (Exception e) {

                }
                function.a( "callNative response data" + System.currentTimeMillis());
            }

        });

        // Shows the message, then polls once for VIP status, separate from any running timer.
        webView.a("updateSuccess",new c_2() {
            @Override
            public void a(String data,g function){
                try {
                    JSONObject json = new JSONObject(data);
                    VipUpdateActivity.this.showMessage(json.getString("msg"));
                } catch (Exception e) {

                }
                VipUpdateActivity.this.pollVipStatus();
                function.a( "callNative response data" + System.currentTimeMillis());
            }
        });

        // Needs both selected_coffee and activition_code; a missing key throws before loginPending
        // is set. With a user already signed in no login screen opens, and the pending step waits
        // for the next load that reaches 100%.
        webView.a("login", new c_2() {
            @Override
            public void a(String data,g function){
                try {
                    JSONObject json = new JSONObject(data);
                    VipUpdateActivity.this.selectedCoffee = json.getString("selected_coffee");
                    VipUpdateActivity.this.activationCode = json.getString("activition_code");

                    loginPending = true;

                    User user = User.loadCurrent(VipUpdateActivity.this);
                    if (user == null) {
                        Intent intent = new Intent(VipUpdateActivity.this, LoginActivity.class);
                        // Request code 219 is matched in onActivityResult to reload the page after
                        // login.
                        startActivityForResult(intent, 219);
                    }

                } catch (Exception e) {

                }
                function.a( "callNative response data" + System.currentTimeMillis());
            }
        });
    }
}
