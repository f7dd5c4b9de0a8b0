package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.peltarel.daoye.Activity.LoginActivity;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.NicknameEditActivity;
import com.peltarel.daoye.Activity.ProfileSettingActivity;
import com.peltarel.daoye.Activity.VipUpdateActivity;
import com.peltarel.daoye.Utility.PayResult;
import com.peltarel.daoye.model.User;
import com.alipay.sdk.app.PayTask;
import com.wq.photo.PhotoPickActivity;
import com.yalantis.ucrop.UCrop;

import net.soulwolf.wvjsbridge.WJBridgeWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Every test begins with server() and no saved user, so no test sees another's login.
     */
    @Before
    public void nobodyLoggedIn() throws Exception {
        server();
        User.clearUsers(RuntimeEnvironment.getApplication());
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The profile is reached as a user reaches it, through the account item in the main screen's
     * menu.
     */
    static ProfileSettingActivity profileFromMenu() {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_account);
        return start(ProfileSettingActivity.class, nextStarted(main));
    }

    @Test
    public void profileShowsTheServersUser() throws Exception {
        User user = login("p-1", "老王");
        ProfileSettingActivity profile = profileFromMenu();
        assertEquals("老王", text(profile, R.id.tv_nickname));
        assertEquals(user.getGlobalId(), text(profile, R.id.tv_global_id));
    }

    @Test
    public void avatarIsCroppedUploadedAndShown() throws Exception {
        // The picture is written where the photo picker lists it.
        String picture = GoodsTest.picture("me.jpg", 0xff336699);
        User user = login("p-2", "老王");
        ProfileSettingActivity profile = profileFromMenu();
        profile.onAvatarTapped(null);
        PhotoPickActivity picker = open(profile, PhotoPickActivity.class);
        ((android.widget.ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).setItemChecked(0, true);
        // Confirming the first listed file leads on to the crop request checked below.
        clickMenu(picker, 1);
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // uCrop is the served library's own screen; as a user's crop would, it answers with the output file.
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(new File(picture))));
        returnResult(profile, picker);
        // The non-empty check stops two empty URLs from counting as a match. The saved user must
        // end up with the same URL the server holds.
        waitFor(() -> !server().findByToken(user.getDaoyeToken()).avatarUrl.isEmpty()
                && server().findByToken(user.getDaoyeToken()).avatarUrl.equals(User.loadCurrent(profile).getAvatarUrlOrDefault()));
        assertEquals("头像上传完成", ShadowToast.getTextOfLatestToast());
        java.net.URLConnection served = new java.net.URL(User.loadCurrent(profile).getAvatarUrlOrDefault()).openConnection();
        // The served avatar has the same length as the cropped file, so it arrives whole.
        assertEquals(new File(picture).length(), served.getContentLengthLong());
    }

    @Test
    public void nicknameIsChangedOnTheServerAndShown() throws Exception {
        User user = login("p-3", "老王");
        ProfileSettingActivity profile = profileFromMenu();
        profile.onNicknameTapped(null);
        NicknameEditActivity edit = open(profile, NicknameEditActivity.class);
        assertEquals("老王", text(edit, R.id.et_nickname));
        // An empty nickname is refused with a toast, and the editor stays open for another try.
        type(edit, R.id.et_nickname, "");
        clickMenu(edit, R.id.action_save);
        assertEquals("昵称至少应有一个字", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_nickname, "小王");
        clickMenu(edit, R.id.action_save);
        waitFor(edit::isFinishing);
        // The editor finishes with result code 120, and returnResult hands that to the profile
        // screen.
        assertEquals(120, shadowOf(edit).getResultCode());
        returnResult(profile, edit);
        waitFor(() -> text(profile, R.id.tv_nickname).equals("小王"));
        assertEquals("小王", server().findByToken(user.getDaoyeToken()).nickname);
    }

    static WJBridgeWebView vipPage(Activity screen) {
        return (WJBridgeWebView) screen.findViewById(R.id.web_view);
    }

    @Test
    public void purchaseAnsweredUnpaidLeavesTheUserNotVip() throws Exception {
        login("p-4", "老王");
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_vip);
        VipUpdateActivity vip = start(VipUpdateActivity.class, nextStarted(main));
        assertTrue(shadowOf((WebView) vipPage(vip)).getLastLoadedUrl().endsWith("user/vip_update"));
        // The page's purchase call; the payment comes back unpaid, so a failure toast is shown and
        // the page stays open.
        vipPage(vip).send("purchase", "{\"selected_coffee\":\"1\"}", "1");
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(vip.isFinishing());
        assertFalse(User.loadCurrent(vip).isVip());
    }

    @Test
    public void userMadeVipOnTheServerFinishesThePageWith118() throws Exception {
        User user = login("p-5", "老王");
        VipUpdateActivity vip = start(VipUpdateActivity.class);
        // The expiry is in seconds: now plus 86400, one day ahead.
        server().makeVip(user.getDaoyeToken(), System.currentTimeMillis() / 1000 + 86400);
        // The server already holds the VIP before the page reports success, so the refreshed user
        // is a VIP.
        vipPage(vip).send("updateSuccess", "{\"msg\":\"升级成功\"}", "1");
        waitFor(vip::isFinishing);
        assertEquals(118, shadowOf(vip).getResultCode());
        assertTrue(User.loadCurrent(vip).isVip());
    }

    @Test
    public void loginFromThePageContinuesWithTheCodeOrFinishesForAVip() throws Exception {
        VipUpdateActivity vip = start(VipUpdateActivity.class);
        // While nobody is logged in, the page's login call opens the login screen first.
        vipPage(vip).send("login", "{\"selected_coffee\":\"1\",\"activition_code\":\"ABC\"}", "1");
        idle();
        Intent opened = nextStarted(vip);
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        login("p-6", "老王");
        // The page reloads once logged in; when it has loaded, the activation code goes to it.
        shadowOf((WebView) vipPage(vip)).getWebChromeClient().onProgressChanged(vipPage(vip), 100);
        waitFor(() -> String.valueOf(shadowOf((WebView) vipPage(vip)).getLastEvaluatedJavascript()).contains("verify_code"));
        assertFalse(vip.isFinishing());

        User user = User.loadCurrent(vip);
        server().makeVip(user.getDaoyeToken(), System.currentTimeMillis() / 1000 + 86400);
        // The user is refetched and saved, so the stored user is a VIP before the second login
        // call.
        User.fillFromJson(user, post("api/v1/get_user_info_with_token", "daoye_token=" + user.getDaoyeToken()));
        user.save();
        // With an empty activation code and a VIP user, the reload finishes the page with 118
        // instead of sending a code.
        vipPage(vip).send("login", "{\"selected_coffee\":\"1\",\"activition_code\":\"\"}", "2");
        idle();
        shadowOf((WebView) vipPage(vip)).getWebChromeClient().onProgressChanged(vipPage(vip), 100);
        waitFor(vip::isFinishing);
        assertEquals(118, shadowOf(vip).getResultCode());
    }

    @Test
    public void payResultIsSplitIntoItsParts() {
        // The status is the text inside the braces after resultStatus=, so resultStatus={9000}
        // gives 9000.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={success=\"true\"}");
        paid.parse();
        assertEquals("9000", paid.getResultStatus());
        PayResult cancelled = new PayResult(new PayTask(null).pay("order", true));
        cancelled.parse();
        assertEquals("6001", cancelled.getResultStatus());
        // A null result leaves the status null rather than throwing.
        PayResult empty = new PayResult(null);
        empty.parse();
        assertNull(empty.getResultStatus());
    }
}
