/*
 * sign copies the parameters into a TreeMap for key order and appends the allowed pairs after the
 * user id and secret. It then hands the text to md5, whose lower-case hex result is upper-cased.
 */
package me.cytafen.customer.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Request signing: sign = UPPER(md5(user_id + secret + k1 + v1 + k2 + v2 ...)) with the keys in
 * ascending order, the same string the api classes build by hand.
 */
public class SignUtils {

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                int value = b & 0xff;
                // Pads single-digit values, because toHexString(10) is "a" while each byte needs
                // two characters, "0a".
                if (value < 0x10) {
                    hex.append('0');
                }
                hex.append(Integer.toHexString(value));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sign of a request whose own parameters are params (user_id included). key, secret and
     * sign are not signed; a null value is not signed either, as the request does not carry it.
     */
    public static String sign(String secret, Map<String, String> params, String userId) {
        // TreeMap orders keys by String.compareTo, which is case-sensitive: "Z" sorts before "a".
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        StringBuilder builder = new StringBuilder();
        builder.append(userId).append(secret);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            String key = entry.getKey();
            // Skipped pairs leave no trace in the text. userId is appended again here if params
            // holds user_id.
            if ("key".equals(key) || "secret".equals(key) || "sign".equals(key) || entry.getValue() == null) {
                continue;
            }
            builder.append(key).append(entry.getValue());
        }
        // Example: userId "7", secret "s" and params {b=2, a=1, sign=x} sign the text "7sa1b2".
        return md5(builder.toString()).toUpperCase();
    }
}
