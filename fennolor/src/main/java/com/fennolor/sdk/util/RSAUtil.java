package com.fennolor.sdk.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtil {
    /** The text encrypted with the app's RSA public key (Base64), Base64 out. */
    public static String RSAEncode(String base64PublicKey, String text) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.LogE("RSAEncode error: " + e);
            return "";
        }
    }

    /** The text joined with the current time in seconds. */
    public static String getPasswordWithTime(String text) {
        return text + "|" + System.currentTimeMillis() / 1000;
    }
}
