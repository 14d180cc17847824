/*
 * Holds an atomic flag that starts false; isWorking reads it, so it is safe to call from any
 * thread.
 */
package com.belronia.android.device.audio

import android.os.Handler
import java.util.concurrent.atomic.AtomicBoolean

class BluetoothWorking(
    private val onAvailableAgain : () -> Unit
) {
    private val uiHandler =
        Handler()

    private var isWorkingTracker =
        AtomicBoolean(false)

    /** @return true when working. */
    fun isWorking() : Boolean =
        isWorkingTracker.get()

}
