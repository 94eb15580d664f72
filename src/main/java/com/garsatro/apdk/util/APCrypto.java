package com.garsatro.apdk.util;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed hashes for request signing.
 */
public class APCrypto {
    private static final String TAG = "APCrypto";
    private static final String ALGORITHM = "HmacSHA256";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * HMAC-SHA256 of data (null counts as empty) with the secret as key, as lower-case hex; null if
     * the secret is empty or the algorithm is unavailable.
     */
    public static String getHashWithKey(String secret, String data) {
        if (secret == null || secret.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secret.getBytes(UTF8), ALGORITHM));
            byte[] hash = mac.doFinal((data == null ? "" : data).getBytes(UTF8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Log.e(TAG, "Cannot compute hash", e);
            return null;
        }
    }
}
