/*
 * Starts (listen) and stops (cancel) watching connection quality for an on-screen indicator.
 */
package com.belronia.android.ui.call.common

interface ConnectionStatusUseCase {
    fun cancel()
    fun listen()
}
