/*
 * Counts rapid clicks. Each click cancels the pending reset and schedules a new one 500 ms later,
 * so only clicks less than 500 ms apart keep adding up toward the listener.
 */
package com.belronia.android.ui.preference

import android.os.Handler

import java.util.concurrent.atomic.AtomicInteger

class DeveloperClickCounter(private val listener: Listener, private val triggerCount: Int = 5) {

    interface Listener {
        fun onDeveloperClickActivated()
    }

    private val handler = Handler()

    private var counter = AtomicInteger(0)

    fun click() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            counter.set(0)
        }, 500)
        // The test is strictly greater than, so with the default triggerCount of 5 the sixth quick
        // click fires the listener, and counting then starts again from zero.
        if (counter.incrementAndGet() > triggerCount) {
            listener.onDeveloperClickActivated()
            counter.set(0)
        }
    }
}
