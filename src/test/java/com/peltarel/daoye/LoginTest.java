package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.peltarel.daoye.Activity.LoginActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.model.User;
import com.peltarel.daoye.wxapi.WXEntryActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Every test starts with no stored user, no platform account and no WeChat sign-in, so a login
     * left over from one test cannot make another pass.
     */
    @Before
    public void nobodyLoggedIn() throws Exception {
        server();
        User.clearUsers(RuntimeEnvironment.getApplication());
        Platform.accounts.clear();
        WXAPIFactory.signedInUser = null;
    }

    /**
     * Opens login through MainActivity's account menu, as a user would. LoginActivity is built
     * from the intent MainActivity sent, so that intent's extras come along.
     */
    static ActivityController<LoginActivity> loginFromMenu() {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_account);
        Intent opened = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, opened).setup();
        idle();
        return login;
    }

    static User loggedIn() {
        return User.loadCurrent(RuntimeEnvironment.getApplication());
    }

    /** Passes the captcha and asks the server for an SMS code for the phone number. */
    static void requestCode(LoginActivity login, String tel) throws Exception {
        type(login, R.id.et_tel, tel);
        login.onSendCodeClicked(null);
        // The captcha dialog appears asynchronously, so the test waits for it before confirming
        // it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once the server holds a code for this number. Reading the code earlier
        // would give null.
        waitFor(() -> server().smsCodeFor(tel) != null);
    }

    @Test
    public void phoneLoginWithTheCodeTheServerSent() throws Exception {
        LoginActivity login = loginFromMenu().get();
        requestCode(login, "13912345678");
        type(login, R.id.et_verify_code, server().smsCodeFor("13912345678"));
        login.onVerifyCodeClicked(null);
        waitFor(login::isFinishing);
        // A finished login leaves result code 112. Closing from the menu leaves 111 instead.
        assertEquals(112, shadowOf(login).getResultCode());
        User user = loggedIn();
        assertEquals("13912345678", user.getPlatformId());
        // The locally saved token has to be one the server can look up.
        assertEquals(user.getDaoyeToken(), server().findByToken(user.getDaoyeToken()).token);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        ActivityController<LoginActivity> controller = loginFromMenu();
        LoginActivity login = controller.get();
        requestCode(login, "13912345679");
        // Types a code that surely differs from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        type(login, R.id.et_verify_code, "000000".equals(server().smsCodeFor("13912345679")) ? "111111" : "000000");
        login.onVerifyCodeClicked(null);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(loggedIn());

        // Leaving for the SMS app and coming back lets the countdown run out.
        controller.pause().stop().restart().start().resume();
        // 61 seconds of looper time must end the countdown. The button is then enabled again and
        // shows its starting label.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        android.widget.Button send = (android.widget.Button) login.findViewById(R.id.btn_send_code);
        assertTrue(send.isEnabled());
        assertEquals("发送验证码", send.getText().toString());
    }

    @Test
    public void phoneAndCodeFieldsAreChecked() {
        LoginActivity login = loginFromMenu().get();
        type(login, R.id.et_tel, "12345");
        login.onSendCodeClicked(null);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The verify action checks the phone number before the code, so the phone number message
        // comes first here too.
        login.onVerifyCodeClicked(null);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_tel, "13912345678");
        login.onVerifyCodeClicked(null);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        clickMenu(login, R.id.action_close);
        assertEquals(111, shadowOf(login).getResultCode());
    }

    @Test
    public void qqAndWeiboLoginsEachCreateTheirUser() throws Exception {
        // The QQ account is put in place before the login screen opens. Its last value lies one
        // hour (3,600,000 ms) after now.
        Platform.accounts.put(QQ.NAME, new PlatformDb("qq-42", "小张", "http://example.invalid/a.png", "tok", "sec", System.currentTimeMillis() + 3600000));
        LoginActivity login = loginFromMenu().get();
        login.onQQLoginClicked(null);
        waitFor(login::isFinishing);
        assertEquals(112, shadowOf(login).getResultCode());
        User qq = loggedIn();
        assertEquals("qq", qq.getPlatform());
        assertEquals("小张", qq.getNickname());

        Platform.accounts.put(SinaWeibo.NAME, new PlatformDb("wb-7", "小李", "", "tok2", "sec2", System.currentTimeMillis() + 3600000));
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onWeiboLoginClicked(null);
        waitFor(login::isFinishing);
        User weibo = loggedIn();
        assertEquals("weibo", weibo.getPlatform());
        // Distinct global ids show the Weibo login made its own user instead of reusing the QQ
        // one.
        assertNotEquals(qq.getGlobalId(), weibo.getGlobalId());
    }

    @Test
    public void weChatLoginCreatesItsUser() throws Exception {
        WXAPIFactory.signedInUser = "wx-zhang";
        ActivityController<LoginActivity> login = loginFromMenu();
        login.get().onWeixinLoginClicked(null);
        // WeChat login leaves through an intent to WXEntryActivity rather than finishing directly.
        Intent answer = nextStarted(login.get());
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // LoginActivity is paused while WXEntryActivity handles the answer and resumed afterwards,
        // as when the user comes back from WeChat. Only then is finishing awaited.
        login.pause();
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        login.resume();
        waitFor(login.get()::isFinishing);
        User user = loggedIn();
        assertEquals("weixin", user.getPlatform());
        assertEquals("wx-zhang", user.getPlatformId());
        // The nickname is a fixed prefix followed by the WeChat id.
        assertEquals("微信用户wx-zhang", user.getNickname());
    }
}
