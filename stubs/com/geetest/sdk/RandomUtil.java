// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk;

import java.security.SecureRandom;

public class RandomUtil {
    private static final String CHARS = "0123456789abcdef";

    public static String randomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }
}
