/*
 * Signs a user in by phone number and SMS code, or through QQ, Weibo or Weixin, and finishes with
 * result code 112 once the server accepts the login and the returned user is saved. Phone login
 * takes two steps. First a geetest captcha yields a token that triggers the SMS request and a
 * 60-second resend countdown; then the typed code is posted. QQ and Weibo pass account data from
 * their ShareSDK listeners to loginWithThirdParty. Weixin returns an auth code through the static
 * AppHelper.weixinAuthCode, which onResume picks up and loginWithWeixin exchanges for account data
 * before that same step.
 */
package com.peltarel.daoye.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.ApiClient;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.model.ApiConfig;
import com.peltarel.daoye.model.User;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity2 {
    /**
     * Views bound in onCreate; the send button is disabled and relabelled by the countdown in
     * requestSmsCode.
     */
    protected TextInputEditText mPhoneInput;
    protected TextInputEditText mVerifyCodeInput;
    protected Button mSendCodeButton;
    protected Button mVerifyButton;

    /**
     * Replaced on each SMS request; onDestroy cancels it so no tick runs after the activity is
     * gone.
     */
    protected CountDownTimer mCountDownTimer;
    /**
     * Captcha helper created in onCreate and started from onSendCodeClicked together with
     * bListener.
     */
    com.geetest.sdk.Bind.c_2 utilBind;
    /**
     * Listener whose b(String) receives the captcha result and starts the SMS request when it
     * holds a token.
     */
    com.geetest.sdk.Bind.b_2 bListener;
    /**
     * 登录成功，关闭页面
     */
    private void finishWithSuccess() {
        // Every successful login path ends here with result code 112, while the close menu item
        // sets 111 instead.
        setResult(112);
        finish();
    }

    /**
     * 客户端登录成功后，即通过第三方的账号信息登录信息登录本应用
     */
    private void loginWithThirdParty(final User platformUser) {
        try {
            showProgress("正在登录...");
            // Platform and id are joined with a fixed salt text, e.g. platform qq and id 123 give
            // "qq|123|" plus that text, and the MD5 of it is sent as hash_token next to the same
            // two values.
            final String hashData = String.format("%s|%s|YOUR_HASH_SALT", platformUser.getPlatform(),
                    platformUser.getPlatformId());
            final String hashToken = AppHelper.md5(hashData);
            ApiClient client = new ApiClient();
            RequestParams params = new RequestParams();
            params.put("nickname", platformUser.getNickname());
            params.put("avatar_url", platformUser.getAvatarUrlOrDefault());
            params.put("platform", platformUser.getPlatform());
            params.put("platform_id", platformUser.getPlatformId());
            // A null token or secret is sent as an empty string rather than left out.
            params.put("platform_token", platformUser.getPlatformToken() != null ? platformUser.getPlatformToken() : "");
            params.put("platform_secret", platformUser.getPlatformSecret() != null ? platformUser.getPlatformSecret() : "");
            // The expiry is sent in seconds, e.g. a Date of 8,200,000 ms becomes 8200; an
            // exception anywhere in this setup lands in the outer catch.
            params.put("platform_expired", platformUser.getPlatformExpired().getTime() / 1000);
            params.put("hash_token", hashToken);

            // first_run is optional and is added only when a first-run time has been recorded,
            // also converted from milliseconds to seconds.
            if (AppHelper.getFirstRunTime(this) != null) {
                params.put("first_run", AppHelper.getFirstRunTime(this).getTime() / 1000);
            }

            // onFinish runs after success or failure alike, so the progress shown above is always
            // hidden.
            client.post(ApiConfig.loginOrRegisterUrl, params, new JsonHttpResponseHandler() {
                @Override
                public void onFinish() {
                    hideProgress();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    showMessage("登录失败：500服务器错误");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONArray errorResponse) {
                    showMessage("登录失败：500服务器错误");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    showMessage("登录失败：500服务器错误");
                }

                // A JSON array is not the expected reply shape, so it is reported as a failed
                // login.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    Log.d("bind", response.toString());
                    showMessage("登录失败：400服务器错误");
                }

                // An empty "error" field means success: the reply is merged into the platform
                // user, saved, and the screen closes. A reply without "error" throws and shows the
                // 400 message.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("bind", response.toString());
                    try {
                        if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                            User.fillFromJson(platformUser, response);
                            platformUser.save();
                            finishWithSuccess();
                        } else {
                            showMessage(response.getString("error"));
                        }
                    } catch (Exception e) {
                        showMessage("登录失败：400服务器错误");
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending the request ends here with a hint to check
            // the QQ and Weibo setup.
            showMessage("登录失败：第三方账号登录失败，请检查QQ、微博等设置");
        }
    }

    /**
     * 使用微信的code换取信息后，进行登录
     */
    private void loginWithWeixin(final String code) {
        showProgress("正在登录...");
        // The request is set up from a background executor thread rather than the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ApiClient client = new ApiClient();
                RequestParams params = new RequestParams();
                params.put("weixin_code", code);
                client.post(ApiConfig.getWeixinUserUrl, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        hideProgress();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONArray errorResponse) {
                        showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                    }

                    // On success the server's "data" object carries the Weixin profile, which is
                    // copied into a new User tagged "weixin" and handed to loginWithThirdParty for
                    // the app login.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                                User platformUser = new User(LoginActivity.this);
                                platformUser.setNickname(response.getJSONObject("data").getString("nickname"));
                                platformUser.setAvatarUrl(response.getJSONObject("data").getString("headimgurl"));
                                platformUser.setPlatform("weixin");
                                platformUser.setPlatformId(response.getJSONObject("data").getString("openid"));
                                platformUser.setPlatformToken(response.getJSONObject("data").getString("access_token"));
                                // The unionid is stored in the platform secret slot.
                                platformUser.setPlatformSecret(response.getJSONObject("data").getString("unionid"));
                                // Expiry becomes the current time in seconds plus expires_in, e.g.
                                // 1000 + 7200 gives 8200.
                                platformUser.setPlatformExpiredSeconds((new Date().getTime()/1000)+response.getJSONObject("data").getInt("expires_in"));
                                loginWithThirdParty(platformUser);
                            } else {
                                showMessage(response.getString("error"));
                            }
                        } catch (Exception e) {
                            // A missing field in "data" throws a JSONException and ends here.
                            Log.d("==>", String.valueOf(e.getMessage()));
                            showMessage("登录失败：400服务器错误");
                        }
                    }
                });
            }
        });
    }


    /**
     * 在验证成功之后，请求获取验证码
     */
    private void requestSmsCode(final String token) {
        final Editable phone = mPhoneInput.getText();
        // The button stays disabled until the countdown finishes, which blocks a second request
        // within 60 seconds.
        mSendCodeButton.setEnabled(false);

        // Counts 60 seconds in 1-second ticks, and the label shows whole seconds left, e.g. 42,300
        // ms remaining shows "42".
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSendCodeButton.setText(String.format("%d", millisUntilFinished / 1000));
                    }
                });
            }

            @Override
            public void onFinish() {
                // When the time runs out, the original label comes back and the button is enabled
                // again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSendCodeButton.setText("发送验证码");
                        mSendCodeButton.setEnabled(true);
                    }
                });
            }
        };
        mCountDownTimer.start();

        // The SMS post runs independently of the countdown, and only a non-empty "error" in a JSON
        // object reply is shown to the user.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiClient client = new ApiClient();
                    RequestParams params = new RequestParams();
                    params.put("tel", phone);
                    // The captcha token passed in from bListener is sent as geetestCode.
                    params.put("geetestCode", token);
                    client.post(ApiConfig.sendVerifyCodeUrl, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (!AppHelper.isNullOrEmpty(response.getString("error"))) {
                                    showMessage(response.getString("error"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The screen offers no up navigation and is left through a login or the close menu item.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("登录");

        mPhoneInput = (TextInputEditText) findViewById(R.id.et_tel);
        mVerifyCodeInput = (TextInputEditText) findViewById(R.id.et_verify_code);
        mSendCodeButton = (Button) findViewById(R.id.btn_send_code);
        mVerifyButton = (Button) findViewById(R.id.btn_verify_code);

        utilBind = new com.geetest.sdk.Bind.c_2(this);
        // Every callback defers to the base class except b(String) and c(String), which drive the
        // SMS step.
        bListener = new com.geetest.sdk.Bind.b_2() {

            @Override
            public void a() {
                super.a();

            }

            @Override
            public void a(int num) {
                super.a(num);
            }

            @Override
            public void a(String resultStr) {
                super.a(resultStr);
            }

            @Override
            public void a(JSONObject jsonObj) {
                super.a(jsonObj);
            }

            @Override
            public void a(boolean isSuccess, String resultStr) {
                super.a(isSuccess, resultStr);
            }

            @Override
            public Map<String, String> b() {
                return super.b();
            }

            @Override
            public void b(String resultStr) {
                String token = "";
                try {
                    // resultStr is parsed as JSON. A non-empty "token" starts the SMS request and
                    // then calls utilBind.c(); an empty token or a parse error calls utilBind.d()
                    // instead.
                    JSONObject object = new JSONObject(resultStr);
                    token = object.getString("token");
                    if (!AppHelper.isNullOrEmpty(token)) {
                        requestSmsCode(token);
                        utilBind.c();
                    } else {
                        utilBind.d();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    utilBind.d();
                }
            }


            @Override
            public void b(JSONObject jsonObj) {
                super.b(jsonObj);
            }


            @Override
            public void c(String resultStr) {
                super.c(resultStr);
                // After the base handling, utilBind.d() is called, as on the failure branches of
                // b(String).
                utilBind.d();
            }

            @Override
            public boolean c() {
                return super.c();
            }

            @Override
            public Map<String, String> d() {
                return super.d();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_close, menu);

        // If the menu has no action_close item, findItem returns null and the resulting exception
        // is swallowed, leaving no close handler.
        try {
            menu.findItem(R.id.action_close).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Result code 111 is set when the user closes the screen, as distinct from 112
                    // on login.
                    setResult(111);
                    finish();
                    return true;
                }
            });
        }catch (Exception e){

        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they no longer update this activity's button.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * 点击QQ图标后进行登录
     */
    public void onQQLoginClicked(View view) {
        Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
        // Any stored QQ authorisation is removed first, so each click goes through sign-in again.
        if (qq.isValid()) qq.removeAccount(true);
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                User platformUser = new User(LoginActivity.this);
                PlatformDb db = platform.getDb();
                platformUser.setNickname(db.getUserName());
                platformUser.setAvatarUrl(db.getUserIcon());
                platformUser.setPlatform("qq");
                platformUser.setPlatformId(db.getUserId());
                platformUser.setPlatformToken(db.getToken());
                platformUser.setPlatformSecret(db.getTokenSecret());
                // getExpiresTime is in milliseconds and is stored as seconds.
                platformUser.setPlatformExpiredSeconds(db.getExpiresTime()/1000);
                loginWithThirdParty(platformUser);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.d("=====>", throwable.toString());
                // Every QQ error is reported as the QQ app possibly not being installed.
                showMessage("请检查是否安装了手机QQ");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                hideProgress();
            }
        });
        // Asks for the current account's profile, which arrives in onComplete above and continues
        // into loginWithThirdParty.
        qq.showUser(null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The Weixin auth code arrives through the static AppHelper.weixinAuthCode. It is cleared
        // before use, so a later resume does not log in with the same code again.
        if (!AppHelper.isNullOrEmpty(AppHelper.weixinAuthCode)) {
            String code = AppHelper.weixinAuthCode;
            AppHelper.weixinAuthCode = null;
            loginWithWeixin(code);
        }
        ((LinearLayout) findViewById(R.id.main_layout)).requestFocus();
    }

    public void onSendCodeClicked(View view) {
        if (!AppHelper.isPhoneNumber(mPhoneInput.getText())) {
            showMessage("请输入正确的手机号");
        } else {
            // No SMS is requested here: the captcha must pass first, and only then does
            // bListener.b(String) call requestSmsCode.
            utilBind.a(this, ApiConfig.smsRegisterCaptchaUrl, ApiConfig.smsValidateCaptchaUrl, null, bListener);
        }
    }

    public void onVerifyCodeClicked(View view) {
        final Editable phone = mPhoneInput.getText();
        final Editable code = mVerifyCodeInput.getText();

        // The phone format and a non-empty code are both checked before any request is made.
        if (!AppHelper.isPhoneNumber(phone)) {
            showMessage("请输入正确的手机号");
        } else if (TextUtils.isEmpty(code)) {
            showMessage("请输入验证码");
        } else {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiClient client = new ApiClient();
                        RequestParams params = new RequestParams();
                        params.put("tel", phone);
                        params.put("verify_code", code);

                        // As in loginWithThirdParty, first_run is sent in seconds only when a
                        // first-run time is recorded.
                        if (AppHelper.getFirstRunTime(LoginActivity.this) != null) {
                            params.put("first_run", AppHelper.getFirstRunTime(LoginActivity.this).getTime() / 1000);
                        }

                        client.post(ApiConfig.loginOrRegisterByTelUrl, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    if (AppHelper.isNullOrEmpty(response.getString("error"))) {
                                        User u = new User(LoginActivity.this);
                                        User.fillFromJson(u, response);
                                        // Set after fillFromJson, so the saved platform id is the
                                        // typed number whatever the reply holds.
                                        u.setPlatformId(phone.toString());
                                        u.save();
                                        finishWithSuccess();
                                    } else {
                                        showMessage(response.getString("error"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showMessage("登录失败：400服务器错误");
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString,
                                                  Throwable throwable) {
                                showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONArray errorResponse) {
                                showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                                  JSONObject errorResponse) {
                                showMessage("服务器接口异常，请稍后再试，或者加我微信跟我说一声:example-helpdesk");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onWeiboLoginClicked(View view) {
        Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        // As with QQ, any stored Weibo authorisation is cleared so the user signs in afresh.
        if (weibo.isValid()) weibo.removeAccount(true);
        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> stringObjectHashMap) {
                User platformUser = new User(LoginActivity.this);
                PlatformDb db = platform.getDb();
                platformUser.setNickname(db.getUserName());
                platformUser.setAvatarUrl(db.getUserIcon());
                platformUser.setPlatform("weibo");
                platformUser.setPlatformId(db.getUserId());
                platformUser.setPlatformToken(db.getToken());
                platformUser.setPlatformSecret(db.getTokenSecret());
                // The expiry time is converted from milliseconds to seconds.
                platformUser.setPlatformExpiredSeconds(db.getExpiresTime()/1000);
                loginWithThirdParty(platformUser);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Log.d("=====>", throwable.toString());
                showMessage("请检查是否安装了微博客户端");
            }

            @Override
            public void onCancel(Platform platform, int i) {
                hideProgress();
            }
        });
        weibo.showUser(null);
    }

    public void onWeixinLoginClicked(View view) {
        Toast.makeText(this, "正在打开微信,请稍候", Toast.LENGTH_SHORT).show();
        // Nothing more happens here: the auth code comes back later through
        // AppHelper.weixinAuthCode and is handled in onResume.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope is requested so the server can later fetch nickname and avatar with
        // the code.
        req.scope = "snsapi_userinfo";
        // state carries the current time in milliseconds to mark this request.
        req.state = String.format("from example app:%d", new Date().getTime());
        api.sendReq(req);
    }

}
