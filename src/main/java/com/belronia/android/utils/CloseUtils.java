package com.belronia.android.utils;

import java.io.Closeable;

import timber.log.Timber;

/**
 * Closes streams in finally blocks: a null stream is skipped and a failing close is only logged.
 */
public final class CloseUtils {

    private CloseUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Timber.w(e, "Error closing %s", closeable);
        }
    }
}
