/*
 * Declares a permission checker that reports grant or denial to registered Listeners. The
 * phone-call check instead reports only success, to a CallListener passed in with each call.
 */
package com.belronia.android.storage.pref

import android.content.Intent

import com.belronia.libs.recover.common.observable.BaseObservable

interface BoundPermissionUseCase : BaseObservable<BoundPermissionUseCase.Listener> {
    fun check()
    fun checkCallPhonePermission(listener: CallListener)
    fun checkOnlyIfOnboarded()
    val areAllPermissionsGranted: Boolean
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onDestroy()

    interface CallListener {
        fun onPermissionSuccess()
    }

    interface Listener {
        fun onPermissionSuccess()
        fun onPermissionDenied()
    }
}
