/*
 * Computes keyed digests with the platform's HmacSHA256 Mac and turns the raw result into a hex
 * string one byte at a time.
 */
package com.zenmebex.android.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    /**
     * @return the HMAC-SHA256 of the UTF-8 data keyed with the UTF-8 key, as lowercase hex
     */
    public static String hmacSha256(final String data, final String key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // Formatter treats a negative byte as unsigned here, so -1 becomes ff, and the 02 pads
            // 10 to 0a, giving two characters per byte.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
