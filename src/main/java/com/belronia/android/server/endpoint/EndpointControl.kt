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

/**
 * Only getImageData declares a checked IOException, so Java callers must handle it there; every
 * other method reports its outcome through its response type.
 */
interface EndpointControl {

    fun login(accessToken: String): LoginResponse

    fun logout(): StatusResponse

    fun getGreeting(language: String?): GreetingResponse

    /**
     * The result is nullable, so a missing image is a possible outcome that does not throw.
     */
    @Throws(IOException::class)
    fun getImageData(imageId: String): ByteArray?

    fun startTwilioVideoCall(callSid: String?, number: String, room: String): StatusResponse

    fun ringingTwilioVideoCall(callId: String, number: String): StatusResponse

    fun answerTwilioVideoCall(callId: String, number: String): StatusResponse

    fun rejectTwilioVideoCall(callId: String, number: String): StatusResponse

    fun hangupTwilioVideoCall(callId: String, number: String): StatusResponse

    /**
     * The null default lets callers omit identity; overriding implementations inherit this default
     * and cannot declare their own.
     */
    fun getTwilioToken(identity: String? = null): TokenResponse

    fun deleteAccount(): StatusResponse

    fun setDefaultNumber(number: String): StatusResponse

    fun updateGreetingUrl(greetingId: String, url: String?): UpdateGreetingResponse

    fun getStripePlans(): StripePlansResponse

    fun getStripeSession(plan: String): StringResponse

    fun blockNumber(number: String): StatusResponse

    fun unblockNumber(number: String): StatusResponse

    fun loadBlockedNumbers(): BlockedNumbersResponse

    fun queryStats(days: Long): StatsGeneralResponse

    fun testCall(number: String): StatusResponse

    fun sendSmsMessage(number: String, message: String): StatusResponse

    fun ackVoicemail(voicemailId: String): StatusResponse

    fun updateGreetingText(greetingId: String, description: String?, text: String?): UpdateGreetingResponse

    fun getVerifiedNumbers(): VerifiedNumbersResponse

    /**
     * Since and before page by endTime with a result cap; the between variant takes a start-end
     * range with no limit.
     */
    fun loadVoicemailsSince(endTime: Long, limit: Int): VoicemailResponse

    fun loadVoicemailsBefore(endTime: Long, limit: Int): VoicemailResponse

    fun loadVoicemailsBetween(startTime: Long, endTime: Long): VoicemailResponse

    fun verifyNumberSMS(number: String, requestId: String): StatusResponse

    fun verifySMSCode(number: String, code: String): StatusResponse

    fun createAccount(accessToken: String): AccountResponse

    fun twilioLookupNumber(number: String): TwilioLookupResponse

    fun deleteVoicemail(voicemail: VoicemailItem): StatusResponse

    fun getCallsBefore(endTime: Long, limit: Int): CallLogResponse

    fun updateGCMRegistration(registrationId: String): StatusResponse

    fun screenCall(callSid: String, conferenceName: String, text: String, language: String?): StatusResponse

    fun getCallsBetween(startTime: Long, endTime: Long): CallLogResponse

    /**
     * Here number, name and message are nullable strings, while conference takes a single nullable
     * number; keep implementations consistent with each signature.
     */
    fun conferenceCustom(callSid: String, conferenceId: String, number: String?, name: String?, message: String?, muted: Boolean): CustomConferenceResponse

    fun conference(callSid: String, conferenceId: String, number: String?, muted: Boolean, hold: Boolean): StatusResponse

    /**
     * This short overload takes a nullable key and one flag; the longer one below adds the other
     * options.
     */
    fun setCallAction(id: String, action: String, key: String?, value: Boolean): StatusResponse

    fun setCallAction(call: String, action: String, number: String?, numbers: String?, groupName: String?, options: Boolean?, record: Boolean, mute: Boolean, createGroup: Boolean): StatusResponse

    /**
     * The two hangup overloads differ only in parameters: text, language and flags here, an
     * audio url plus one flag below.
     */
    fun hangup(callSid: String, number: String?, language: String, force: Boolean, ring: Boolean): StatusResponse

    fun hangup(call: String, number: String, hasAudioCall: Boolean): StatusResponse

    fun deleteCall(callId: String): StatusResponse

    fun deleteAllCalls(): StatusResponse

    fun addCall(call: CallLogItem): StatusResponse

    fun readAllVoicemails(): StatusResponse

}
