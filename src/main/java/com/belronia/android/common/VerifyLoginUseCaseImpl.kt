/*
 * Renews the login when the stored expiry time has passed or was never stored. It starts an
 * endpoint login and listens for the result. A processing flag blocks further renewals until a
 * listener callback runs cleanup. Cleanup unregisters this listener, destroys the endpoint use
 * case and clears the flag.
 */
package com.belronia.android.common

import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class VerifyLoginUseCaseImpl(
    private val preferenceUseCase: PreferenceUseCase,
    private val endpointLoginUseCase: EndpointLoginUseCase,
    private val events: EventsUseCase
) : VerifyLoginUseCase, EndpointLoginUseCase.Listener {

    /**
     * The processing property reads and writes this AtomicBoolean.
     */
    private val processingBack = AtomicBoolean(false)
    private var processing: Boolean
        get() = processingBack.get()
        set(value) {
            processingBack.set(value)
        }

    /**
     * Every callback ends here, so the flag resets on success, on failure and after account
     * creation alike.
     */
    private fun cleanup() {
        endpointLoginUseCase.unregisterListener(this)
        endpointLoginUseCase.onDestroy()
        processing = false
    }

    //region Listener
    override fun renewLoginCredentialsIfNeeded() {
        // Returns at once while a renewal is running or while the login is still valid.
        if (processing || !hasLoginExpired) return

        events.logEvent(EventData.LOGIN_RENEW_START)

        processing = true
        // Registers before login() so the callbacks can reach this object.
        endpointLoginUseCase.registerListener(this)
        endpointLoginUseCase.login()
    }

    /**
     * Successfully handled the login response.
     */
    override fun onEndpointNotifyLoginSuccess() {
        events.logEvent(EventData.LOGIN_RENEW_SUCCESS)
        cleanup()
    }

    /**
     * Login request failed.
     * @param subscriptionError String
     */
    override fun onEndpointFail(subscriptionError: String?) {
        // A null error is logged as a generic connection failure.
        Timber.e(subscriptionError ?: "Connection failure")
        cleanup()
    }

    /**
     * Account creation finished; stop listening.
     */
    override fun onEndpointNotifyCreateAccountSuccess() {
        cleanup()
    }
    //endregion

    //region Login
    private val expireDate: Long
        get() {
            // Returns 0 when the key was never stored.
            return preferenceUseCase.getLongSharedPreference("login_expiry_date", 0L)
        }

    private val hasLoginExpired: Boolean
        get() {
            // A stored 0 counts as expired. Otherwise the login is expired unless its expiry is
            // after the current time, so an expiry equal to now also counts as expired.
            return expireDate.takeIf { it != 0L }?.let {
                return !Date(it).after(Date())
            } ?: true
        }
}
//endregion
