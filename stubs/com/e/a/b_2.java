// Stand-in for the analytics SDK that the app reaches under the obfuscated name com.e.a.b_2
// (session start, pause and resume); analytics is a service that can't be had here.
package com.e.a;

import android.content.Context;

public class b_2 {
    public enum a_2 { E_UM_NORMAL }

    public static void a(Context context, a_2 scenario) {
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
