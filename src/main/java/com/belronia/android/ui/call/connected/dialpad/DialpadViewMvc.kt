/*
 * View contract for the in-call dialpad, which reports key presses to listeners and exposes the
 * input field's text.
 */
package com.belronia.android.ui.call.connected.dialpad

import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface DialpadViewMvc : ObservableViewMvc<DialpadViewMvc.Listener> {
    interface Listener {
        fun onButtonNumberClicked(button: DialpadButton)
    }

    var text: String
}
