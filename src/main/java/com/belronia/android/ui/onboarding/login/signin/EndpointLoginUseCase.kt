/*
 * Declares an observable use case for server login and account creation, with lifecycle hooks that
 * save and restore its state through a Bundle and a Listener for success and failure.
 */
package com.belronia.android.ui.onboarding.login.signin

import android.os.Bundle

import com.belronia.libs.recover.common.observable.BaseObservable

interface EndpointLoginUseCase : BaseObservable<EndpointLoginUseCase.Listener> {

    fun onCreate(savedInstanceState: Bundle?)

    fun onRestoreInstanceState(savedInstanceState: Bundle?)

    fun onSaveInstanceState(outState: Bundle)

    fun onDestroy()

    fun login()

    fun createAccount()

    fun setResetOnFailure(resetOnFailure: Boolean)

    interface Listener {
        fun onEndpointNotifyLoginSuccess()
        fun onEndpointNotifyCreateAccountSuccess()
        fun onEndpointFail(message: String?)
    }

    companion object
}
