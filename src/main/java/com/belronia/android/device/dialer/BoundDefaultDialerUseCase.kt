/*
 * Declares an observable contract for asking the user to make this app the default dialer and for
 * handing the role back later; results arrive through onActivityResult and reach observers as
 * Listener callbacks.
 */
package com.belronia.android.device.dialer

import android.content.Intent
import com.belronia.libs.recover.common.observable.BaseObservable

interface BoundDefaultDialerUseCase : BaseObservable<BoundDefaultDialerUseCase.Listener>,
    DefaultDialerUseCase {
    interface Listener {
        fun onDefaultDialerDenied()
        fun onDefaultDialerUnsetFailed()
        fun onDefaultDialerSuccess()
    }

    fun requestDefaultDialer(requestCode: Int)
    fun restoreDefaultDialer()
    fun check(showExplanationDialog: Boolean = true)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
