/*
 * Reads and writes files in the app's cache directory, naming them with the current account id in
 * front so that each account keeps separate files. serializeObject and deserializeObject store and
 * restore Java-serialized objects, writeStreamData writes raw bytes, and deleteFile removes one
 * file. All four pass their name through getFileName, so a name maps to the same file for the same
 * account. getStreamData reads an entire stream into memory.
 */
package com.belronia.android.utils;

import android.content.Context;

import com.belronia.android.app.BelroNiaApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import timber.log.Timber;

public class FileUtils {
    /**
     * Returns false when the file does not exist or cannot be deleted.
     */
    public static boolean deleteFile(Context context, String cachedFileName) {
        File bitmapFile = new File(context.getCacheDir(), getFileName(context, cachedFileName));
        return bitmapFile.delete();
    }

    /**
     * Returns null when the file is missing or its stream cannot be opened. A file that opens but
     * fails to deserialize is deleted, so later calls do not trip over it again.
     */
    public static Object deserializeObject(Context context, String cachedFileName) {
        try {
            File file = new File(context.getCacheDir(), getFileName(context, cachedFileName));

            if (!file.exists()) {
                Timber.e("FILE %s doesn't exist", file.getAbsolutePath());
                return null;
            }

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream buf = new BufferedInputStream(fis);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(buf);
            } catch (IOException e) {
                CloseUtils.closeQuietly(fis);
                throw e;
            }
            try {
                return ois.readObject();
            } catch (Exception e) {
                file.delete();
            } finally {
                CloseUtils.closeQuietly(ois);
                CloseUtils.closeQuietly(fis);
                CloseUtils.closeQuietly(buf);
            }
        } catch (Exception e) {
            Timber.e(e, "Cannot perform input.");
        }
        return null;
    }

    /**
     * With an account id of "42" and a name of "bitmap_7", the result is "42_bitmap_7". A null
     * context, or a missing or empty account id, leaves the name unchanged.
     */
    private static String getFileName(Context context, String fileName) {
        if (context == null) return fileName;
        String accountId = ((BelroNiaApplication) context.getApplicationContext())
                .getComponentRoot()
                .getPreferenceUseCase()
                .getSharedPreference("account_id");
        if (accountId == null || accountId.length() <= 0) {
            return fileName;
        }
        return accountId + '_' + fileName;
    }

    /**
     * Reads in 4096-byte chunks until read returns 0 or less. It closes the given stream as well,
     * so the caller must not use it afterwards. A null stream gives null.
     */
    public static byte[] getStreamData(InputStream is) throws IOException {
        if (is == null) return null;

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            try {
                int bytesRead;
                byte[] bytes = new byte[4096];
                while ((bytesRead = is.read(bytes)) > 0) {
                    os.write(bytes, 0, bytesRead);
                }
                return os.toByteArray();
            } finally {
                CloseUtils.closeQuietly(is);
                CloseUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Replaces any existing file of that name. On an IOException it logs the error and returns
     * null instead of the file.
     */
    public static File serializeObject(Context context, Object object, String cachedFileName) {
        File file = null;
        try {
            file = new File(context.getCacheDir(), getFileName(context, cachedFileName));
            try (FileOutputStream fis = new FileOutputStream(file);
                 BufferedOutputStream buf = new BufferedOutputStream(fis);
                 ObjectOutput oos = new ObjectOutputStream(buf)) {
                oos.writeObject(object);
            }
        } catch (IOException e) {
            Timber.e(e, "Cannot perform output.");
            return null;
        }
        return file;
    }

    /**
     * Replaces any existing file. An IOException is passed on to the caller; BitmapFromUrlTask
     * catches it.
     */
    public static File writeStreamData(Context context, byte[] bytes, String fileName) throws IOException {
        File file = new File(context.getCacheDir(), getFileName(context, fileName));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
        }
        return file;
    }
}
