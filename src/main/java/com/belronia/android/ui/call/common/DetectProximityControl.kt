/*
 * Turns the screen off while something is near the proximity sensor by holding a proximity wake
 * lock. acquire holds the lock for at most one minute, after which it expires on its own; acquire
 * and release do nothing on devices that do not support this lock level.
 */
package com.belronia.android.ui.call.common

import android.content.Context
import android.os.PowerManager
import timber.log.Timber
import java.util.concurrent.TimeUnit

class DetectProximityControl(
    private val context: Context
) {
    companion object {
        private val WAKE_LOCK_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1)
    }

    private val powerManager by lazy { context.getSystemService(Context.POWER_SERVICE) as PowerManager }
    private val wakeLock by lazy { powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"BelroNia::OnGoingCall") }
    private val isAvailable by lazy {
        powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
    }

    fun acquire() {
        if (isAvailable) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    fun release() {
        if (isAvailable) {
            try {
                // Release throws if the lock is no longer held, such as after the one-minute
                // timeout, so the error is logged instead.
                wakeLock.release()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
