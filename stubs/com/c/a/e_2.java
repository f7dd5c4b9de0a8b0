// Replacement for the logger that the app reaches under the obfuscated name com.c.a.e_2: writes
// the message to android.util.Log.
package com.c.a;

import android.util.Log;

public class e_2 {
    public static void a(String message) {
        Log.d("daoye", message);
    }
}
