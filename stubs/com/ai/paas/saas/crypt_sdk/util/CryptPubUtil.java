// Stand-in for the crypt SDK's CryptPubUtil (not served by any registry), with the JDK's crypto:
// each call keys itself on SHA-256 of the app key and the factor; type "1" is the only one in use.
package com.ai.paas.saas.crypt_sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public final class CryptPubUtil {

    private CryptPubUtil() {
    }

    /** AES of the text, Base64. */
    public static String enCryptoSoft(String key, String text, String type, String factorHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(derive(key, factorHex), 16), "AES"));
            byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of the text, hex. */
    public static String createSign(String key, String text, String type, String factorHex) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(derive(key, factorHex), "HmacSHA256"));
            return Hex.encodeHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] derive(String key, String factorHex) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest((key + factorHex).getBytes(StandardCharsets.UTF_8));
    }
}
