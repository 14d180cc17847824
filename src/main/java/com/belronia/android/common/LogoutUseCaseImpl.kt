/*
 * Logs out on a background coroutine by calling the server endpoint, and on success removes
 * session preferences, signs out of feedback and Firebase, disconnects the call service and resets
 * app state before calling onDone with null; on failure it passes the status message instead.
 */
package com.belronia.android.common

import android.content.Context

import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LogoutUseCaseImpl(
    private val context: Context,
    private val endpointControl: EndpointControl,
    private val preferenceUseCase: PreferenceUseCase,
    private val feedbackUseCase: FeedbackUseCase,
    private val boundFirebaseAuthUseCase: BoundFirebaseAuthUseCase
) : LogoutUseCase {

    override fun logout(onDone: (String?) -> Unit) {
        // GlobalScope.launch runs on the Default dispatcher and is tied to no lifecycle, so onDone
        // is invoked off the main thread and callers touching views must switch threads.
        GlobalScope.launch {
            // The token is read before any cleanup and later handed to the service disconnect.
            val fcmToken = preferenceUseCase.getSharedPreference("registration_id")

            val response = endpointControl.logout()

            if (response.isOk()) {

                preferenceUseCase.deleteSharedPreference("application_session_details")
                preferenceUseCase.deleteSharedPreference("login_expiry_date")
                preferenceUseCase.deleteSharedPreference("voicemail_test_successful")
                preferenceUseCase.setSharedPreference("should_verify_number", true)

                feedbackUseCase.logoutUser()

                boundFirebaseAuthUseCase.signOut()

                // After a successful logout, disconnect the call service.
                BelroNiaService.startDisconnect(context, fcmToken)

                Utils.reset(context)
                onDone(null)
            } else {
                // Nothing local is cleared on failure, so the user stays signed in.
                onDone(response.status.toMessage())

            }
        }
    }
}
