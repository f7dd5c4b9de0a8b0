/*
 * Pattern-lock screen: when a pattern is detected, the drawn pattern string is compared with the
 * stored one from AppHelper; a match sets result 119 and closes, a mismatch shows a retry message.
 * Back is swallowed, so leaving needs the right pattern. The static showing flag is true between
 * onResume and onPause, so other code can tell whether the lock screen is in front.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.eftimoff.patternview.PatternView;

public class UnlockActivity extends AppCompatActivity {

    /**
     * Empty override: Back does nothing, so the lock cannot be dismissed without the correct
     * pattern.
     */
    @Override
    public void onBackPressed() {

    }

    protected Toolbar toolbar;
    protected ActionBar actionBar;
    private PatternView patternView;
    private TextView titleText;

    /**
     * Static, so it is shared by all instances; set in onResume and cleared in onPause.
     */
    public static boolean showing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock);

        titleText = (TextView)findViewById(R.id.tv_title);
        patternView = (PatternView)findViewById(R.id.patternView);
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("倒爷 - 请解锁");

        patternView.setOnPatternDetectedListener(new PatternView.d_2() {
            @Override
            public void a() {

                String unlockCode = AppHelper.getPatternLock(UnlockActivity.this);
                // A null stored pattern counts as a mismatch, so every attempt then fails;
                // otherwise the drawn string must equal the stored one exactly.
                if (unlockCode == null || !patternView.getPatternString().equals(unlockCode)) {
                    titleText.setText("解锁图案不正确，请重试");
                    patternView.c();
                } else {
                    // result code for a successful unlock
                    UnlockActivity.this.setResult(119);
                    finish();
                }
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        showing = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
    }
}
