// Small working replacement for a helper of the Geetest captcha SDK, which no registry here serves;
// GeetestClient calls it.
package com.geetest.sdk;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {
    /** The captcha service's public key (X.509, Base64); this stand-in's own key. */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC0JG2FZLMT8/jZgIDHHJOnsQI0axyAPoFaFP1sRESWcF0pzI3yaS2GH/dEmGn2v2ii76lcVpYsNloCIGqP2eATlbgvRhGHP5vFkThtHajoWzn7U4pXNi5Iplz8WQlu75bK/Z1lC03LV5MNTyQE/P407GJuHzcLJ7IqTYbb0vQDnQIDAQAB";

    public static PublicKey loadPublicKey(String base64) throws Exception {
        byte[] der = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /** RSA-encrypts the text and gives the bytes as hex. */
    public static String encrypt(String text, RSAPublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
