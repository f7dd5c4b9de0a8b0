/*
 * Either sets or removes the stored pattern lock, depending on the "shouldLock" intent extra.
 * Setting needs the same pattern drawn twice: the first drawing is held in savedPattern, and the
 * second is compared with it. A match is saved through AppHelper and the activity finishes with
 * result 114. In removal mode, a drawing equal to the stored pattern clears it and finishes with
 * 115; any other drawing shows an error and waits.
 */
package com.peltarel.daoye.Activity;

import android.os.Bundle;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.eftimoff.patternview.PatternView;

public class PatternLockActivity extends BaseActivity {

    private PatternView patternView;
    private boolean shouldLock;
    private TextView titleText;
    /**
     * Holds the first drawing during setup; null means the next drawing is the first one.
     */
    private String savedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pattern_lock);
        setToolbarTitle("设置密码");

        shouldLock = getIntent().getBooleanExtra("shouldLock", false);

        titleText = (TextView) findViewById(R.id.tv_title);

        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternDetectedListener(new PatternView.d_2() {
            @Override
            public void a() {
                if (shouldLock) {
                    if (savedPattern==null) {
                        savedPattern = patternView.getPatternString();
                        titleText.setText("请重复刚才绘制的图形");
                        patternView.c();
                    } else {
                       // A matching second drawing is persisted, and the caller sees result code
                       // 114.
                       if(savedPattern.equals(patternView.getPatternString())){
                            //带参数，锁屏
                            AppHelper.savePatternLock(PatternLockActivity.this, savedPattern);

                            setResult(114);
                            finish();
                        }
                        else{
                            titleText.setText("两次绘制的图案不一致");
                            patternView.c();

                            // Clearing the held pattern sends the next drawing back to the first
                            // step, so a mismatch restarts the whole two-step sequence.
                            savedPattern=null;
                        }
                    }
                } else {
                    String storedPattern=AppHelper.getPatternLock(PatternLockActivity.this);
                    // When no pattern is stored, nothing can match, so removal stays impossible
                    // and the error text is shown instead.
                    if(storedPattern!=null && patternView.getPatternString().equals(storedPattern)){
                        //无参数，解锁
                        AppHelper.savePatternLock(PatternLockActivity.this, null);

                        //解锁成功
                        setResult(115);
                        finish();
                    }else{
                        titleText.setText("解锁图案不正确，请重试");
                        patternView.c();
                    }
                }
            }
        });
    }
}
