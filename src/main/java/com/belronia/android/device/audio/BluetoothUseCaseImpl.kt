/*
 * Reports the state of the Bluetooth SCO audio link to listeners and lets callers switch it on and
 * off through AudioUseCase. Headset and SCO events arrive in an inner BluetoothHeadsetUtils
 * subclass, which adjusts focus and SCO routing and then notifies every registered listener. That
 * helper is created lazily, started on each registration and stopped once the last listener is
 * removed.
 */
package com.belronia.android.device.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.belronia.android.utils.BluetoothHeadsetUtils
import com.belronia.libs.recover.common.observable.BaseObservableImpl

/**
 * Implementation of [BluetoothUseCase].
 */
class BluetoothUseCaseImpl(
    private val context: Context,
    private val audioUseCase: AudioUseCase
) : BaseObservableImpl <BluetoothUseCase.Listener>(),
    BluetoothUseCase {

    // private functions

    private inner class BluetoothHelper(context: Context) : BluetoothHeadsetUtils(context) {
        /**
         * A connected headset takes audio focus and turns SCO routing on before listeners receive
         * true.
         */
        override fun onHeadsetConnected() {
            audioUseCase.setHasAudioFocus(true)
            audioUseCase.setBluetoothScoOn(true)
            inform(true)
        }

        override fun onHeadsetDisconnected() {
            audioUseCase.stopBluetoothSco()
            audioUseCase.setBluetoothScoOn(false)
            inform(false)
        }

        /**
         * On SCO connect, listeners get the value read back from AudioManager rather than a fixed
         * true.
         */
        override fun onScoAudioConnected() {
            inform()
        }

        override fun onScoAudioDisconnected() {
            inform(false)
        }
    }

    private val helper: BluetoothHelper by lazy {
        BluetoothHelper(context)
    }

    private val adapter by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }

    private fun inform() {
        inform(isConnected())
    }

    private fun inform(connected: Boolean) {
        for (listener in getListeners()) {
            listener.onStateChanged(connected)
        }
    }

    // region BluetoothUseCase implementation

    override fun isAvailable(): Boolean =
        context.getSystemService(BluetoothManager::class.java).adapter?.isEnabled?: false

    /**
     * Judged only by the AudioManager SCO flag.
     */
    override fun isConnected(): Boolean = audioUseCase.isBluetoothScoOn()

    /**
     * The order differs by direction: start SCO and then route to it on connect, unroute and then
     * stop on disconnect.
     */
    override fun setConnected(connected: Boolean) {
        if (connected) {
            audioUseCase.startBluetoothSco()
            audioUseCase.setBluetoothScoOn(true)
        }
        else {
            audioUseCase.setBluetoothScoOn(false)
            audioUseCase.stopBluetoothSco()
        }
    }

    /**
     * helper.start() runs on every registration, not only the first.
     */
    override fun registerListener(listener: BluetoothUseCase.Listener) {
        super.registerListener(listener)
        helper.start()
    }

    /**
     * The helper is stopped only when no listeners remain, so the others keep receiving events.
     */
    override fun unregisterListener(listener: BluetoothUseCase.Listener) {
        super.unregisterListener(listener)
        if (getListeners().isEmpty()) {
            helper.stop()
        }
    }

    //endregion
}
