/*
 * Hashes text with MD5 and returns it as 32 lowercase hex characters. It logs and returns "" when
 * the charset or the digest is unavailable.
 */
package com.fennolor.sdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class MD5Util {
    /** Hex MD5 of the text in the given charset ("" for the default one). */
    public static String MD5Encode(String text, String charset) {
        try {
            byte[] bytes = "".equals(charset) ? text.getBytes() : text.getBytes(Charset.forName(charset));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Masking with 0xff turns each byte into 0–255, so -1 prints as "ff" and 10 prints
                // as "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            LogUtil.LogE("MD5Encode error: " + e);
            return "";
        }
    }
}
