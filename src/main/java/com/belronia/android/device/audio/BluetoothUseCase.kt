package com.belronia.android.device.audio

import com.belronia.libs.recover.common.observable.BaseObservable

/**
 * UseCase for interact with bluetooth devices in settings of the app.
 */
interface BluetoothUseCase : BaseObservable<BluetoothUseCase.Listener> {

    /**
     * @return true if bluetooth is enabled.
     */
    fun isAvailable(): Boolean

    /**
     * @return true if bluetooth is used for audio data.
     */
    fun isConnected(): Boolean

    /**
     * Set bluetooth used for audio data.
     */
    fun setConnected(connected: Boolean)

    /**
     * Listener of connection state of Bluetooth audio channel.
     */
    interface Listener {
        /**
         * Called when bluetooth connection state changed.
         *
         * @param connected true if bluetooth is connected.
         */
        fun onStateChanged(connected: Boolean)
    }
}
