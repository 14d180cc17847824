/*
 * Runs the onboarding login screen as a chain of callbacks: a login tap checks the default dialer,
 * then permissions, then carrier support, then Firebase sign-in, then server account creation or
 * login. Success finishes the screen with RESULT_OK. Each use case reports back through a listener
 * method here, and that method starts the next step. Failures show a toast and re-enable the
 * button for a retry. onCreate must register every listener before anything else runs, and it may
 * finish the screen at once when nothing is left to do. onDestroy removes those same listeners.
 */
package com.belronia.android.ui.onboarding.login

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.fabric.FabricUseCase
import com.belronia.android.party.feedback.BoundFeedbackUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCase
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import com.belronia.android.ui.preference.DeveloperClickCounter
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import java.util.Locale

import org.json.JSONObject

import timber.log.Timber

class LoginWizardControlImpl(
        private val activity: Context,
        private val viewMvc: LoginWizardViewMvc,
        private val endpointLoginUseCase: EndpointLoginUseCase,
        private val boundFirebaseAuthUseCase: BoundFirebaseAuthUseCase,
        private val remoteUseCase: FirebaseRemoteUseCase,
        private val permissionUseCase: BoundPermissionUseCase,
        private val boundDefaultDialerUseCase: BoundDefaultDialerUseCase,
        private val featureUseCase: FeatureUseCase,
        private val screenNavigator: BoundScreenNavigator,
        private val preferenceUseCase: PreferenceUseCase,
        private val operatorUseCase: OperatorUseCase,
        private val events: EventsUseCase,
        private val fabricUseCase: FabricUseCase,
        private val feedbackUseCase: BoundFeedbackUseCase) : LoginWizardViewMvc.Listener,
        LoginWizardControl, EndpointLoginUseCase.Listener,
        BoundFirebaseAuthUseCase.Listener,
        BoundPermissionUseCase.Listener,
        BoundDefaultDialerUseCase.Listener,
        DeveloperClickCounter.Listener {

    /**
     * Counter created with this controller as its listener, so it calls back
     * onDeveloperClickActivated. It is fed only from onDeveloperClicked.
     */
    private val clickCounter = DeveloperClickCounter(this)

    companion object {
        private const val BACKDOOR_ENABLED = false
    }

    /**
     * Marks the crash-report user as signed in and sets the account id, then takes email and name
     * from the first entry of the session's "users" array. The name falls back to the stored
     * "user_full_name" when it is empty or when reading throws, which includes a null
     * CURRENT_SESSION.
     */
    private fun crashlyticsInit() {
        fabricUseCase.setSignedIn(true)
        fabricUseCase.setUserId(Utils.getAccountId(activity))
        // Add some custom attributes
        try {
            val users = BelroNiaClient.CURRENT_SESSION!!.optJSONArray("users")
            if (users != null && users.length() > 0) {
                val o = users.optJSONObject(0)
                if (o != null) {
                    val email = o.optString("email", "")
                    val name = o.optString("name", "")
                    if (email.isNotEmpty()) {
                        fabricUseCase.setUserEmail(email)
                    }
                    if (name.isNotEmpty()) {
                        fabricUseCase.setUserName(name)
                    } else {
                        fabricUseCase.setUserName(preferenceUseCase.getSharedPreference("user_full_name"))
                    }
                }
            }
        } catch (npe: Exception) {
            fabricUseCase.setUserName(preferenceUseCase.getSharedPreference("user_full_name"))
            Timber.e("Error extracting user's email: " + npe.message)
            events.logTraceError("Error extracting user's email: " + npe.message)
        }
    }

    /**
     * This and the next two flags read preferences that default to false; any one of them being
     * true counts as onboarding progress in seeIfSomethingToDo.
     */
    private val allFinished: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("finished_onboarding2", false)

    private val personalizationDone: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("personalization_completed2", false)

    private val welcomeDone: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("welcome_screen2", false)

    // Set when the intent asked for a server login, which must run to its end.
    private var loginRequested = false

    /**
     * Compares User`s mobile carrier with carriers, which support Call Assistant.
     */
    private fun hasCompatibleCarrier(): Boolean {
        // Emulators always pass the check.
        if (Utils.isEmulator()) return true
        // A null operator field becomes an empty string, and every field is lowercased so the
        // later matching ignores case.
        val rawSimCountry= operatorUseCase.simCountryName?:""
        val simCountry = rawSimCountry.lowercase(Locale.getDefault())
        val network = operatorUseCase.networkOperatorName?:""
        val networkName = network.lowercase(Locale.getDefault())
        val op= operatorUseCase.simOperatorName?:""
        val simOperator = op.lowercase(Locale.getDefault())
        val carrier= operatorUseCase.simCarrierIdName?:""
        val carrierName= carrier.lowercase(Locale.getDefault())
        // The lists are checked only when a network name exists and the SIM country is "us"; every
        // other case falls through to true.
        if (networkName.isNotEmpty()) {
            if(simCountry.equals("us",true)) {
                val operators = remoteUseCase.getString("operators")
                val unsupported_operators = remoteUseCase.getString("unsupported_operators")
                // An empty "operators" whitelist allows every carrier, and this is decided before
                // the blacklist is read.
                if (Utils.isEmpty(operators))
                    return true
                // Entries are split on commas and only trailing empty entries are dropped. A name
                // matches when it contains the entry, for example "verizon wireless" contains
                // "verizon". The blacklist wins over the whitelist, and it is tested against the
                // network, carrier id and SIM operator names.
                val unsupportedOperators = unsupported_operators.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                for (uns in unsupportedOperators) {
                    if (networkName.contains(uns, true)) {
                        events.logEvent("unsupported_carrier", "network",networkName, "carrier", carrierName)
                        return false
                    }
                    if (carrierName.contains(uns, true)) {
                        events.logEvent("unsupported_carrier", "network",networkName, "carrier", carrierName)
                        return false
                    }
                    if (simOperator.contains(uns, true)) {
                        events.logEvent("unsupported_carrier", "network",networkName, "sim", simOperator)
                        return false
                    }
                }
                // This point is reached only when no blacklisted entry matched.
                val supportedOperators= operators.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                //If carrier isn't restricted, App will use whitelist
                for (supported in supportedOperators) {
                    if (networkName.contains(supported, true)) return true
                    if (carrierName.contains(supported, true)) return true
                    if (simOperator.contains(supported, true)) return true
                }
                // No whitelist entry matched, so the carrier is logged and rejected.
                events.logEvent("unsupported_carrier", "network",networkName, "sim", carrierName)
                return false
            }
        }
        return true
    }

    private fun loginButtonEnable(enable: Boolean) {
        viewMvc.loginButtonEnable(enable)
    }

    private fun loginWithBelroNiaServer() {
        trace("LoginWizardControllerImpl.loginWithBelroNiaServer")
        // With no stored account id, whether null or empty, an account is created first.
        // onEndpointNotifyCreateAccountSuccess then calls login, so both paths end in
        // onEndpointNotifyLoginSuccess.
        if (preferenceUseCase.getSharedPreference("account_id", null as String?).isNullOrEmpty()) {
            endpointLoginUseCase.createAccount()

        } else {
            endpointLoginUseCase.login()
        }
    }

    private fun onSuccess() {
        // Adds shortcuts, fills crash-report user fields, restores the session if needed, and only
        // then closes the screen with RESULT_OK.
        trace("LoginWizardControllerImpl.onSuccess")
        Utils.addAppShorcuts(activity)
        crashlyticsInit()
        sessionDetailsInit()
        screenNavigator.finish(RESULT_OK)
    }

    /**
     * Finishes with RESULT_OK and returns false when permissions are granted, any onboarding flag
     * is set, an account exists and no server login was requested. True means the wizard should stay open.
     */
    private fun seeIfSomethingToDo(): Boolean {
        // Called only from onCreate, whose return value this becomes.
        return if (!loginRequested && permissionUseCase.areAllPermissionsGranted &&
                (allFinished ||
                        personalizationDone ||
                        welcomeDone) && Utils.hasAccount(preferenceUseCase)) {
            screenNavigator.finish(RESULT_OK)
            false
        } else true
    }

    private fun sessionDetailsInit() {
        // Rebuilds CURRENT_SESSION from the stored JSON only when none is held in memory;
        // malformed JSON is caught.
        try {
            if (BelroNiaClient.CURRENT_SESSION == null) {
                val v = preferenceUseCase.getSharedPreference("application_session_details")
                if (v != null) BelroNiaClient.CURRENT_SESSION = JSONObject(v)
            }
        } catch (npe: Exception) {
            fabricUseCase.setUserName(preferenceUseCase.getSharedPreference("user_full_name"))
            Timber.e("Error extracting user's email: " + npe.message)
        }

    }

    private fun showError(msg: String?) {
        // A null message shows the generic login_error text and logs nothing. A non-null message
        // is both shown and logged.
        val content = msg ?: activity.getString(R.string.login_error)
        UI.showLongToast(activity, content)
        msg?.let { events.logTraceError(it) }
    }

    private fun trace(s: String) {
        events.logTrace(s)
    }

    override fun onCreate(savedInstanceState: Bundle?): Boolean {
        // The endpoint use case gets the saved state, and all listeners are registered, before
        // seeIfSomethingToDo runs, because that call may finish the screen.
        endpointLoginUseCase.onCreate(savedInstanceState)
        endpointLoginUseCase.registerListener(this)
        boundFirebaseAuthUseCase.registerListener(this)
        permissionUseCase.registerListener(this)
        boundDefaultDialerUseCase.registerListener(this)
        viewMvc.registerListener(this)
        return seeIfSomethingToDo()
    }

    override fun onDefaultDialerDenied() {
        // Denying the default dialer does not stop login; both outcomes go on to the permission
        // check.
        events.logEvent(EventData.LOGIN_ONDEFAULTDIALERDENIED)
        permissionUseCase.check()
    }

    override fun onDefaultDialerSuccess() {
        events.logEvent(EventData.LOGIN_ONDEFAULTDIALERSUCCESS)
        permissionUseCase.check()
    }

    override fun onDefaultDialerUnsetFailed() {

    }

    override fun onDestroy() {
        // Tears down the permission and endpoint use cases and removes every listener added in
        // onCreate.
        permissionUseCase.onDestroy()
        endpointLoginUseCase.onDestroy()
        boundFirebaseAuthUseCase.unregisterListener(this)
        endpointLoginUseCase.unregisterListener(this)
        permissionUseCase.unregisterListener(this)
        boundDefaultDialerUseCase.unregisterListener(this)
        viewMvc.unregisterListener(this)
    }

    override fun onDeveloperClickActivated() {
        featureUseCase.hasForce = true
    }

    override fun onDeveloperClicked() {
        if (BACKDOOR_ENABLED) {
            clickCounter.click()
        }
    }

    override fun onEndpointFail(result: String?) {
        // Logs the failure, shows it as a toast and re-enables the button so the user can retry.
        events.logEvent("onEndpointConnectionFail","error",result)
        showError(result)
        loginButtonEnable(true)
    }

    override fun onEndpointNotifyCreateAccountSuccess() {
        // Account creation always goes on to a login, so success arrives through
        // onEndpointNotifyLoginSuccess.
        endpointLoginUseCase.login()
    }

    override fun onEndpointNotifyLoginSuccess() {
        events.logEvent(EventData.LOGIN)
        onSuccess()
    }

    override fun onFeedbackClicked() {
        feedbackUseCase.showNeedHelp()
    }

    override fun onFirebaseLoginAbort() {
        loginButtonEnable(true)
    }

    override fun onFirebaseLoginFailed(msg: String) {
        showError(msg)
        loginButtonEnable(true)
    }

    override fun onFirebaseLoginSuccess() {
        Timber.d("onFirebaseLoginSuccess())")
        // Firebase success leads to the server step, which either creates an account or logs in.
        loginWithBelroNiaServer()
    }

    override fun onLoginClicked() {
        events.logEvent(EventData.LOGIN_ONLOGINCLICKED)
        // The button stays disabled until a failure, an abort or a permission denial re-enables
        // it, which blocks repeat taps while the chain runs.
        loginButtonEnable(false)
        boundDefaultDialerUseCase.check()
    }

    override fun onNewIntent(intent: Intent) {
        // An intent carrying "login" skips the button chain and goes straight to the server step.
        // reset_on_fail defaults to false when absent.
        if(intent.hasExtra("login")){
            loginRequested = true
            endpointLoginUseCase.setResetOnFailure(intent.getBooleanExtra("reset_on_fail",false))
            loginWithBelroNiaServer()
        }
    }

    override fun onPermissionDenied() {
        events.logEvent(EventData.LOGIN_ONPERMISSIONDENIED)
        // A permission denial ends the chain; the user can tap again.
        loginButtonEnable(true)
    }

    override fun onPermissionSuccess() {
        events.logEvent(EventData.LOGIN_ONPERMISSIONSUCCESS)
        // Firebase sign-in starts only for a compatible carrier. Otherwise a snackbar's exit
        // action finishes the screen, and the button stays disabled.
        if (hasCompatibleCarrier()) {
            boundFirebaseAuthUseCase.login()
        } else {
            screenNavigator.showSnackBarMessage(R.string.carrier_not_supported,R.string.exit){
                events.logEvent("login_noCompatibleCarrier")
                screenNavigator.finish()
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // Saved and restored instance state belongs entirely to the endpoint login use case.
        endpointLoginUseCase.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        endpointLoginUseCase.onSaveInstanceState(outState)
    }


}
