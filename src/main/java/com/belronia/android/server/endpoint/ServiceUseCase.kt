/*
 * Declares the server operations the rest of the app uses, in two styles. Some return an RxJava
 * Single. The others take a callback, and all of those except one login overload return a
 * coroutine Job. Several yield plain values rather than response objects, such as a list of
 * StripePlan objects, a session string, a StatsGeneral or a list of blocked numbers. The nested
 * StatsRange turns a chosen period into a start time in epoch milliseconds.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.NumberItem
import com.belronia.android.data.StatsGeneral
import com.belronia.android.data.VoicemailItem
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

import io.reactivex.rxjava3.core.Single

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job

interface ServiceUseCase {

    fun login(): Single<LoginResponse>

    /**
     * Callback form of login. It returns nothing, so unlike the Job-returning methods the caller
     * cannot cancel it.
     */
    fun login(callback: (response: LoginResponse) -> Unit)

    fun updateGreetingUrl(greetingUrl: String, number: String?, callback: (response: UpdateGreetingResponse) -> Unit): Job

    fun getStripPlans(): Single<List<StripePlan>>

    fun getStripSession(plan: String): Single<String>

    fun queryStats(range: StatsRange): Single<StatsGeneral>

    fun getGreeting(number: String?, callback: (response: GreetingResponse) -> Unit): Job

    fun getTwilioToken(callback: (response: TokenResponse) -> Unit): Job

    fun blockNumber(number: String): Single<Status>

    fun unblockNumber(number: String): Single<Status>

    /**
     * The list variants report one Status for the whole list rather than one per number.
     */
    fun blockNumbers(numbers: List<String>): Single<Status>

    fun unblockNumbers(numbers: List<String>): Single<Status>

    fun loadBlockedNumbers(): Single<List<String>>

    fun testCall(to: String): Single<Status>

    fun verifyNumberSMS(number: String, requestId: String, callback: (response: StatusResponse) -> Unit): Job

    fun verifySMSCode(code: String, requestId: String, callback: (response: StatusResponse) -> Unit): Job

    fun createAccount(): Single<AccountResponse>

    fun twilioLookupNumber(number: String, callback: (result: TwilioLookupResponse) -> Unit): Job

    fun deleteAccount(callback: (response: StatusResponse) -> Unit): Job

    fun screenCall(callSid: String, conferenceName: String, text: String, voice: String?): Single<Status>

    fun updateGCMRegistration(id: String, callback: (response: StatusResponse) -> Unit): Job

    fun setDefaultNumber(number: String, callback: (response: StatusResponse) -> Unit): Job

    fun updateGreetingText(text: String, number: String?, language: String?, callback: (response: UpdateGreetingResponse) -> Unit): Job

    /**
     * The callback receives the Status and the number list as separate arguments instead of a
     * response object.
     */
    fun getVerifiedNumbers(callback: (status: Status, list: List<NumberItem>) -> Unit): Job

    fun sendSmsMessage(text: String, address: String, callback: (response: StatusResponse) -> Unit): Job

    /**
     * Both hangup overloads, like deleteAllCalls, hand the callback a bare Status, not the
     * StatusResponse that many other callback methods receive.
     */
    fun hangup(callSid: String, text: String?, language: String, male: Boolean, voicemail: Boolean, callback: (status: Status) -> Unit): Job

    fun hangup(callSid: String, url: String, voicemail: Boolean, callback: (status: Status) -> Unit): Job

    fun deleteCall(callId: String, callback: (response: StatusResponse) -> Unit): Job

    fun deleteVoicemail(voicemail: VoicemailItem, callback: (response: StatusResponse) -> Unit): Job

    fun ackVoicemail(voicemailId: String, callback: (response: StatusResponse) -> Unit): Job

    fun readAllVoicemails(callback: (response: StatusResponse) -> Unit): Job

    fun deleteAllCalls(callback: (Status) -> Unit): Job

    /**
     * Same time-plus-limit pair as EndpointControl.loadVoicemailsSince, named today and amount
     * here.
     */
    fun loadVoicemailsSince(today: Long, amount: Int, callback: (response: VoicemailResponse) -> Unit): Job

    fun conference(callSid: String, conferenceId: String, text: String?, musicOnly: Boolean, music: Boolean): Single<Status>

    fun setCallAction(activationId: String, operation: String, message: String?, language: String?, audio: String?, male: Boolean?, stream: Boolean, autoPilot: Boolean, record: Boolean, callback: (response: StatusResponse) -> Unit): Job

    fun setCallAction(id: String, action: String, code: String?, stream: Boolean, callback: (response: StatusResponse) -> Unit): Job

    fun conferenceCustom(callSid: String, conferenceId: String, text: String?, url: String?, language: String?, music: Boolean): Single<CustomConferenceResponse>

    /**
     * Periods offered for stats. Each constant's declaration position also serves as the Int key
     * that from reads.
     */
    enum class StatsRange {
        LAST_WEEK, LAST_MONTH, ALL_TIME;

        // Recomputed from the clock on every read. LAST_WEEK gives now minus 604,800,000 ms,
        // LAST_MONTH gives now minus 2,592,000,000 ms, and ALL_TIME returns 0 directly, skipping
        // the subtraction.
        val time: Long
            get() {
                val time = System.currentTimeMillis()
                // The when yields milliseconds, not a count of days, which is why the result is
                // subtracted straight from the current time.
                val days: Long = when (this) {
                    LAST_WEEK -> TimeUnit.DAYS.toMillis(7)
                    LAST_MONTH -> TimeUnit.DAYS.toMillis(30)
                    ALL_TIME -> return 0
                }
                return time - days
            }

        companion object {
            /**
             * Matches by ordinal, so 0 is LAST_WEEK, 1 is LAST_MONTH and 2 is ALL_TIME. Any other
             * value, such as 5 or -1, falls back to ALL_TIME, and reordering the constants changes
             * the mapping.
             */
            fun from(order: Int): StatsRange {
                for (range in values()) {
                    if (range.ordinal == order) {
                        return range
                    }
                }
                return ALL_TIME
            }
        }
    }
}
