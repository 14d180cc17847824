/*
 * Produces lowercase hex MD5 digests through one shared MessageDigest, created once when the class
 * loads.
 */
package com.belronia.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class SimpleMD5 {
    private static MessageDigest md;

    static {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ignored) {
        }
    }

    public static String MD5(String s) throws UnsupportedEncodingException {
        return MD5(s.getBytes("UTF-8"));
    }

    /**
     * Synchronized because every caller shares md; digest() also resets it for the next call.
     */
    public static synchronized String MD5(byte[] s) {
        md.update(s, 0, s.length);
        return convertToHex(md.digest());
    }

    /**
     * Makes two passes per byte, high nibble then low, with letters in lowercase: 0xA5 gives "a5".
     */
    static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                char value = (0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10));
                buf.append(value);
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
}
