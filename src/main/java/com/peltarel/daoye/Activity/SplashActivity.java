/*
 * Splash screen that, on its first start, runs the legacy database migration on a worker thread
 * and, once the DatabaseHelper listener reports completion, waits out the rest of a two-second
 * minimum, sets a push alias for the saved user and opens MainActivity. onCreate initialises JPush
 * and the layout, onStart sets up the sharing and WeChat SDKs and starts the migration thread, and
 * onComplete does the hand-off on another new thread. startTime is written by the migration thread
 * and read in onComplete, so the two seconds include the migration itself. If the activity is only
 * brought to the front, it finishes at once.
 */
package com.peltarel.daoye.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.sharesdk.framework.ShareSDK;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.DatabaseHelper;
import com.peltarel.daoye.model.User;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Set;

public class SplashActivity extends AppCompatActivity implements DatabaseHelper.MigrationListener {

    /**
     * Set when the migration thread begins and subtracted from the time in onComplete. Example: a
     * migration finishing after 600 ms leaves a 1400 ms sleep, and one taking 2500 ms leaves none.
     */
    long startTime;
    /**
     * Keeps a second migration thread from starting when onStart runs again on the same instance.
     */
    private boolean migrationStarted;

    /**
     * Progress reports are ignored; only completion drives navigation.
     */
    @Override
    public void onProgress(String fileName, String progress) {

    }

    @Override
    public void onComplete(String databaseFilePath) {
        // The sleep and hand-off run on a new thread, so whichever thread calls onComplete is not
        // held up by the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // keep the splash screen visible for at least two seconds
                if (2000L - duration > 0) {
                    try {
                        // If interrupted, the trace is printed and navigation goes ahead without
                        // the remaining wait.
                        Thread.sleep(2000L - duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                User user = User.loadCurrent(SplashActivity.this);
                // The push alias is only set for a user with a non-empty global id; the callback's
                // code 0 is logged as success. The user is read only now, once the file is upgraded.
                if (user != null && !AppHelper.isNullOrEmpty(user.getGlobalId())) {
                    JPushInterface.setAlias(SplashActivity.this, user.getGlobalId(), new TagAliasCallback() {
                        @Override
                        public void gotResult(int i, String s, Set<String> set) {
                            com.c.a.e_2.a(String.format("set jpush alias %s", i == 0 ? "true" : "false"));
                        }
                    });
                }
                // With no saved user, the first-run time is recorded before MainActivity is
                // started.
                if (user == null) {
                    AppHelper.saveFirstRunTime(SplashActivity.this);
                }
                // finish removes the splash, so going back from MainActivity does not return here.
                SplashActivity.this.startActivity(new Intent(SplashActivity.this, MainActivity.class));
                SplashActivity.this.finish();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When an existing task is brought forward, this instance closes at once, so no second
        // migration or navigation starts.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.e.a.b_2.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.e.a.b_2.b(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, so returning to this activity repeats SDK setup; the migration
        // thread is started only once.
        ShareSDK.initSDK(this);
        IWXAPI api = WXAPIFactory.createWXAPI(this.getApplicationContext(), null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        com.e.a.b_2.a(this, com.e.a.b_2.a_2.E_UM_NORMAL);

        if (migrationStarted) return;
        migrationStarted = true;
        // startTime is recorded inside the thread, so the minimum counts from when the migration
        // begins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                DatabaseHelper dbHelper = new DatabaseHelper(SplashActivity.this);
                dbHelper.setListener(SplashActivity.this);
                dbHelper.migrateLegacyDatabase(SplashActivity.this, DatabaseHelper.getDatabaseFile(SplashActivity.this));
            }
        }).start();

    }
}
