/*
 * Computes an uppercase hex SHA-1 fingerprint of the app's signing certificate from the package
 * manager's signature list.
 */
package com.belronia.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import timber.log.Timber;

public class SignatureUtils {
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops sign
     * extension, so byte -1 gives "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String getAppSignature(Context c) throws PackageManager.NameNotFoundException {
        @SuppressLint("PackageManagerGetSignatures") PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        // Returns the digest of the first signature that hashes without an exception; if every
        // attempt fails or the list is empty, the result is null.
        for (Signature signature : info.signatures) {
            try {
                String s = getSHA1(signature.toByteArray());
                Timber.i("getAppSignature: " + s);
                return s;
            } catch (NoSuchProviderException e) {
                Timber.e(e, "getAppSignature: %s", e.toString());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getSHA1(byte[] b) throws NoSuchProviderException, NoSuchAlgorithmException {
        // The digest is computed over the whole array in one update and hex-encoded via
        // bytesToHex.
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.update(b);
        return bytesToHex(digest.digest());
    }
}
