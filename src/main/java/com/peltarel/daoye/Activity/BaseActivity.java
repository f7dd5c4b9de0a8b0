package com.peltarel.daoye.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.Date;

/**
 * Base of the app's screens: the action bar (the layout's toolbar where it has one), the search
 * view that hosted fragments read, and messages and a progress dialog that any thread may show.
 */
public class BaseActivity extends AppCompatActivity {

    /** How long the app may stay in the background, when the lock delay is on, before it locks. */
    static final long LOCK_DELAY_MILLIS = 5 * 60 * 1000;
    // Started screens and whether the app was in the background, for the application they count.
    private static Object countedApplication;
    private static int startedCount;
    private static boolean inBackground;

    protected ActionBar actionBar;
    SearchView searchView;
    private ProgressDialog progressDialog;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * When the app comes to the front with a pattern stored, asks for it: at once, or with the
     * delay on, only after LOCK_DELAY_MILLIS without activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (countedApplication != getApplication()) {
            countedApplication = getApplication();
            startedCount = 0;
            inBackground = true;
        }
        if (startedCount++ == 0 && inBackground) {
            inBackground = false;
            long idle = new Date().getTime() - AppHelper.getLastActiveTime(this).getTime();
            if (AppHelper.getPatternLock(this) != null && !UnlockActivity.showing
                    && (!AppHelper.isPatternLockDelayEnabled(this) || idle > LOCK_DELAY_MILLIS)) {
                startActivity(new Intent(this, UnlockActivity.class));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.saveLastActiveTime(this, new Date());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for the unlock screen is not leaving the app.
        if (--startedCount == 0 && !UnlockActivity.showing) {
            inBackground = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BaseActivity.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(message);
                if (!isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
