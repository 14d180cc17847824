/*
 * Declares the server operations the app can call, one method per request. Each takes plain
 * strings, numbers or app data items and returns a typed response object directly, with no
 * callback, coroutine or stream in any signature, so the caller waits for the result. getImageData
 * is the one departure: it returns raw bytes or null and declares an IOException.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.server.endpoint.data.AccountResponse
import com.belronia.android.server.endpoint.data.BlockedNumbersResponse
import com.belronia.android.server.endpoint.data.CallLogResponse
import com.belronia.android.server.endpoint.data.CustomConferenceResponse
import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.StatsGeneralResponse
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StringResponse
import com.belronia.android.server.endpoint.data.StripePlansResponse
import com.belronia.android.server.endpoint.data.TokenResponse
import com.belronia.android.server.endpoint.data.TwilioLookupResponse
import com.belronia.android.server.endpoint.data.UpdateGreetingResponse
import com.belronia.android.server.endpoint.data.VerifiedNumbersResponse
import com.belronia.android.server.endpoint.data.VoicemailResponse

import java.io.IOException

interface EndpointControl {

    /**
     * Takes an access token string, the same input createAccount takes, and answers with a
     * LoginResponse rather than a plain status.
     */
    fun login(accessToken: String): LoginResponse

    fun logout(): StatusResponse

    fun getGreeting(number: String?): GreetingResponse

    @Throws(IOException::class)
    fun getImageData(imageId: String): ByteArray?

    fun startTwilioVideoCall(callSid: String?, number: String, room: String): StatusResponse

    /**
     * The ringing, answer, reject and hangup video-call methods share the number and room
     * arguments; only the start method above also takes a nullable callSid.
     */
    fun ringingTwilioVideoCall(number: String, room: String): StatusResponse

    fun answerTwilioVideoCall(number: String, room: String): StatusResponse

    fun rejectTwilioVideoCall(number: String, room: String): StatusResponse

    fun hangupTwilioVideoCall(number: String, room: String): StatusResponse

    /**
     * The null default lets callers omit identity, and overriding implementations inherit this
     * default and may not declare their own.
     */
    fun getTwilioToken(identity: String? = null): TokenResponse

    fun deleteAccount(): StatusResponse

    fun setDefaultNumber(number: String): StatusResponse

    fun updateGreetingUrl(greetingUrl: String, number: String?): UpdateGreetingResponse

    fun getStripePlans(): StripePlansResponse

    fun getStripeSession(plan: String): StringResponse

    fun blockNumber(number: String): StatusResponse

    fun unblockNumber(number: String): StatusResponse

    fun loadBlockedNumbers(): BlockedNumbersResponse

    /**
     * Takes the span as a count of days in a Long, while ServiceUseCase.queryStats takes a
     * StatsRange instead.
     */
    fun queryStats(days: Long): StatsGeneralResponse

    fun testCall(number: String): StatusResponse

    fun sendSmsMessage(text: String, address: String): StatusResponse

    fun ackVoicemail(voicemailId: String): StatusResponse

    fun updateGreetingText(text: String, number: String?, language: String?): UpdateGreetingResponse

    fun getVerifiedNumbers(): VerifiedNumbersResponse

    /**
     * The Since and Before variants take one time plus a result limit, while loadVoicemailsBetween
     * takes two bounds and no limit; getCallsBefore and getCallsBetween follow the same split.
     */
    fun loadVoicemailsSince(endTime: Long, limit: Int): VoicemailResponse

    fun loadVoicemailsBefore(endTime: Long, limit: Int): VoicemailResponse

    fun loadVoicemailsBetween(startTime: Long, endTime: Long): VoicemailResponse

    fun verifyNumberSMS(number: String, requestId: String): StatusResponse

    fun verifySMSCode(code: String, requestId: String): StatusResponse

    fun createAccount(accessToken: String): AccountResponse

    fun twilioLookupNumber(number: String): TwilioLookupResponse

    /**
     * Takes the whole VoicemailItem, whereas ackVoicemail takes only an id string.
     */
    fun deleteVoicemail(voicemail: VoicemailItem): StatusResponse

    fun getCallsBefore(endTime: Long, limit: Int): CallLogResponse

    fun updateGCMRegistration(registrationId: String): StatusResponse

    fun screenCall(callSid: String, conferenceName: String, text: String, language: String?): StatusResponse

    fun getCallsBetween(startTime: Long, endTime: Long): CallLogResponse

    /**
     * Here text, url and language are nullable strings, while conference takes a single nullable
     * text; keep implementations consistent with each signature.
     */
    fun conferenceCustom(callSid: String, conferenceId: String, text: String?, url: String?, language: String?, music: Boolean): CustomConferenceResponse

    /**
     * The text is nullable and the two flags are separate parameters, so musicOnly and music can
     * be set independently.
     */
    fun conference(callSid: String, conferenceId: String, text: String?, musicOnly: Boolean, music: Boolean): StatusResponse

    /**
     * This short overload takes a nullable code and one flag; the longer one below adds the other
     * options.
     */
    fun setCallAction(id: String, action: String, code: String?, stream: Boolean): StatusResponse

    /**
     * Unlike both hangup overloads, male here is a nullable Boolean, so implementations must allow
     * for it being absent.
     */
    fun setCallAction(callSid: String, action: String, text: String?, language: String?, mediaUrl: String?, male: Boolean?, stream: Boolean, autoPilot: Boolean, record: Boolean): StatusResponse

    /**
     * The two hangup overloads differ only in parameters: text, language and flags here, an
     * audio url plus one flag below.
     */
    fun hangup(callSid: String, text: String?, language: String, male: Boolean, voicemail: Boolean): StatusResponse

    fun hangup(callSid: String, url: String, voicemail: Boolean): StatusResponse

    fun deleteCall(callId: String): StatusResponse

    fun deleteAllCalls(): StatusResponse

    /**
     * Takes a full CallLogItem, while deleteCall takes only an id string and deleteAllCalls and
     * readAllVoicemails take nothing.
     */
    fun addCall(call: CallLogItem): StatusResponse

    fun readAllVoicemails(): StatusResponse

}
