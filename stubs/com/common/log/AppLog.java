// Replacement for the app's logging library (com.common.log): writes to android.util.Log.
package com.common.log;

import android.util.Log;

public class AppLog {
    public static void logException(Throwable error, String where) {
        Log.e("daoye", where, error);
    }
}
