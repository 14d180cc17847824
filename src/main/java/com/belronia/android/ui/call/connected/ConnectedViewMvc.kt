/*
 * Describes the connected-call view as an observable view. The controller pushes state into it
 * through setters for the name, duration, status, hold, mute, speaker, bluetooth and dialpad. It
 * receives window and button clicks through registered Listener instances.
 */
package com.belronia.android.ui.call.connected

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.belronia.android.ui.call.connected.dialpad.DialpadViewMvc
import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface ConnectedViewMvc: ObservableViewMvc<ConnectedViewMvc.Listener> {
    var name: String
    val bannerAdView: FrameLayout

    /**
     * Dialpad visibility and text can be read back, so a controller can query the current state
     * instead of tracking it.
     */
    fun isDialpadVisible(): Boolean
    fun setDialpadVisible(visible: Boolean)
    fun getDialpadText(): String
    fun setDialpadText(text: String)

    fun setBluetoothState(state: BluetoothState)
    fun setInitials(initials: String)
    fun setInitialsVisible(visible: Boolean)
    fun setDuration(duration: String)
    fun setStatusCall(@StringRes stringRes: Int?)
    fun setDurationVisible(visible: Boolean)
    fun setHoldText(@StringRes stringRes: Int)
    fun setHoldTextVisible(visible: Boolean)
    fun setReconnectingVisible(visible: Boolean)
    fun setHangupVisible(visible: Boolean)
    fun setHoldVisible(visible: Boolean)
    fun setMuteSelected(selected: Boolean)
    fun setHoldSelected(selected : Boolean)
    fun setSpeakerSelected(selected: Boolean)
    fun setDialpadButtonEnabled(enabled: Boolean)
    fun setHangupEnabled(enabled: Boolean)
    fun contactImage(bitmap: Bitmap?)
    fun fadeOutStatusCall()
    fun cleanup()

    enum class BluetoothState {
        DISABLED,
        UNAVAILABLE,
        AVAILABLE,
        CONNECTED
    }

    /**
     * Extends the dialpad listener, so a single registered listener handles both the call buttons
     * and dialpad input.
     */
    interface Listener: DialpadViewMvc.Listener {
        fun onRootWindowClick()
        fun onHangupButtonClicked()
        fun onMuteButtonClicked()
        fun onHoldButtonClicked()
        fun onSpeakerButtonClicked()
        fun onBluetoothButtonClicked()
        fun onDialpadButtonClicked()
    }
}
