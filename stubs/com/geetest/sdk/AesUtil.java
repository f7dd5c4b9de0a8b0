// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    /** AES-CBC with PKCS5 padding and a zero IV, keyed by the 16-character key. */
    public static byte[] encrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec("0000000000000000".getBytes("UTF-8")));
        return cipher.doFinal(data.getBytes("UTF-8"));
    }
}
