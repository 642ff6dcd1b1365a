/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lower-case hex characters.
 */
package com.dorsator.sdk.util;

import java.security.MessageDigest;

public class SignUtil {

    /**
     * MD5 of the UTF-8 bytes, as lower-case hex.
     */
    public static String sign(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask keeps negative bytes positive, e.g. byte -1 gives "ff" rather than
                // "ffffffff"; a single digit gets a leading zero, so 0x0a gives "0a".
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string signals failure, e.g. a null input throwing NullPointerException.
            return "";
        }
    }
}
