/*
 * React Native module whose JavaScript-callable methods act on RN activities kept in a static
 * first-in-first-out queue shared by the whole process. Activities are added with
 * enqueueRNActivity. The picker and package-tracking calls use the head of the queue without
 * removing it, while dismissal removes that head and finishes it on the main thread. Because the
 * queue is FIFO, the head is the oldest queued activity, not the newest. Each queue-based call
 * does nothing when the queue is empty.
 */
package com.peltarel.daoye.Utility;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.peltarel.daoye.Activity.PackageTrackingActivity;
import com.peltarel.daoye.Activity.RNActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.LinkedList;
import java.util.Queue;

public class RNViewControllerModule extends ReactContextBaseJavaModule {
    /**
     * Shared by all module instances; every access holds its lock.
     */
    private static Queue<RNActivity> mRNActivities = new LinkedList<RNActivity>();
    /**
     * Context supplied at construction; it is used only for saving the invite message.
     */
    private Context mContext;

    public RNViewControllerModule(ReactApplicationContext reactContext, Context mainActivityContext) {
        super(reactContext);
        mContext = mainActivityContext;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNViewControllerModule";
    }

    public static void enqueueRNActivity(RNActivity activity) {
        synchronized (mRNActivities) {
            mRNActivities.add(activity);
        }
    }

    public static RNActivity getPeekRNActivity() {
        synchronized (mRNActivities) {
            return mRNActivities.peek();
        }
    }

    public static RNActivity dequeueRNActivity() {
        // Queue.poll returns null on an empty queue.
        synchronized (mRNActivities) {
            return mRNActivities.poll();
        }
    }

    public static int getRNActivitiesSize() {
        synchronized (mRNActivities) {
            return mRNActivities.size();
        }
    }

    @ReactMethod
    public void dissmisSelfRNViewController() {
        // Finishing is posted to the main looper so that it runs on the UI thread, whatever thread
        // the React call arrives on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // ...Code for UI Thread
                RNActivity activity = dequeueRNActivity();
                // An empty queue yields null here, so a dismiss with nothing queued is ignored.
                if(activity!=null)
                    activity.finish();
            }
        });
    }

    @ReactMethod
    public void showGoodsPicker() {
        // Unlike dismissal, this runs on the calling thread and is not posted to the main looper.
        RNActivity activity = getPeekRNActivity();

        if(activity!=null) {
            activity.openGoodsPicker();
        }
    }

    /**
     * Like the picker methods, this does nothing when no activity is queued.
     */
    @ReactMethod
    public void trackPackage(String logisticInfo, String logisticNumber) {
        RNActivity activity = getPeekRNActivity();

        if(activity==null) return;
        // The intent is started from the queued activity and carries the company and number under
        // the extras "logisticCom" and "packageNO".
        Intent intent = new Intent(activity, PackageTrackingActivity.class);
        intent.putExtra("logisticCom", logisticInfo);
        intent.putExtra("packageNO", logisticNumber);
        activity.startActivity(intent);
    }

    @ReactMethod
    public void saveInviteMsg(String msg) {
        // Uses the constructor's context rather than a queued activity, so it works even with an
        // empty queue.
        AppHelper.saveSelfBangInviteMessage(mContext, msg);
    }

    @ReactMethod
    public void showOrderPicker() {
        RNActivity activity = getPeekRNActivity();

        if(activity!=null) {
            activity.openOrderPicker();
        }
    }
}
