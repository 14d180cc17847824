/*
 * Declares a Firebase sign-in use case tied to a host screen: callers start login, feed the
 * activity result back, and hear the outcome through Listener callbacks.
 */
package com.belronia.android.ui.onboarding.login.signin

import android.content.Intent

import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.libs.recover.common.observable.BaseObservable

interface BoundFirebaseAuthUseCase : BaseObservable<BoundFirebaseAuthUseCase.Listener>, FirebaseAuthUseCase {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun login()

    fun signOut()

    interface Listener {
        fun onFirebaseLoginSuccess()
        fun onFirebaseLoginFailed(message: String)
        fun onFirebaseLoginAbort()
    }
}
