/*
 * Turns each EndpointControl call into one request on BelroNiaClient and converts the JSON reply
 * into a typed response that carries a Status. Most public methods pass the returned JSONObject to
 * a converter. The converter first runs convertStatusResponse, which maps "status", "error_code"
 * and "error" to a Status. Only when that Status is OK does it read payload fields. Work runs on
 * the caller's thread, because each method takes the client's return value directly. Login has
 * side effects: it stores the session JSON and token in preferences and sets
 * BelroNiaClient.CURRENT_SESSION. Deleting or reading voicemails also drops the cached voicemail
 * retrieve response.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.NumberItem
import com.belronia.android.data.StatsGeneral
import com.belronia.android.data.VoicemailItem
import com.belronia.android.server.endpoint.data.AccountResponse
import com.belronia.android.server.endpoint.data.BlockedNumbersResponse
import com.belronia.android.server.endpoint.data.CallLogResponse
import com.belronia.android.server.endpoint.data.CustomConferenceResponse
import com.belronia.android.server.endpoint.data.Gender
import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.JSONResponse
import com.belronia.android.server.endpoint.data.LoginResponse
import com.belronia.android.server.endpoint.data.StatsGeneralResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.StringResponse
import com.belronia.android.server.endpoint.data.StripePlan
import com.belronia.android.server.endpoint.data.StripePlansResponse
import com.belronia.android.server.endpoint.data.TokenResponse
import com.belronia.android.server.endpoint.data.TwilioLookupResponse
import com.belronia.android.server.endpoint.data.TwilioToken
import com.belronia.android.server.endpoint.data.UpdateGreetingResponse
import com.belronia.android.server.endpoint.data.User
import com.belronia.android.server.endpoint.data.UserLoginType
import com.belronia.android.server.endpoint.data.VerifiedNumbersResponse
import com.belronia.android.server.endpoint.data.VoicemailResponse
import com.belronia.android.utils.JSONUtils
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import java.io.IOException
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no response state of its own. preferenceUseCase is used only by convertLoginResponse,
 * which writes the session details and account token, so every other method only reads from the
 * client and converts.
 */
class EndpointControlImpl(private val preferenceUseCase: PreferenceUseCase) : EndpointControl {

    /**
     * The client is fetched on first use and kept for later calls. deleteVoicemail,
     * readAllVoicemails and testCall call BelroNiaClient.getInstance() directly instead of going
     * through this field.
     */
    private val client: BelroNiaClient by lazy { BelroNiaClient.getInstance() }

    /**
     * A null reply gives UNKNOWN_ERROR. A reply with a "numbers" array gives OK whatever its
     * "status" field says, so the status is only consulted when the array is absent.
     */
    private fun convertBlockedNumbers(json: JSONObject?): BlockedNumbersResponse {
        if (json == null) {
            return BlockedNumbersResponse(Status.UNKNOWN_ERROR)
        }
        // A reply without "numbers" returns the status it carries instead of a list.
        val numbersArray = json.optJSONArray("numbers")
            ?: return BlockedNumbersResponse(convertStatusResponse(json).status)
        // JSONUtils builds the string list, which is then copied into a mutable list for the
        // response. An empty array yields OK with an empty list.
        val numbers = JSONUtils.getStringList(numbersArray)
        val returnNumbers = numbers.toMutableList()
        return BlockedNumbersResponse(Status.OK, returnNumbers)
    }

    /**
     * Used for client calls that report only success or failure. A false result carries no error
     * detail, just UNKNOWN_ERROR.
     */
    private fun convertBooleanResponse(success: Boolean): StatusResponse {
        return if (success) {
            StatusResponse(Status.OK)
        } else {
            StatusResponse(Status.UNKNOWN_ERROR)
        }
    }

