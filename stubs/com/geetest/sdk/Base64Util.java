// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk;

public class Base64Util {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
