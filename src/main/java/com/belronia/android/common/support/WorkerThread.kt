package com.belronia.android.common.support

import android.os.Handler
import android.os.HandlerThread

/**
 * HandlerThread that runs a pending task, if any, once its looper is prepared.
 */
class WorkerThread(threadName: String) : HandlerThread(threadName) {

    private var delayedTask: Runnable? = null

    override fun onLooperPrepared() {
        super.onLooperPrepared()

        Handler(looper)

        // The pending task runs at most once. Clearing it stops it from running again.
        if (delayedTask != null) {
            delayedTask?.run()
            delayedTask = null
        }
    }
}
