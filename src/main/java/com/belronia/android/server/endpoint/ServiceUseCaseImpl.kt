/*
 * Implements the service use case over an endpoint control and a Firebase auth use case, and
 * exposes each backend operation in one of two styles. Methods that return a Single wrap a
 * Subscribe object in Single.create, so the request runs again on every subscription. Methods that
 * return a Job launch a Routine object as a coroutine in GlobalScope, and the result reaches the
 * caller's listener. Each Routine and Subscribe object receives this instance. processAction is
 * the shared path for a blocking request: it runs the call, logs in again on an auth-type status,
 * retries once, and may call Utils.resetAndRestart.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.NumberItem
import com.belronia.android.data.StatsGeneral
import com.belronia.android.data.VoicemailItem
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.server.endpoint.data.AccountResponse
import com.belronia.android.server.endpoint.data.CustomConferenceResponse
import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StripePlan
import com.belronia.android.server.endpoint.data.TokenResponse
import com.belronia.android.server.endpoint.data.TwilioLookupResponse
import com.belronia.android.server.endpoint.data.UpdateGreetingResponse
import com.belronia.android.server.endpoint.data.VoicemailResponse
import com.belronia.android.utils.Utils
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * endpointControl and firebaseAuthUseCase are internal, which lets same-module helpers such as
 * AckVoicemailCall reach them through the routine; events is used here only for the logging in
 * processAction.
 */
