/*
 * Runs a wrapped task on the current thread after giving it a Looper if it lacks one, logging
 * rather than propagating any Throwable.
 */
package com.belronia.android.utils;

import android.os.Looper;

import timber.log.Timber;

class RunnableLooper implements Runnable {
    private final Runnable delegate;

    public RunnableLooper(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Timber.d("Running thread");
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            delegate.run();
        } catch (Throwable e) {
            Timber.e(e, "Thread error");
        }
    }

}