    /**
     * The status check comes first, so an error reply never reaches the "calls" lookup. A null
     * reply becomes UNKNOWN_ERROR through convertStatusResponse.
     */
    private fun convertCallLogResponse(json: JSONObject?): CallLogResponse {
        val list = mutableListOf<CallLogItem>()
        val status = convertStatusResponse(json)
        if (status.status != Status.OK) {
            return CallLogResponse(status.status)
        }
        if (json != null) {
            // getJSONArray throws JSONException when an OK reply has no "calls" array, and
            // getCallLog can also throw. Either exception propagates to the caller instead of
            // becoming a Status.
            val calls = json.getJSONArray("calls")
            // An empty "calls" array still returns OK with an empty list.
            if (calls.length() > 0) {
                val n = calls.length()
                for (i in 0 until n) {
                    val call = calls.getJSONObject(i)
                    list.add(getCallLog(call))
                }
            }
            return CallLogResponse(Status.OK, list)
        }
        return CallLogResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * Account fields are read only when the status is OK. A non-OK reply returns just its Status,
     * with every field left at the constructor default.
     */
    private fun convertCreateAccountResponse(json: JSONObject?): AccountResponse {
        if (json != null) {
            val statusResponse = convertStatusResponse(json)
            if (statusResponse.status == Status.OK) {
                // optString without a fallback gives an empty string for a missing key. So these
                // four fields are never null, while "number" below uses a null fallback and is
                // null when absent.
                val master_channel = json.optString("master_channel")
                val client_channel = json.optString("client_channel")
                val twilio = json.optString("twilio")
                val account_id = json.optString("account_id")
                val number = json.optString("number", null)
                return AccountResponse(statusResponse.status, master_channel, client_channel, twilio, account_id, number)
            }
            return AccountResponse(statusResponse.status)
        }
        return AccountResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * No status gate: the "number" value is read even for error replies. With a null reply,
     * customSid is null and the status is UNKNOWN_ERROR.
     */
    private fun convertCustomResponse(json: JSONObject?): CustomConferenceResponse {
        val statusResponse = convertStatusResponse(json)
        var customSid = json?.optString("number")
        return CustomConferenceResponse(statusResponse.status, customSid)
    }

    /**
     * A null reply or a non-OK status returns early. An OK reply without a "greeting" object still
     * returns OK, just with no text, url or language. Missing keys inside the object become empty
     * strings.
     */
    private fun convertGreetingResponse(json: JSONObject?): GreetingResponse {
        if (json == null) {
            return GreetingResponse(Status.UNKNOWN_ERROR)
        }
        val statusResponse = convertStatusResponse(json)
        if (statusResponse.status != Status.OK) {
            return GreetingResponse(statusResponse.status)
        }

        val greetingJson = json.optJSONObject("greeting")
        return if (greetingJson != null) {
            val text = greetingJson.optString("text")
            val url = greetingJson.optString("url")
            val language = greetingJson.optString("language")
            GreetingResponse(statusResponse.status, text, url, language)
        } else {
            GreetingResponse(statusResponse.status)
        }
    }

    /**
     * Precedence of outcomes: a non-null JSON reply decides the result through its status and
     * session. Only when there is no JSON at all does the transport error string from
     * JSONResponse, or UNKNOWN_ERROR, apply.
     */
    private fun convertLoginResponse(response: JSONResponse): LoginResponse {
        val json = response.response
        if (json != null) {
            val statusResponse = convertStatusResponse(json)
            if (statusResponse.status != Status.OK) {
                return LoginResponse(statusResponse.status)
            }

            // token is null when the reply has no "token" key, and that null is what gets stored
            // under account_token below.
            val token = json.optString("token", null)
            // A missing or non-numeric "expires" reads as 0.
            val expiresIn = json.optLong("expires")
            val session = json.optJSONObject("session")
            if (session != null) {
                // The session (and token) is persisted and made current before the account_id check
                // below, so a reply without account_id still leaves this session stored.
                preferenceUseCase.setSharedPreference("application_session_details", session.toString())
                BelroNiaClient.CURRENT_SESSION = session
                // The new token too, so the request that processAction repeats after a re-login
                // carries it.
                preferenceUseCase.setSharedPreference("account_token", token)

                // With a null fallback, a session without "account_id" returns ACCOUNT_NOT_FOUND.
                // That happens after the session and token have already been saved.
                var accountId: String? = session.optString("account_id", null) ?: return LoginResponse(Status.ACCOUNT_NOT_FOUND)
                var number = session.optString("number", null)
                // A missing "verified_numbers" array gives an empty list. A non-object entry makes
                // getJSONObject in convertNumbers throw.
                val verifiedNumbers = convertNumbers(session.optJSONArray("verified_numbers"))
                var greetingCode: String? = session.optString("greeting")
                var name: String? = null

                var gender: Gender? = null
                var holdMusic: String? = null
                val settings = session.optJSONObject("settings")
                val rawDisplayName = session.optString("name")

                // The display name and gender come from "settings" when that object exists.
                // Otherwise they come from the session itself.
                if (settings != null) {
                    // name, gender and hold music come from the settings object
                    name = settings.optString("name", null)
                    gender = Gender.from(settings.optString("gender", null))
                    holdMusic = settings.optString("hold_music", null)
                } else {
                    // no settings: first word of the full name, gender from the session
                    name = rawDisplayName.split(" ")[0]
                    gender = Gender.from(session.optString("gender", null))
                }

                // Like "expires", a missing "start" reads as 0.
                val loginTimeStamp = session.optLong("start")

                // A missing or empty "users", or a first entry that is not an object, gives an
                // empty email.
                val firstUser = session.optJSONArray("users")?.optJSONObject(0)
                val email = firstUser?.optString("email") ?: ""

                // A missing "age" reads as 0. The long is narrowed to Int, so values outside Int
                // range wrap.
                var age = session.optLong("age").toInt()
                val picture = session.optString("picture")

                // Missing flags default to false, so an absent "call_forwarding", "voicemail" or
                // "pin" reads as disabled.
                var forwarding = session.optBoolean("call_forwarding", false)
                var voicemail = session.optBoolean("voicemail", false)
                var pin = session.optBoolean("pin", false)

                // When the first lookup resolved to UNSET, the session's "gender" is read again.
                // This time the fallback is "M", so a session with no "gender" key is passed to
                // Gender.from as "M".
                if (gender == Gender.UNSET) {
                    gender = Gender.from(session.optString("gender", "M"))
                }
                // True only when "subscription" is a JSON object. A missing key, null or a
                // non-object value all give false.
                var hasSubscription = session.optJSONObject("subscription") != null
                val user = User(name,
                        rawDisplayName,
                        email,
                        age,
                        gender,
                        picture,
                        forwarding,
                        voicemail,
                        pin)
                return LoginResponse(Status.OK,
                        token,
                        accountId,
                        number,
                        verifiedNumbers,
                        greetingCode,
                        user,
                        holdMusic,
                        expiresIn,
                        loginTimeStamp,
                        hasSubscription,
                        "0.952")
            }
            // Reached when the status is OK but there is no "session" object. Nothing is persisted
            // in that case.
            return LoginResponse(Status.ERROR("did not receive expected session ID"))
        }
        return if (response.error != null) {
            LoginResponse(Status.ERROR(response.error))
        } else {
            LoginResponse(Status.UNKNOWN_ERROR)
        }
    }

    /**
     * Missing keys fall back as follows: numbers read 0, strings read empty, and flags read false.
     * The exception is "caller_id", which defaults to true, so a number counts as caller ID unless
     * the server says otherwise.
     */
    private fun convertNumber(json: JSONObject): NumberItem {
        val item = NumberItem()
        item.created = json.optLong("date")
        item.title = json.optString("title")
        item.language = json.optString("language")
        item.number = json.optString("number")
        item.numberId = json.optString("id")
        item.greeting = json.optString("greeting")
        item.isDefaultNumber = json.optBoolean("default")
        item.isCallerId = json.optBoolean("caller_id", true)
        item.isVoip = json.optBoolean("voip", false)
        item.isRenew = json.optBoolean("auto_update", false)
        item.creditUpdate = json.optLong("credit_update", 0)
        return item
    }

    /**
     * A null array gives an empty list. Entries keep the server order, unlike
     * convertVerifiedNumberResponse, which sorts its list.
     */
    private fun convertNumbers(array: JSONArray?): List<NumberItem> {
        val items = mutableListOf<NumberItem>()
        if (array != null) {
            val n = array.length()
            for (i in 0 until n) {
                val item = array.getJSONObject(i)
                items.add(convertNumber(item))
            }
        }
        return items
    }

    /**
     * An OK reply without a "stats" object is reported as UNKNOWN_ERROR, not as OK with zeros.
     * Inside the object, each missing count reads as 0.
     */
    private fun convertStatsGeneralResponse(json: JSONObject?): StatsGeneralResponse {
        if (json == null) {
            return StatsGeneralResponse(Status.UNKNOWN_ERROR)
        }
        val response = convertStatusResponse(json)
        if (response.status != Status.OK) {
            return StatsGeneralResponse(response.status)
        }
        val stats = json.optJSONObject("stats")
        return if (stats != null) {
            val calls = stats.optInt("calls")
            val screen = stats.optInt("screen")
            val hold = stats.optInt("hold")
            val hangup = stats.optInt("hangup")
            val blocked = stats.optInt("blocked")
            val spam = stats.optInt("spam")
            val greeting = stats.optInt("greeting")
            val voicemails = stats.optInt("voicemails")
            StatsGeneralResponse(response.status, StatsGeneral(calls, screen, hold, hangup, blocked, spam, greeting, voicemails))
        } else {
            StatsGeneralResponse(Status.UNKNOWN_ERROR)
        }
    }

    /**
     * Shared by nearly every converter. A null reply maps to UNKNOWN_ERROR. Otherwise the four
     * fields are handed to the string overload below, which decides the Status.
     */
    private fun convertStatusResponse(json: JSONObject?): StatusResponse {
        if (json == null) {
            return StatusResponse(Status.UNKNOWN_ERROR)
        }
        val status = json.optString("status", null)
        val errorCode = json.optString("error_code", null)
        // When "timeout" is missing or not numeric, FALLBACK_TIMEOUT (3,600,000 ms) is used. That
        // value only matters if the reply turns out to be a rate limit.
        val timeout: Long = json.optLong("timeout", FALLBACK_TIMEOUT)
        val error = json.optString("error", null)
        return StatusResponse(convertStatusResponse(status, errorCode, error, timeout))
    }

    /**
     * There is no status check: any non-null reply is treated as OK. getJSONArray throws when
     * "plans" is missing, and the cast below throws ClassCastException when an entry is not an
     * object.
     */
    private fun convertStripResponse(json: JSONObject?): StripePlansResponse {
        if (json != null) {
            val plans = mutableListOf<StripePlan>()
            val json_plans = json.getJSONArray("plans")
            var item: JSONObject
            var description: Any?
            var id: Any
            var amount: Long
            var currency: String
            var trialPeriodDays: String
            val n = json_plans.length()
            for (i in 0 until n) {
                item = json_plans.get(i) as JSONObject
                // description and id are kept as raw JSON values of any type. A missing key gives
                // null for these, 0 for amount and an empty string for currency and trial days.
                description = item.opt("description")
                id = item.opt("id")
                amount = item.optLong("amount")
                currency = item.optString("currency")
                trialPeriodDays = item.optString("trial_period_days")
                plans.add(StripePlan(description, id, amount, currency, trialPeriodDays))
            }
            return StripePlansResponse(Status.OK, plans)
        }
        return StripePlansResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * Any non-null reply is OK. A missing "session" key gives an empty string, not an error.
     */
    private fun convertStripSessionResponse(json: JSONObject?): StringResponse {
        if (json != null) {
            return StringResponse(Status.OK, json.optString("session"))
        }
        return StringResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * A non-null reply always gives OK without checking any status field. The token string is null
     * when absent, and "expires" reads 0 when absent.
     */
    private fun convertTokenResponse(response: JSONResponse): TokenResponse {
        val json = response.response
        if (json != null) {
            val token = TwilioToken(json.optString("token", null), json.optLong("expires"))
            return TokenResponse(Status.OK, token)
        }
        return if (response.error != null) {
            TokenResponse(Status.ERROR(response.error))
        } else {
            TokenResponse(Status.UNKNOWN_ERROR)
        }
    }

    /**
     * Status is checked before the payload. An OK reply without a "lookup" object still returns
     * OK, with no score set. A missing "nomorobo_spam" inside the object reads as 0.
     */
    private fun convertTwilioLookupResponse(json: JSONObject?): TwilioLookupResponse {
        val statusResponse = convertStatusResponse(json)
        if (statusResponse.status != Status.OK) {
            return TwilioLookupResponse(statusResponse.status)
        }

        if (json != null) {
            val lookup = json.optJSONObject("lookup")
            return if (lookup != null) {
                val nomorobo = lookup.optInt("nomorobo_spam", 0)
                TwilioLookupResponse(Status.OK, nomorobo)
            } else {
                TwilioLookupResponse(Status.OK)
            }
        }
        return TwilioLookupResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * On OK, "greeting" is passed through as-is. It is null when the reply lacks that key.
     */
    private fun convertUpdateGreetingResponse(json: JSONObject?): UpdateGreetingResponse {
        if (json == null) {
            return UpdateGreetingResponse(Status.UNKNOWN_ERROR)
        }

        val statusResponse = convertStatusResponse(json)
        if (statusResponse.status != Status.OK) {
            return UpdateGreetingResponse(statusResponse.status)
        }
        return UpdateGreetingResponse(statusResponse.status, json.optString("greeting", null))
    }

    /**
     * Unlike convertNumbers, this reads entries with optJSONObject, so a non-object entry reaches
     * JSONUtils.toNumber as null instead of throwing. An OK reply without a "numbers" array gives
     * UNKNOWN_ERROR.
     */
    private fun convertVerifiedNumberResponse(json: JSONObject?): VerifiedNumbersResponse {
        val statusResponse = convertStatusResponse(json)
        if (statusResponse.status != Status.OK) {
            return VerifiedNumbersResponse(statusResponse.status)
        }

        if (json != null) {
            val numbers = json.optJSONArray("numbers")
            return if (numbers != null) {
                val list = mutableListOf<NumberItem>()
                val n = numbers.length()
                for (i in 0 until n) {
                    val obj = numbers.optJSONObject(i)
                    val number = JSONUtils.toNumber(obj)
                    // Entries for which JSONUtils.toNumber returns null are left out of the list.
                    if (number != null) {
                        list.add(number)
                    }
                }
                // Collections.sort is stable. VoIP numbers move to the front, and within each
                // group the server order is kept.
                Collections.sort(list, NumberItemComparator())
                VerifiedNumbersResponse(Status.OK, list)
            } else {
                VerifiedNumbersResponse(Status.UNKNOWN_ERROR)
            }
        }
        return VerifiedNumbersResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * Status is checked first. An OK reply with a missing or empty "voicemails" array gives OK
     * with an empty list.
     */
    private fun convertVoicemailResponse(json: JSONObject?): VoicemailResponse {
        val list = mutableListOf<VoicemailItem>()
        val statusResponse = convertStatusResponse(json)
        if (statusResponse.status != Status.OK) {
            return VoicemailResponse(statusResponse.status)
        }

        if (json != null) {
            val voicemails = json.optJSONArray("voicemails")
            if (voicemails != null && voicemails.length() > 0) {
                val n = voicemails.length()
                for (i in 0 until n) {
                    val voicemail = JSONUtils.toVoicemail(voicemails.optJSONObject(i))
                    // Duplicates are dropped using VoicemailItem equality, and the first
                    // occurrence wins. contains is a linear scan, so n voicemails cost up to about
                    // n²/2 comparisons.
                    if (!list.contains(voicemail)) {
                        list.add(voicemail)
                    }
                }
            }
            return VoicemailResponse(Status.OK, list)
        }
        return VoicemailResponse(Status.UNKNOWN_ERROR)
    }

    /**
     * Delegates to JSONUtils, and any JSONException it raises reaches convertCallLogResponse's
     * caller.
     */
    @Throws(JSONException::class)
    private fun getCallLog(json: JSONObject): CallLogItem {
        return JSONUtils.toCallLogitem(json)
    }

    override fun ackVoicemail(voicemailId: String): StatusResponse {
        val json = client.ackVoicemail(voicemailId)
        return convertStatusResponse(json)
    }

    override fun addCall(callLogItem: CallLogItem): StatusResponse {
        // The call type string is lowercased before sending, so the server receives, for example,
        // "incoming" rather than "INCOMING".
        val json = client.addCall(
            callLogItem.address,
            callLogItem.getCallTypeAsString().lowercase(),
            callLogItem.duration,
            callLogItem.name,
            callLogItem.date,
            callLogItem.isVideo)
        return convertStatusResponse(json)
    }

    override fun answerTwilioVideoCall(number: String, room: String): StatusResponse {
        val json = client.answerVideoCall(number, room)
        return convertStatusResponse(json)
    }

    override fun blockNumber(number: String): StatusResponse {
        val json = client.addBlockedNumber(number)
        return convertStatusResponse(json)
    }

    override fun conference(callSid: String, conferenceId: String, text: String?, musicOnly: Boolean, music: Boolean): StatusResponse {
        val json = client.sendToConference(callSid, conferenceId, musicOnly, text, music)
        return convertStatusResponse(json)
    }

    override fun conferenceCustom(callSid: String, conferenceId: String, text: String?, url: String?, language: String?, music: Boolean): CustomConferenceResponse {
        val json = client.sendToConferenceCustom(callSid, conferenceId, text, url, music, language)
        return convertCustomResponse(json)
    }

    override fun createAccount(accessToken: String): AccountResponse {
        val json = client.createAccount(accessToken, UserLoginType.FIREBASE)
        return convertCreateAccountResponse(json)
    }

    /**
     * Returns only the mapped server status. No local preferences or session are cleared here.
     */
    override fun deleteAccount(): StatusResponse {
        val json = client.deleteAccount()
        return convertStatusResponse(json)
    }

    override fun deleteAllCalls(): StatusResponse {
        // This client call returns a Boolean rather than JSON, so the result goes through
        // convertBooleanResponse.
        val success = client.deleteAllCalls()
        return convertBooleanResponse(success)
    }

    override fun deleteCall(callId: String): StatusResponse {
        val json = client.deleteCall(callId)
        return convertStatusResponse(json)
    }

    /**
     * Local cleanup runs only after the server confirms. On any non-OK status the cache and the
     * local database keep the voicemail.
     */
    override fun deleteVoicemail(voicemailToDelete: VoicemailItem): StatusResponse {
        val json = client.deleteVoicemail(voicemailToDelete)
        val response = convertStatusResponse(json)
        if (response.isOk()) {
            // remove cache
            BelroNiaClient.getInstance().invalidateCache("${BelroNiaClient.SERVER}/api/voicemail/retrieve")
            // delete from sql
            val context = BelroNiaClient.getContext()!!
            val sqlLiteOpenHelper = BelroNiaApplication.getInstance(context).sqlLiteOpenHelper
            sqlLiteOpenHelper.deleteVoicemail(voicemailToDelete)
        }
        return response
    }

    override fun getCallsBefore(time: Long, limit: Int): CallLogResponse {
        val json = client.getCallsBefore(time, limit)
        return convertCallLogResponse(json)
    }

    override fun getCallsBetween(start: Long, end: Long): CallLogResponse {
        val json = client.getCallsBetween(start, end)
        return convertCallLogResponse(json)
    }

    override fun getGreeting(number: String?): GreetingResponse {
        val json = client.getGreeting(number)
        return convertGreetingResponse(json)
    }

    /**
     * A malformed url makes the URL constructor throw MalformedURLException, which is an
     * IOException and matches the declared throw.
     */
    @Throws(IOException::class)
    override fun getImageData(url: String): ByteArray {
        return client.getUrl(URL(url))
    }

    override fun getStripePlans(): StripePlansResponse {
        val json = client.loadStripePlans()
        return convertStripResponse(json)
    }

    override fun getStripeSession(plan: String): StringResponse {
        val json = client.getStripeSession(plan)
        return convertStripSessionResponse(json)
    }

    override fun getTwilioToken(room: String?): TokenResponse {
        // The token lifetime is sent as TWILIO_TOKEN_EXPIRATION, which is 43,200 seconds (12
        // hours). room may be null.
        val response = client.retrieveTwilioToken(TWILIO_TOKEN_EXPIRATION, room)
        return convertTokenResponse(response)
    }

    override fun getVerifiedNumbers(): VerifiedNumbersResponse {
        val json = client.getVerifiedNumbers()
        return convertVerifiedNumberResponse(json)
    }

    override fun hangup(
        callSid: String,
        text: String?,
        language: String,
        male: Boolean,
        voicemail: Boolean
    ): StatusResponse {
        val json = client.hangupCall(callSid, text, language, male, voicemail)
        return convertStatusResponse(json)
    }

    override fun hangupTwilioVideoCall(number: String, room: String): StatusResponse {
        val json = client.hangupVideoCall(number, room)
        return convertStatusResponse(json)
    }

    override fun loadBlockedNumbers(): BlockedNumbersResponse {
        val json = client.getBlockedNumbers()
        return convertBlockedNumbers(json)
    }

    /**
     * The Before, Between and Since variants differ only in the client query. All three share the
     * same conversion and duplicate filtering.
     */
    override fun loadVoicemailsBefore(time: Long, limit: Int): VoicemailResponse {
        val json = client.loadVoicemailsBefore(time, limit)
        return convertVoicemailResponse(json)
    }

    override fun loadVoicemailsBetween(start: Long, end: Long): VoicemailResponse {
        val json = client.loadVoicemailsBetween(start, end)
        return convertVoicemailResponse(json)
    }

    override fun loadVoicemailsSince(time: Long, limit: Int): VoicemailResponse {
        val json = client.loadVoicemailsSince(time, limit)
        return convertVoicemailResponse(json)
    }

    /**
     * The reply goes through convertLoginResponse, so a successful login also stores the session
     * and token in preferences.
     */
    override fun login(accessToken: String): LoginResponse {
        val response = client.login(accessToken, UserLoginType.FIREBASE)
        return convertLoginResponse(response)
    }

    override fun logout(): StatusResponse {
        // With no stored account token, OK is returned without contacting the server. Logging out
        // twice therefore succeeds both times.
        val accountToken = Utils.getAccountToken(BelroNiaClient.getContext())
        if (accountToken == null) {
            // already logged out
            return StatusResponse(Status.OK)
        }
        val json = client.logout()
        return convertStatusResponse(json)
    }

    override fun queryStats(since: Long): StatsGeneralResponse {
        val json = client.getStats(since)
        return convertStatsGeneralResponse(json)
    }

    override fun readAllVoicemails(): StatusResponse {
        val json = client.readAllVoicemails()
        val response = convertStatusResponse(json)
        // The cached retrieve response is dropped so the next load reflects read state. This uses
        // the URL built from SERVER plus /api/voicemail/retrieve.
        if (response.isOk()) {
            // remove cache
            BelroNiaClient.getInstance().invalidateCache("${BelroNiaClient.SERVER}/api/voicemail/retrieve")
        }
        // The status is returned unchanged, whether or not the cache was invalidated.
        return response
    }

    override fun rejectTwilioVideoCall(number: String, room: String): StatusResponse {
        val json = client.rejectVideoCall(number, room)
        return convertStatusResponse(json)
    }

    override fun ringingTwilioVideoCall(number: String, room: String): StatusResponse {
        val json = client.ringingVideoCall(number, room)
        return convertStatusResponse(json)
    }

    override fun screenCall(
        callSid: String,
        conferenceName: String,
        text: String,
        language: String?
    ): StatusResponse {
        val json = client.screenCall(callSid, conferenceName, text, language)
        return convertStatusResponse(json)
    }

    /**
     * The command is built locally: "request_id" and "action" both carry "send_sms", and it is
     * sent on the "sms" channel through sendMessage. put on a fresh JSONObject with string values
     * does not throw in practice, though it declares JSONException.
     */
    override fun sendSmsMessage(text: String, address: String): StatusResponse {
        val json = JSONObject()
        json.put("request_id", "send_sms")
        json.put("action", "send_sms")
        json.put("text", text)
        json.put("address", address)
        val commandResponse = client.sendMessage("sms", json)
        return convertStatusResponse(commandResponse)
    }

    /**
     * This four-argument overload takes a code and a stream flag. The overload below adds text,
     * language, media, voice, auto-pilot and record options. Both map the reply through
     * convertStatusResponse.
     */
    override fun setCallAction(
        id: String,
        action: String,
        code: String?,
        stream: Boolean
    ): StatusResponse {
        val json = client.setCallAction(id, action, code, stream)
        return convertStatusResponse(json)
    }

    override fun setDefaultNumber(number: String): StatusResponse {
        val json = client.setDefaultNumber(number)
        return convertStatusResponse(json)
    }

    override fun startTwilioVideoCall(callSid: String?, number: String, room: String): StatusResponse {
        val json = client.startVideoCall(callSid, number, room)
        return convertStatusResponse(json)
    }

    override fun testCall(number: String): StatusResponse {
        // Uses BelroNiaClient.getInstance() directly, not the lazy client field, to send the
        // testVoicemail request.
        val response = BelroNiaClient.getInstance().testVoicemail(number)
        return convertStatusResponse(response)
    }

    override fun twilioLookupNumber(number: String): TwilioLookupResponse {
        val json = client.twilioLookupNumber(number)
        return convertTwilioLookupResponse(json)
    }

    override fun unblockNumber(number: String): StatusResponse {
        val json = client.deleteBlockedNumber(number)
        return convertStatusResponse(json)
    }

    override fun updateGCMRegistration(registrationId: String): StatusResponse {
        val json = client.updateGCMRegistration(registrationId)
        return convertStatusResponse(json)
    }

    /**
     * The greeting text and a greeting URL go through separate client calls but share
     * convertUpdateGreetingResponse. A null number is passed through to the client.
     */
    override fun updateGreetingText(text: String, number: String?, language: String?): UpdateGreetingResponse {
        val json = client.updateGreetingText(text, number, language)
        return convertUpdateGreetingResponse(json)
    }

    override fun updateGreetingUrl(greetingUrl: String, number: String?): UpdateGreetingResponse {
        val json = client.updateGreetingUrl(greetingUrl, number)
        return convertUpdateGreetingResponse(json)
    }

    override fun verifyNumberSMS(number: String, requestId: String): StatusResponse {
        val json = client.verifyNumberSMS(number, requestId)
        return convertStatusResponse(json)
    }

    override fun verifySMSCode(code: String, requestId: String): StatusResponse {
        val json = client.verifySMSCode(code, requestId)
        return convertStatusResponse(json)
    }

    /**
     * Overload of hangup that plays audio from url instead of spoken text, so it takes no language
     * or voice arguments.
     */
    override fun hangup(callSid: String, url: String, voicemail: Boolean): StatusResponse {
        val json = client.hangupCallByAudio(callSid, url, voicemail)
        return convertStatusResponse(json)
    }

    override fun setCallAction(
        callSid: String,
        action: String,
        text: String?,
        language: String?,
        mediaUrl: String?,
        male: Boolean?,
        stream: Boolean,
        autoPilot: Boolean,
        record: Boolean
    ): StatusResponse {
        val json = client.setCallAction(callSid, action, text, language, mediaUrl, male, stream, autoPilot, record)
        return convertStatusResponse(json)
    }

    /**
     * Precedence is fixed. First, a status of exactly "OK" or "ok" wins over any error code; other
     * spellings such as "Ok" fall through. Next come the known error codes, then a non-null
     * "error" string as GENERAL_ERROR, and finally UNKNOWN_ERROR. Example: status "fail",
     * error_code "rate_limit", no timeout, error "slow" gives RATE_LIMIT(3600000, "slow").
     */
    private fun convertStatusResponse(status: String?, errorCode: String?, error: String?, timeout: Long): Status {
        if (status == "OK" || status == "ok") {
            return Status.OK
        }
        when (errorCode) {
            "rate_limit" -> return Status.RATE_LIMIT(timeout, error)
            "invalid_number" -> return Status.INVALID_NUMBER
            "token_expired" -> return Status.TOKEN_EXPIRED
            "reset" -> return Status.RESET
            "permission_denied" -> return Status.PERMISSION_DENIED
            "invalid_credentials" -> return Status.INVALID_CREDENTIALS(error)
            "account_not_found" -> return Status.ACCOUNT_NOT_FOUND
            "invalid_version" -> return Status.INVALID_VERSION
            "not_found" -> return Status.NOT_FOUND
            "token_not_found" -> return Status.TOKEN_NOT_FOUND
        }
        return if (error != null) Status.GENERAL_ERROR(error) else Status.UNKNOWN_ERROR
    }

    // Sorts VoIP numbers first
    private class NumberItemComparator : Comparator<NumberItem> {
        /**
         * Boolean comparison orders false before true, so comparing n2 against n1 reverses it.
         * Example: n1 VoIP and n2 not gives false.compareTo(true), which is negative, so n1 sorts
         * first. Two numbers with equal flags compare as 0.
         */
        override fun compare(n1: NumberItem, n2: NumberItem): Int {
            return n2.isVoip.compareTo(n1.isVoip)
        }
    }

    companion object {
        /**
         * 3,600,000 ms, used as the rate-limit timeout when a reply carries no "timeout".
         */
        private val FALLBACK_TIMEOUT = TimeUnit.HOURS.toMillis(1)
        /**
         * 43,200 seconds. It fits easily in Int, so the toInt narrowing loses nothing.
         */
        private val TWILIO_TOKEN_EXPIRATION = TimeUnit.HOURS.toSeconds(12).toInt()
    }
}
