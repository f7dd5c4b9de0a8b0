package com.peltarel.daoye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** Drives screens as a user would: starts them, types, taps menus and hands results back. */
public class TestSupport {

    /**
     * setup() takes the activity through create, start, resume and visible; the idle then runs
     * what those steps posted, so the screen is settled when returned.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /**
     * Runs main-looper tasks due within the next 200 ms of looper time; anything posted with a
     * longer delay stays queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** Every text shown under the view, in order. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Hidden and gone views add nothing, and neither do their children. Each text ends with
        // '|', so two labels give "A|B|".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof android.widget.TextView) sb.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds: about 5 s of real sleep (200 × 25 ms) and 40 s of looper time (200 ×
        // 200 ms).
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Builds the screen's options menu and taps the item. */
    public static Menu clickMenu(Activity activity, int itemId) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // A bare MenuBuilder has no callback into the activity, so an item it does not handle goes
        // to onOptionsItemSelected directly.
        if (!menu.performIdentifierAction(itemId, 0)) {
            activity.onOptionsItemSelected(menu.findItem(itemId));
        }
        idle();
        return menu;
    }

    /** The screen the activity started last, with its intent; fails when there is none. */
    public static Intent nextStarted(Activity activity) {
        // Takes the intent off Robolectric's queue, so each call sees the next started screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen started");
        return intent;
    }

    /**
     * Weak keys, so an entry goes away once nothing else holds its activity.
     */
    private static final java.util.Map<Activity, Intent> openedFor = new java.util.WeakHashMap<>();

    /** Opens the screen the activity started for a result. */
    public static <T extends Activity> T open(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null || !started.intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started");
        }
        T activity = start(type, started.intent);
        // returnResult needs this exact intent, because receiveResult finds the request code
        // through it.
        openedFor.put(activity, started.intent);
        return activity;
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    public static void returnResult(Activity from, Activity finished) {
        // Only screens opened through open have an entry here.
        Intent started = openedFor.get(finished);
        ShadowActivity shadow = shadowOf(finished);
        if (!finished.isFinishing()) throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        shadowOf(from).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    private static server.ApiServer server;

    /** The API server stand-in on the port the build points the app at; started once. */
    public static server.ApiServer server() throws java.io.IOException {
        // One server for the whole test run, shared by all tests. Its port comes from the
        // daoye.api system property.
        if (server == null) server = new server.ApiServer(java.net.URI.create(System.getProperty("daoye.api")).getPort()).start();
        return server;
    }

    /** Posts a form to the server stand-in, as a client of its own, and answers the reply. */
    public static org.json.JSONObject post(String path, String form) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(server().getBase() + path).openConnection();
        // Turning output on makes HttpURLConnection send a POST. The form is sent as given, so
        // callers must encode it.
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes("UTF-8"));
        // The \A delimiter makes the whole body one token.
        try (java.util.Scanner in = new java.util.Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new org.json.JSONObject(in.next());
        }
    }

    /** Signs a QQ account in on the server and saves it as the app's user. */
    public static com.peltarel.daoye.model.User login(String platformId, String nickname) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // hash_token is the MD5 of platform, id and salt joined by '|'. The id and nickname go
        // into the form unencoded.
        String hash = com.peltarel.daoye.Utility.AppHelper.md5("qq|" + platformId + "|YOUR_HASH_SALT");
        com.peltarel.daoye.model.User user = new com.peltarel.daoye.model.User(context);
        com.peltarel.daoye.model.User.fillFromJson(user, post("api/v1/login_or_register",
                "platform=qq&platform_id=" + platformId + "&nickname=" + nickname + "&hash_token=" + hash));
        user.save();
        // Loaded again, so the test gets what was stored rather than the object just filled.
        return com.peltarel.daoye.model.User.loadCurrent(context);
    }

    /** A user signed in on the server, made VIP there and saved with the server's answer. */
    public static com.peltarel.daoye.model.User vipUser() throws Exception {
        com.peltarel.daoye.model.User user = login("vip-1", "vip");
        // The expiry is in seconds: now plus 86400 × 30 = 2,592,000 s, which is 30 days. The info
        // is fetched again so the saved user carries the VIP state.
        server().makeVip(user.getDaoyeToken(), System.currentTimeMillis() / 1000 + 86400 * 30);
        com.peltarel.daoye.model.User.fillFromJson(user, post("api/v1/get_user_info_with_token", "daoye_token=" + user.getDaoyeToken()));
        user.save();
        return user;
    }
}
