/*
 * Runs the FirebaseUI sign-in screen for the host activity and turns its result into listener
 * callbacks and events sent through EventsUseCase. login builds a sign-in intent offering email,
 * Google and Facebook providers and starts it with request code 6. The activity must then forward
 * its onActivityResult here, where only that code is handled. A RESULT_OK result counts as
 * success, a non-null response with any other result code as failure, and a null response as
 * abort. Token, phone and photo queries are passed straight to the wrapped FirebaseAuthUseCase.
 */
package com.belronia.android.ui.onboarding.login.signin

import android.app.Activity
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.belronia.android.R
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.common.api.ApiException

import timber.log.Timber

class BoundFirebaseAuthUseCaseImpl constructor(
        private val activity: AppCompatActivity,
        private val events: EventsUseCase,
        private val firebaseAuthUseCase: FirebaseAuthUseCase,
        private val stringsWrapper: StringWrapper
) : BaseObservableImpl<BoundFirebaseAuthUseCase.Listener>(), BoundFirebaseAuthUseCase {

    /**
     * Resolved from the activity's resources on each access rather than cached.
     */
    private val termsOfService: String
        get() = activity.getString(R.string.terms_http_ref)

    private val privacyPolicy: String
        get() = stringsWrapper.privacyPolicy

    override val phoneNumber: String?
        get() = firebaseAuthUseCase.phoneNumber

    /**
     * Unlike failure and success, an abort is not logged as an event.
     */
    private fun onAbort() {
        for (listener in listeners) {
            listener.onFirebaseLoginAbort()
        }
    }

    /**
     * The event and error log are written before listeners are told, so the failure is recorded
     * even when no listener is attached.
     */
    private fun onFailed(error: String) {
        events.logEvent(EventData.LOGIN_ERROR(error))
        Timber.e(error)
        for (listener in listeners) {
            listener.onFirebaseLoginFailed(error)
        }
    }

    private fun onSuccess() {
        events.logEvent(EventData.FIREBASE_AUTH_SUCCESS)
        for (listener in listeners) {
            listener.onFirebaseLoginSuccess()
        }
    }

    override fun requestAuthToken(listener: (FirebaseAuthUseCase.TokenResponse) -> Unit) {
        firebaseAuthUseCase.requestAuthToken(listener)
    }

    override val photoUrl: String?
        get() = firebaseAuthUseCase.photoUrl

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 6 is the request code used when starting the sign-in flow
        if (requestCode == 6) {
            Timber.d("onActivityResult(): SIGN IN")
            try {
                // A null response, as when no result data came back, is treated below as abort
                // rather than failure.
                val response = IdpResponse.fromResultIntent(data)
                if (resultCode == Activity.RESULT_OK) {

                    // The provider type is null when the response is null, and the success event
                    // then carries null.
                    val provider = response?.providerType
                    events.logEvent(EventData.LOGIN_SUCCESS(provider))
                    onSuccess()

                } else {
                    if (response != null) {
                        onFailed("${response.error}")
                    } else {
                        onAbort()
                    }
                }
            } catch (e: ApiException) {
                // ApiException becomes a failure whose text is its message with a fixed prefix.
                onFailed("Firebase AUTH FAILED ${e.message}")
            }

        }
    }

    /**
     * Sign-out does not wait for completion; the completion only writes a debug log and no
     * listener is notified.
     */
    override fun signOut() {
        events.logEvent(EventData.GOOGLE_SIGN_OUT)
        AuthUI.getInstance().signOut(activity).addOnCompleteListener {
            Timber.d("Sign out complete")
        }
    }

    override fun login() {
        events.logEvent(EventData.LOGIN)
        val providers = arrayListOf(
                AuthUI.IdpConfig.EmailBuilder().build(),
                AuthUI.IdpConfig.GoogleBuilder().build()
        )
        // Facebook is appended after the list is built, giving three providers in all.
        providers.add(AuthUI.IdpConfig.FacebookBuilder().build())

        try {
            // Smart Lock is turned off so saved credentials are not offered automatically.
            val response = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setIsSmartLockEnabled(false)
                    .setAvailableProviders(providers)
                    .setLogo(R.drawable.call_assistant_white_512)
                    .setTheme(R.style.AppTheme_Blue)
                    .setTosAndPrivacyPolicyUrls(termsOfService, privacyPolicy)
                    .build()
            // This request code must match the check in onActivityResult, or the result is
            // ignored.
            activity.startActivityForResult(response, 6)
        } catch (e: Exception) {
            // Any error while building or starting the intent goes through onFailed, with a fixed
            // text when the exception has no message.
            onFailed(e.message ?: "firebase authentication failed to start")
        }

    }
}
