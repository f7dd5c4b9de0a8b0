package com.peltarel.daoye;

import static com.peltarel.daoye.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.peltarel.daoye.Activity.MainActivity;
import com.peltarel.daoye.Activity.PatternLockActivity;
import com.peltarel.daoye.Activity.UnlockActivity;
import com.peltarel.daoye.Utility.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {

    /**
     * UnlockActivity.showing is static and outlives a single test. Clearing it keeps one test's
     * unlock screen from affecting the next.
     */
    @org.junit.Before
    public void unlockScreenNotShowing() {
        UnlockActivity.showing = false;
    }

    /** Joins the dots (1 to 9, row by row) with one touch, as a finger would. */
    static void draw(Activity screen, int... dots) {
        PatternView view = (PatternView) screen.findViewById(R.id.patternView);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Dot n sits in column (n - 1) % 3 and row (n - 1) / 3. The added 0.5 aims at the
            // cell's centre, e.g. dot 6 is at 2.5/3 of the width and 1.5/3 of the height.
            float x = ((dots[i] - 1) % 3 + 0.5f) * view.getWidth() / 3f;
            float y = ((dots[i] - 1) / 3 + 0.5f) * view.getHeight() / 3f;
            // Only the first dot is a touch-down and the rest are moves in one gesture. ACTION_UP
            // after the last dot ends the pattern.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            if (i == dots.length - 1) view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        }
        // idle lets the view's pattern callback run before the caller reads the title.
        idle();
    }

    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title)).getText().toString();
    }

    static PatternLockActivity fromMenu() {
        MainActivity main = start(MainActivity.class);
        clickMenu(main, R.id.action_pattern_lock);
        Intent opened = nextStarted(main);
        // With a saved pattern, MainActivity may first start the unlock screen. That intent is
        // skipped to reach the lock editor.
        if (opened.getComponent().getClassName().equals(UnlockActivity.class.getName())) opened = nextStarted(main);
        return start(PatternLockActivity.class, opened);
    }

    @Test
    public void patternIsSetByDrawingItTwiceAndAMismatchIsRefused() {
        PatternLockActivity lock = fromMenu();
        draw(lock, 1, 2, 3, 6);
        assertEquals("请重复刚才绘制的图形", title(lock));
        draw(lock, 1, 5, 9);
        // A mismatch saves nothing, and the next two drawings start over.
        assertEquals("两次绘制的图案不一致", title(lock));
        assertNull(AppHelper.getPatternLock(lock));
        draw(lock, 1, 2, 3, 6);
        draw(lock, 1, 2, 3, 6);
        assertEquals(114, shadowOf(lock).getResultCode());
        // The pattern is stored as its dots joined by "-".
        assertEquals("1-2-3-6", AppHelper.getPatternLock(lock));
    }

    @Test
    public void patternIsRemovedByDrawingIt() {
        AppHelper.savePatternLock(org.robolectric.RuntimeEnvironment.getApplication(), "7-8-9");
        PatternLockActivity lock = fromMenu();
        // With a pattern already saved, the editor opens to remove it rather than set one.
        assertFalse(lock.getIntent().getBooleanExtra("shouldLock", true));
        draw(lock, 7, 8);
        assertEquals("解锁图案不正确，请重试", title(lock));
        draw(lock, 7, 8, 9);
        assertEquals(115, shadowOf(lock).getResultCode());
        assertNull(AppHelper.getPatternLock(lock));
    }

    /** The unlock screen that the app started, drawn with the pattern. */
    static UnlockActivity unlockWith(Activity app, int... dots) {
        Intent opened = nextStarted(app);
        assertEquals(UnlockActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<UnlockActivity> unlock = Robolectric.buildActivity(UnlockActivity.class, opened).setup();
        draw(unlock.get(), dots);
        // Pausing and stopping the finished unlock screen lets the app come back to the front.
        unlock.pause().stop();
        return unlock.get();
    }

    @Test
    public void appAsksForThePatternWhenItComesBack() {
        AppHelper.savePatternLock(org.robolectric.RuntimeEnvironment.getApplication(), "1-5-9");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<UnlockActivity> unlockScreen = Robolectric.buildActivity(UnlockActivity.class, nextStarted(main.get())).setup();
        UnlockActivity unlock = unlockScreen.get();
        draw(unlock, 1, 5);
        assertEquals("解锁图案不正确，请重试", title(unlock));
        assertFalse(unlock.isFinishing());
        // Back does not close the unlock screen, so the app cannot be reached without the pattern.
        unlock.onBackPressed();
        assertFalse(unlock.isFinishing());
        draw(unlock, 1, 5, 9);
        assertEquals(119, shadowOf(unlock).getResultCode());
        assertTrue(unlock.isFinishing());
        unlockScreen.pause().stop();

        main.pause().stop();
        // Coming back from stop asks for the pattern again.
        main.restart().resume();
        idle();
        unlockWith(main.get(), 1, 5, 9);

        // It asks on every return, not only the first.
        main.pause().stop().restart().resume();
        assertTrue(unlockWith(main.get(), 1, 5, 9).isFinishing());
    }

    @Test
    public void withTheDelayOnTheAppAsksOnlyAfterFiveMinutesAway() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first click turns the delay on.
        assertTrue(clickMenu(main.get(), R.id.action_pattern_lock_delay).findItem(R.id.action_pattern_lock_delay).isChecked());
        AppHelper.savePatternLock(context, "1-5-9");

        main.pause().stop();
        main.restart().resume();
        // Coming straight back asks for nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.pause().stop();
        // Six minutes (360000 ms) is past the five-minute delay.
        AppHelper.saveLastActiveTime(context, new Date(System.currentTimeMillis() - 6 * 60 * 1000));
        main.restart().resume();
        assertEquals(UnlockActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());

        // The menu shows the delay as on, and a second click turns it off.
        assertFalse(clickMenu(main.get(), R.id.action_pattern_lock_delay).findItem(R.id.action_pattern_lock_delay).isChecked());
        assertFalse(AppHelper.isPatternLockDelayEnabled(context));
    }
}
