// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk.Bind;

import java.security.MessageDigest;

public class Md5Util {
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