class ServiceUseCaseImpl(internal val endpointControl: EndpointControl,
                         internal val firebaseAuthUseCase: FirebaseAuthUseCase,
                         private val events: EventsUseCase)
    : ServiceUseCase {

    /**
     * Adapts the callback login into a Single: each subscription starts a new Firebase token
     * request, and LoginListener gets the emitter so the response can be delivered.
     */
    override fun login(): Single<LoginResponse> {
        return Single.create { emitter -> login(LoginListener(emitter)) }
    }

    /**
     * The result reaches listener only through LoginTokenListener, which gets this instance and
     * the listener; the re-login path in processAction depends on this callback firing.
     */
    override fun login(listener: (LoginResponse) -> Unit) {
        /**
         * Login process requires authentication with Firebase Auth service
         */
        firebaseAuthUseCase.requestAuthToken(LoginTokenListener(this, listener))
    }

    /**
     * The Routine object is passed as the coroutine block, so its body runs in GlobalScope,
     * outside any caller's lifecycle; the returned Job is the only handle for cancelling it, and
     * results go to listener through the routine rather than from here.
     */
    override fun loadVoicemailsSince(since: Long, limit: Int, listener: (VoicemailResponse) -> Unit): Job {
        return GlobalScope.launch(block = LoadVoicemailsSinceRoutine(this, since, limit, listener))!!
    }

    override fun deleteVoicemail(voicemailToDelete: VoicemailItem, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = DeleteVoicemailRoutine(this, voicemailToDelete, listener))!!
    }

    /**
     * Nothing is requested until subscription, and every subscriber triggers its own request,
     * because Single.create runs LoadBlockedNumbersSubscribe once per subscriber.
     */
    override fun loadBlockedNumbers(): Single<List<String>> {
        return  Single.create(LoadBlockedNumbersSubscribe(this))
    }

    /**
     * A single number goes through the list path, so it follows the same subscribe logic as a
     * batch of one.
     */
    override fun blockNumber(number: String): Single<Status> {
        return blockNumbers(listOf(number))
    }

    override fun blockNumbers(numbers: List<String>): Single<Status> {
        return Single.create(BlockNumbersSubscribe(this, numbers))
    }

    override fun conference(callSid: String, conferenceId: String, text: String?, musicOnly: Boolean, music: Boolean): Single<Status> {
        return Single.create(ConferenceSubscribe(this, callSid, conferenceId, text, musicOnly, music))
    }

    /**
     * AckVoicemailCall and AckVoicemailListener read this instance, voicemailId and listener back
     * from the routine built here, calling endpointControl.ackVoicemail and forwarding its
     * StatusResponse.
     */
    override fun ackVoicemail(voicemailId: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = AckVoicemailRoutine(this, voicemailId, listener))!!
    }

    override fun readAllVoicemails(listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = ReadAllVoicemailsRoutine(this, listener))!!
    }

    override fun deleteAccount(listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = DeleteAccountRoutine(this, listener))!!
    }

    override fun createAccount(): Single<AccountResponse> {
        return Single.create(CreateAccountSubscribe(this))
    }

    override fun getGreeting(number: String?, listener: (GreetingResponse) -> Unit): Job {
            return GlobalScope.launch(block = GetGreetingRoutine(this, number, listener))!!
    }

    override fun getTwilioToken(listener: (TokenResponse) -> Unit): Job {
        return GlobalScope.launch(block = GetTwilioTokenRoutine(this, listener))!!
    }

    override fun getStripPlans(): Single<List<StripePlan>> {
        return Single.create(GetStripPlansSubscribe(this))
    }

    override fun getStripSession(plan: String): Single<String> {
        return Single.create(GetStripSessionSubscribe(this, plan))
    }

    override fun setCallAction(id: String, action: String, code: String?,
                               stream: Boolean, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = SetCallActionRoutine(this, id, action, code, stream, listener))!!
    }

    /**
     * Extended overload: besides the operation it carries a nullable message, language, audio and
     * male, plus the stream, autoPilot and record flags, all passed unchanged to
     * SetCallActionExtendedRoutine.
     */
    override fun setCallAction(activationId: String, operation: String, message: String?, language: String?, audio: String?, male: Boolean?, stream: Boolean, autoPilot: Boolean, record: Boolean, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = SetCallActionExtendedRoutine(this, activationId, operation, message, language, audio, male, stream, autoPilot, record, listener))!!
    }

    /**
     * The listener receives the status and the number list together, not a single response object.
     */
    override fun getVerifiedNumbers(listener: (Status, List<NumberItem>)->Unit): Job {
        return GlobalScope.launch(block = GetVerifiedNumbersRoutine(this, listener))!!
    }

    override fun setDefaultNumber(number: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = SetDefaultNumberRoutine(this, number, listener))!!
    }

    override fun updateGreetingText(text: String, number: String?, language: String?, listener: (UpdateGreetingResponse) -> Unit): Job {
        return GlobalScope.launch(block = UpdateGreetingTextRoutine(this, text, number, language, listener))!!
    }

    override fun updateGreetingUrl(greetingUrl: String, number: String?, listener: (UpdateGreetingResponse) -> Unit): Job {
        return GlobalScope.launch(block = UpdateGreetingUrlRoutine(this, greetingUrl, number, listener))!!
    }

    override fun verifyNumberSMS(number: String, requestId: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = VerifyNumberSMSRoutine(this, number, requestId, listener))!!
    }

    override fun verifySMSCode(code: String, requestId: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = VerifySMSCodeRoutine(this, code, requestId, listener))!!
    }

    override fun queryStats(range: ServiceUseCase.StatsRange): Single<StatsGeneral> {
        return Single.create(QueryStatsSubscribe(this, range))
    }

    /**
     * Same delegation of one item to the list variant as blockNumber.
     */
    override fun unblockNumber(number: String): Single<Status> {
        return unblockNumbers(listOf(number))
    }

    override fun unblockNumbers(numbers: List<String>): Single<Status> {
        return Single.create(UnblockNumbersSubscribe(this, numbers))
    }

    override fun testCall(number: String): Single<Status> {
        return Single.create(TestCallSubscribe(this, number))
    }

    /**
     * Unlike deleteCall, this listener receives a bare Status rather than a StatusResponse.
     */
    override fun deleteAllCalls(listener: (Status) -> Unit): Job {
        return GlobalScope.launch(block = DeleteAllCallsRoutine(this, listener))!!
    }

    override fun deleteCall(callId: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = DeleteCallRoutine(this, callId, listener))!!
    }

    override fun screenCall(callSid: String, conferenceName: String, text: String, voice: String?): Single<Status> {
        return Single.create(ScreenCallSubscribe(this, callSid, conferenceName, text, voice))
    }

    override fun conferenceCustom(callSid: String, conferenceId: String, text: String?, url: String?,
                                  language: String?, music: Boolean): Single<CustomConferenceResponse> {
        return Single.create(ConferenceCustomSubscribe(this, callSid, conferenceId, text, url, language, music))
    }

    /**
     * The two hangup overloads differ in how the message is given: a nullable text with language
     * and male goes to HangupRoutine, while a url goes to HangupUrlRoutine; both report a bare
     * Status.
     */
    override fun hangup(callSid: String, text: String?, language: String, male: Boolean, voicemail: Boolean,
                        listener: (Status) -> Unit): Job {
        return GlobalScope.launch(block = HangupRoutine(this, callSid, text, language, male, voicemail, listener))!!
    }

    override fun hangup(callSid: String, url: String, voicemail: Boolean, listener: (Status) -> Unit): Job {
        return GlobalScope.launch(block = HangupUrlRoutine(this, callSid, url, voicemail, listener))!!
    }

    override fun updateGCMRegistration(registrationId: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = UpdateGCMRegistrationRoutine(this, registrationId, listener))!!
    }

    override fun twilioLookupNumber(number: String, listener: (TwilioLookupResponse) -> Unit): Job {
        return GlobalScope.launch(block = TwilioLookupNumberRoutine(this, number, listener))!!
    }

    override fun sendSmsMessage(text: String, address: String, listener: (StatusResponse) -> Unit): Job {
        return GlobalScope.launch(block = SendSmsMessageRoutine(this, text, address, listener))!!
    }

    /**
     * Calls endpointControl.unblockNumber for every number in order and keeps going after a
     * failure, so each number is attempted. The result is the last non-OK response, or a new OK
     * status if none failed or the list is empty. For example, OK, TOKEN_EXPIRED, OK yield the
     * TOKEN_EXPIRED response, while PERMISSION_DENIED then TOKEN_NOT_FOUND yield TOKEN_NOT_FOUND.
     */
    internal fun unblockNumbers2(numbers: List<String>): StatusResponse {
        var result = StatusResponse(Status.OK)
        for (number in numbers) {
            val response = endpointControl.unblockNumber(number)
            if (response.status != Status.OK) {
                result = response
            }
        }
        return result
    }

    /**
     * Same loop as unblockNumbers2 but over endpointControl.blockNumber: later failures overwrite
     * earlier ones, so only the response for the last failing number is returned.
     */
    internal fun blockNumbers2(numbers: List<String>): StatusResponse {
        var result = StatusResponse(Status.OK)
        for (number in numbers) {
            val response = endpointControl.blockNumber(number)
            if (response.status != Status.OK) {
                result = response
            }
        }
        return result
    }

    /**
     * Runs blockingCallAction on the calling thread. On an auth-type status it logs in again and repeats
     * it exactly once. In every branch useResponse gets one response, but only after the login
     * callback fires.
     */
    internal fun <T : StatusResponse> processAction(blockingCallAction: () -> T, useResponse: (T) -> Unit) {
        // The first attempt runs synchronously, and its response is kept because the failed-login
        // branch hands it back to useResponse.
        val response = blockingCallAction()
        when {
            /**
             * Start relogin routine in case BelroNia back-end returns error related to
             * incorrect or expired auth token
             */
            response.status == Status.PERMISSION_DENIED ||
                    response.status == Status.TOKEN_EXPIRED ||
                    response.status == Status.TOKEN_NOT_FOUND -> {
                // The retry calls blockingCallAction() directly and not processAction, so a second auth
                // failure cannot start another re-login loop.
                login { loginResponse ->
                    if (loginResponse.status == Status.OK) {
                        /**
                         * cool - re-login was successful, retry original API request ONE more time
                         */
                        val responseAfterRelogin = blockingCallAction()
                        // This when has no else branch, so any non-auth status from the retry, OK
                        // or not, skips the reset and goes straight to the reporting below.
                        when {
                            /**
                             * request failed even after relogin. Not much more we can do, but reset and restart
                             */
                            responseAfterRelogin.status == Status.PERMISSION_DENIED ||
                                    responseAfterRelogin.status == Status.TOKEN_EXPIRED ||
                                    responseAfterRelogin.status == Status.TOKEN_NOT_FOUND -> {
                                // The retry's status is logged before Utils.resetAndRestart is
                                // called, so the failure is recorded first.
                                events.logVerboseError("login_recovery_succeeded, but still failure " +
                                        responseAfterRelogin.status.toMessage())
                                // useResponse still runs after the reset, with the failed retry's
                                // response.
                                Utils.resetAndRestart(BelroNiaClient.getContext())
                            }
                        }
                        /**
                         * Report the outcome of the retried request to the external caller
                         */
                        if (responseAfterRelogin.status == Status.OK) {
                            // Exactly one of these two events is logged per retry: OK yields
                            // login_recovery_success, and any other status, auth-type included,
                            // yields login_recovery_failure with the status message.
                            events.logEvent("login_recovery_success")
                        } else {
                            events.logEvent("login_recovery_failure",
                                    "status",
                                    responseAfterRelogin.status.toMessage())
                        }
                        useResponse(responseAfterRelogin)
                    } else {
                        // Only auth-type login failures trigger the reset; any other login failure
                        // falls into the empty else and just returns the original response.
                        when (loginResponse.status) {
                            Status.PERMISSION_DENIED,
                            Status.TOKEN_EXPIRED,
                            Status.TOKEN_NOT_FOUND -> {
                                events.logVerboseError("login recovery very weird repeat error " +
                                        loginResponse.status.toMessage())
                                /**
                                 * Terrible - re-login failed. Not much more we can do, but reset and restart
                                 */
                                Utils.resetAndRestart(BelroNiaClient.getContext())
                            }
                            else -> {}
                        }
                        Timber.d("processAction: relogin needed : FAILURE TO LOGIN ${loginResponse.status}")
                        // The caller receives the failed response of the first attempt, not
                        // loginResponse, so it sees the original request's status, such as
                        // TOKEN_EXPIRED, even when login failed for another reason.
                        useResponse(response)
                    }
                }
            }
            else -> {
                // Non-auth failures are neither retried nor escalated; they are only logged at
                // debug level and passed through unchanged, the same as OK.
                if (response.status != Status.OK) Timber.d("processAction(): got status ${response.status}")
                useResponse(response)
            }
        }
    }

}
