/*
 * Exposes a connection-check flag and an on-demand speed test trigger.
 */
package com.belronia.android.call.support

interface SpeedTestUseCase {
    val checkConnection: Boolean
    fun performSpeedTestIfNecessary()
}
