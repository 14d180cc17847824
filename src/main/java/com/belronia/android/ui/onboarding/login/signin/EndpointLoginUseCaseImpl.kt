/*
 * Signs in to or creates an account on the server through ServiceUseCase and stores the returned
 * account data in shared preferences and the local database before notifying listeners. Each
 * request subscribes on the subscribe scheduler, is handled on the observe scheduler, and is added
 * to one RxDisposables so onDestroy can dispose them together. A successful login also updates the
 * Firebase last-login record and loads blocked numbers; login success is reported only when that
 * load succeeds, and otherwise the failure may reset the app first. The logged-in flag set on
 * success is carried across recreation through onSaveInstanceState and onRestoreInstanceState.
 */
package com.belronia.android.ui.onboarding.login.signin

import android.content.Context
import android.os.Bundle

import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.data.BlockedNumberItem
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.AccountResponse
import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class EndpointLoginUseCaseImpl constructor(
        private val context: Context,
        private val serviceUseCase: ServiceUseCase,
        private val schedulerPlan: SchedulerPlan,
        private val CADbAccess: CADbAccess,
        private val feedbackUseCase: FeedbackUseCase,
        private val events: EventsUseCase,
        private val preferenceUseCase: PreferenceUseCase,
        private val verifyNumberUseCase: VerifyNumberUseCase,
        internal val firebaseStoreUseCase: FirebaseStoreUseCase
) : BaseObservableImpl<EndpointLoginUseCase.Listener>(), EndpointLoginUseCase {

    /**
     * When true, a failed blocked-number load after login resets and restarts the app before
     * listeners hear of the failure.
     */
    private var resetOnFailure: Boolean = false
    /**
     * Set to true only by onSuccess; it returns to false only when restored from a null Bundle or
     * one without the key.
     */
    private var isLoggedIn: Boolean = false
    private val disposable = RxDisposables()

    /**
     * Creation and restore share one path, so a null Bundle leaves isLoggedIn false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(LOGGED_IN, isLoggedIn)
    }

    override fun onDestroy() {
        disposable.dispose()
    }

    /**
     * A null or empty phone number removes the stored one instead of saving an empty value; the
     * other four keys are written whatever the response holds.
     */
    private fun storeDetails(response: AccountResponse) {
        if (response.phoneNumber.isNullOrEmpty()) {
            preferenceUseCase.deleteSharedPreference("phone_number")
        } else {
            preferenceUseCase.setSharedPreference("phone_number", response.phoneNumber)
        }
        preferenceUseCase.setSharedPreference("twilio", response.twilioId)
        preferenceUseCase.setSharedPreference("account_id", response.accountId)
        preferenceUseCase.setSharedPreference("master_channel", response.masterChannel)
        preferenceUseCase.setSharedPreference("client_channel", response.clientChannel)
    }

    private fun storeDetails(response: LoginResponse) {

        preferenceUseCase.setSharedPreference("login_expiry_date", response.expires)

        preferenceUseCase.setSharedPreference("account_token", response.token)

        // For example, a null number with one verified number marked default ends with
        // phone_number null and default_number set to that number, while a set number with an
        // empty verified list ends with both keys deleted, discarding the number just written.
        if (response.number.isNullOrEmpty()) {
            preferenceUseCase.setSharedPreference("phone_number", null)
            preferenceUseCase.setSharedPreference("default_number", null)
        } else {
            preferenceUseCase.setSharedPreference("phone_number", response.number)
        }



        // Only the first verified number flagged as default is stored; if none is flagged,
        // default_number keeps what the step above left.
        if (response.verifiedNumbers.isNotEmpty()) {
            for (verifiedNumber in response.verifiedNumbers) {
                if (verifiedNumber.isDefaultNumber) {
                    preferenceUseCase.setSharedPreference("default_number", verifiedNumber.number)
                    break
                }
            }
        } else {
            preferenceUseCase.deleteSharedPreference("default_number")
            preferenceUseCase.deleteSharedPreference("phone_number")
        }

        // The full list, default or not, also goes to the database.
        CADbAccess.storeVerifiedNumbers(response.verifiedNumbers)

        // A null or empty greeting leaves any previously stored has_greeting value in place.
        if (!response.generalGreeting.isNullOrEmpty()) {
            preferenceUseCase.setSharedPreference("has_greeting", response.generalGreeting)
        }

        val user = response.user
        // User fields, including account_id and the fixed client_version, are written only when
        // the response carries a user.
        if (user != null) {
            preferenceUseCase.setSharedPreference("email", user.email)

            preferenceUseCase.setSharedPreference("name", user.name)
            preferenceUseCase.setSharedPreference("user_full_name", user.fullName)
            preferenceUseCase.setSharedPreference("user_age", user.age.toLong())
            preferenceUseCase.setSharedPreference("user_gender", user.gender.letter)
            preferenceUseCase.setSharedPreference("user_picture", user.picture)
            preferenceUseCase.setSharedPreference("call_forwarding", user.callForwarding)
            preferenceUseCase.setSharedPreference("account_id", response.accountId)
            preferenceUseCase.setSharedPreference("has_pin", user.hasPin)

            preferenceUseCase.setSharedPreference("client_version", "0.952")
        }
        preferenceUseCase.setSharedPreference("account_created", response.created)


        // The device clock in milliseconds when the response is handled, not a server time.
        preferenceUseCase.setSharedPreference("login_time", System.currentTimeMillis())

        preferenceUseCase.setSharedPreference("subscription", response.hasSubscription)

        feedbackUseCase.identifyUser()

    }

    fun getResetOnFailure(): Boolean = resetOnFailure

    override fun setResetOnFailure(resetOnFailure: Boolean) {
        this.resetOnFailure = resetOnFailure
    }

    private fun onAccountSuccess() {
        for (listener in listeners) {
            listener.onEndpointNotifyCreateAccountSuccess()
        }
    }

    /**
     * login calls this right after starting the blocked-number load and does not wait for it, so
     * verified numbers are set even if that load later fails.
     */
    internal fun storeVerifiedNumbers(loginResponse: LoginResponse) {
        verifyNumberUseCase.set(loginResponse.verifiedNumbers)
    }

    /**
     * Reports failure without logging or resetting; the message may be null, as when an exception
     * has none.
     */
    internal fun onFailed(message: String?) {
        for (listener in listeners) {
            listener.onEndpointFail(message)
        }
    }


    /**
     * The flag is set before listeners run, so a listener that saves state at once records true.
     */
    internal fun onSuccess() {
        isLoggedIn = true
        for (listener in listeners) {
            listener.onEndpointNotifyLoginSuccess()
        }
    }


    /**
     * The reset is requested before onFailed, so listeners are still told of the failure; with
     * resetOnFailure false this is plain onFailed.
     */
    internal fun onResetAndFail(message: String?) {
        if (getResetOnFailure()) {
            events.logTrace("EndpointLoginUseCaseImpl.onResetAndFail().reset(): $message")
            Utils.resetAndRestart(context)
        }
        onFailed(message)
    }


    /**
     * Stores AccountResponse details and reports onEndpointNotifyCreateAccountSuccess; it neither
     * sets isLoggedIn nor loads blocked numbers.
     */
    override fun createAccount() {
        disposable.add(serviceUseCase.createAccount()
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe({
                    if (it.status == Status.OK) {
                        storeDetails(it)
                        onAccountSuccess()
                    } else {
                        onFailed(it.status.toString())
                    }
                }, { e -> onFailed(e.message) }))
    }

    override fun login() {

        disposable.add(serviceUseCase.login()
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe({
                    // Preferences are written before the blocked-number load starts, so listeners
                    // notified on its success see the stored account data.
                    if (it.status == Status.OK) {
                        storeDetails(it)
                        firebaseStoreUseCase.updateLastLogin()
                        // Listeners hear of this login only from this callback: success goes to
                        // onSuccess, a load error to onResetAndFail.
                        loadAndStoreBlockedNumbers { success, errorMessage ->
                            if (success) {
                                onSuccess()
                            } else {
                                onResetAndFail(errorMessage)
                            }
                        }
                        storeVerifiedNumbers(it)

                    } else {
                        // A non-OK status fails directly as its toString text, bypassing the reset
                        // path even when resetOnFailure is set.
                        onFailed(it.status.toString())
                    }
                }, { e -> onFailed(e.message) }))
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // The getBoolean default covers a Bundle without the key, and the elvis covers a null
        // Bundle.
        isLoggedIn = savedInstanceState?.getBoolean(LOGGED_IN, false) ?: false
    }


    /**
     * Each string from the server becomes one BlockedNumberItem, and the whole list is stored
     * before the listener gets true; an empty server list still stores an empty list and reports
     * success. Any stream error gives false with the error's message, which may be null.
     */
    internal fun loadAndStoreBlockedNumbers(listener: (Boolean, String?) -> Unit) {
        disposable.add(serviceUseCase.loadBlockedNumbers()
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe({ it ->
                    val databaseItems = ArrayList<BlockedNumberItem>()

                    for (string in it) {
                        databaseItems.add(BlockedNumberItem(string))
                    }

                    CADbAccess.storeBlockedNumbers(databaseItems)
                    listener.invoke(true, null)
                }, {

                    listener.invoke(false, it.message)
                }))
    }


    companion object {
        /**
         * Bundle key for isLoggedIn; changing it loses the flag saved by earlier instances.
         */
        private const val LOGGED_IN = "login"
    }
}
