/*
 * Connects the app's feedback features to the Zendesk Support and Chat SDKs, gated by a
 * remote-config flag. initializeIfNeeded runs initialize until both core SDKs report ready. Each
 * run sets SDK logging, starts Zendesk, Support and Chat, stores phone and feature-setting values
 * as custom fields through setUserAttribute, and sets the user identity. feedback then opens a
 * request screen carrying those fields, tags, a subject and any captured log file. Most other
 * interface operations only log that they are unavailable or not enabled; the fields list and the
 * isInitialized flag are the shared state.
 */
package com.belronia.android.party.feedback

import android.app.Application
import android.content.Context
import com.belronia.android.R
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.android.ui.logs.service.LogCaptureUseCase
import com.belronia.android.ui.logs.service.LogServiceUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.zendesk.logger.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import zendesk.chat.Chat
import zendesk.chat.VisitorInfo
import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CustomField
import zendesk.support.Support
import zendesk.support.request.RequestActivity
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

class FeedbackUseCaseImpl(
    private val app: Application,
    private val preferenceUseCase: PreferenceUseCase,
    private val prefHelper: PrefHelper,
    private val userInfoUseCase: UserInfoUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val operatorUseCase: OperatorUseCase,
    private val logCaptureUseCase: LogCaptureUseCase,
    private val logServiceUseCase: LogServiceUseCase,
) : FeedbackUseCase {


    /**
     * Account IDs, taken from Firebase remote config, for which
     * Zendesk logging is enabled.
     */
    private val idsThatShouldEnableLogging get() = remoteUseCase.getString("zendesk_logging_ids")

    /**
     * Read again on every access, so hasLogging always reflects the current account.
     */
    private val accountId get() = Utils.getAccountId(app)
    /**
     * A null account id gives false through the == true comparison; otherwise it is true when the
     * remote string contains the id.
     */
    private val hasLogging get() = accountId?.let { idsThatShouldEnableLogging.contains(it) } == true

    /**
     * Evaluated on first use and then fixed for this object's lifetime, so later remote-config
     * changes are not seen by members that read enabled, unlike initialize, identifyUser and
     * showSurvey, which call isZendeskEnabled each time.
     */
    private val enabled by lazy { isZendeskEnabled() }

    private var isInitialized = false

    /**
     * Each setUserAttribute call replaces any entry with the same known field id. Entries for
     * unknown keys are always appended.
     */
    private val fields = mutableListOf<CustomField>()

    /**
     * Exposes the same mutable list under a read-only type, so later setUserAttribute calls show
     * through any reference already handed out.
     */
    val customFields: List<CustomField>
        get() = fields

    /**
     * Returns false only when the remote flag is off; it returns true even when the SDKs did not
     * report initialized.
     */
    private fun initialize(): Boolean {
        if (!isZendeskEnabled()) {
            Timber.i("ZENDESK initialized aborted because of denial from remote config")
            return false
        }

        // Read once so the logger setting and the log line below report the same value.
        val logging = hasLogging
        Logger.setLoggable(logging)

        val appKey = app.getString(R.string.zendesk_application_key)
        val clientKey = app.getString(R.string.zendesk_client_key)
        val chatAccountKey = app.getString(R.string.zendesk_chat_account_key)
        val zendesk = Zendesk.INSTANCE.apply {
            init(app, app.getString(R.string.zendesk_url), appKey, clientKey)
        }

        val support = Support.INSTANCE.apply {
            init(zendesk)
        }

        // Chat is started with its own account key plus the same application key used for Zendesk.
        Chat.INSTANCE.init(app, chatAccountKey, appKey)

        // Set only when both Zendesk and Support report initialized. If it stays false, the next
        // initializeIfNeeded() runs initialize() again and publishes the same attributes again.
        isInitialized = zendesk.isInitialized && support.isInitialized

        Timber.i(
            "ZENDESK logging=$logging initialized=${zendesk.isInitialized}, SUPPORT initialized=${support.isInitialized}"
        )

        // Attributes are stored before identifyUser, which itself checks isInitialized; if the
        // SDKs are not ready, identity is skipped but the attributes are still kept in fields.
        publishPhoneAttributes()
        identifyUser()

        return true
    }

    /**
     * Operator and phone values are added only when non-null, while the app version and the six
     * feature settings are always added. Every value goes through setUserAttribute, so nothing is
     * stored when enabled is false.
     */
    private fun publishPhoneAttributes() {
        operatorUseCase.simOperatorName?.let {
            setUserAttribute("sim_operator", it)
        }
        operatorUseCase.networkOperatorName?.let {
            setUserAttribute("network_operator", it)
        }
        operatorUseCase.simOperatorCode?.let {
            setUserAttribute("mcc_mnc", it)
        }

        operatorUseCase.simCarrierIdName?.let {
            setUserAttribute("sim_carrier", it)
        }
        prefHelper.getHostPhoneNumber()?.let {
            setUserAttribute("phone_number", it)
        }

        setUserAttribute("app_version", "0.639")

        // Feature settings
        setUserAttribute(
            "bubbles",
            preferenceUseCase.getBooleanSharedPreference("feature_bubbles")
        )
        setUserAttribute(
            "screener_auto_pilot",
            preferenceUseCase.getBooleanSharedPreference("feature_auto_pilot")
        )
        setUserAttribute(
            "hd_connect",
            preferenceUseCase.getBooleanSharedPreference("feature_hd_audio")
        )
        setUserAttribute(
            "video",
            preferenceUseCase.getBooleanSharedPreference("feature_video")
        )
        setUserAttribute(
            "call_recording",
            preferenceUseCase.getBooleanSharedPreference("feature_record_calls")
        )
        setUserAttribute(
            "screener_audio",
            preferenceUseCase.getBooleanSharedPreference("feature_audio_stream")
        )
    }

    private fun showNotAvailable(what: String) {
        Timber.d("Zendesk does not support $what")
    }

    /**
     * Each visitor detail is added only when non-null; if Chat has no providers or no profile
     * provider, the safe calls skip the update without any log.
     */
    internal fun chatIdentify() {
        val infoBuilder = VisitorInfo.builder()
        userEmail?.let {
            infoBuilder.withEmail(it)
        }
        userName?.let {
            infoBuilder.withName(it)
        }
        phoneNumber?.let {
            infoBuilder.withPhoneNumber(it)
        }
        Chat.INSTANCE.providers()?.profileProvider()?.setVisitorInfo(
            infoBuilder.build(),
            object : ZendeskCallback<Void?>() {
                // The callback only logs the outcome, and no caller is told whether the update
                // worked.
                override fun onSuccess(result: Void?) {
                    Timber.d("Success")
                }

                override fun onError(errorResponse: ErrorResponse?) {
                    Timber.d("Failure: %s", errorResponse?.reason)
                }
            }
        )
    }

    /**
     * When initialization is refused, the method returns without launching anything and onDone is
     * never called.
     */
    override fun feedback(context: Context, onDone: () -> Unit) {
        if (!initializeIfNeeded()) return

        Timber.i("feedback()")

        // Ask for a file from the log service
        GlobalScope.launch {
            // Prefers the stored account id and falls back to the user name; when both are null,
            // no subject is set.
            val subject = if (prefHelper.getAccountId() != null) prefHelper.getAccountId() else userName
            val configBuilder = RequestActivity.builder()
                .withTags("sdk", "android")
                .withCustomFields(customFields)
                .apply {
                    if (subject != null) {
                        withRequestSubject(subject)
                    }

                }
            // The captured log file is queried before the log service is stopped, and it is
            // attached only when the query returns non-null.
            logCaptureUseCase.queryCapturedFile()?.let {
                configBuilder.withFiles(it)
            }

            // Stop logging
            logServiceUseCase.stop()
            // Show feedback UI
            configBuilder.show(context)

            // Runs inside the coroutine after show, not when feedback returns.
            onDone()
        }
    }

    internal val phoneNumber: String?
        get() = prefHelper.getHostPhoneNumber()

    val userEmail: String?
        get() = userInfoUseCase.getUserEmail()

    val userName: String?
        get() = userInfoUseCase.getUserName()

    /**
     * Needs both a finished initialization and the remote flag. The email is also stored as the
     * "email" custom field, replacing any earlier email entry.
     */
    override fun identifyUser() {
        if (isInitialized) {
            if (isZendeskEnabled()) {
                val identityBuilder = AnonymousIdentity.Builder()
                userInfoUseCase.getUserEmail()?.let {
                    identityBuilder.withEmailIdentifier(it)
                    setUserAttribute("email", it)
                    Timber.d("User identify $it")
                }
                userInfoUseCase.getUserName()?.let {
                    identityBuilder.withNameIdentifier(it)
                    Timber.d("User identify $it")
                }
                Zendesk.INSTANCE.setIdentity(identityBuilder.build())
                chatIdentify()
            }
        } else {
            Timber.d("IDENTITY not ready to be set -- system not initialized")
        }
    }

    /**
     * Once initialized, this returns true at once; until then every call runs initialize again.
     */
    override fun initializeIfNeeded(): Boolean {
        if (!isInitialized) {
            return initialize()
        }
        return true
    }

    /**
     * Reads the remote flag fresh on every call, unlike the cached enabled value.
     */
    internal fun isZendeskEnabled(): Boolean {
        return remoteUseCase.getBoolean("feedback_with_zendesk")
    }

    /**
     * Only logs; no identity is cleared.
     */
    override fun logoutUser() {
        if (enabled) {
            showNotAvailable("logoutUser()")
        } else {
            showNotEnabled("logoutUser()")
        }
    }

    /**
     * Stored under the subscription_type field, so each call replaces the previous value.
     */
    override fun publishSubscriptionType(state: FeedbackUseCase.SubscriptionType) {
        if (enabled) {
            setUserAttribute("subscription_type", state.text)
        } else {
            showNotEnabled("publishSubscriptionType()")
        }
    }

    /**
     * The token is the remote string when that key exists, otherwise null; SURVEY_OPINION is the
     * only case handled.
     */
    override fun querySurveyToken(survey: FeedbackUseCase.Survey): String? {
        return when (survey) {
            FeedbackUseCase.Survey.SURVEY_OPINION -> if (remoteUseCase.hasString("survey_evaluation_review")) {
                remoteUseCase.getString("survey_evaluation_review")
            } else {
                null
            }
        }
    }

    /**
     * The token is not used; the method only logs.
     */
    override fun setPushNotificationRegistrationToken(token: String) {
        if (enabled) {
            showNotAvailable("setPushNotificationRegistrationToken()")
        } else {
            showNotEnabled("setPushNotificationRegistrationToken()")
        }
    }

    /**
     * For a known key such as "sim_operator", any entry with its id is removed first, so two calls
     * leave one entry holding the second value. An unknown key such as "foo" yields a null id, and
     * each call appends another CustomField(null, value).
     */
    override fun setUserAttribute(key: String, value: String) {
        if (enabled) {
            val id = CustomFields.from(key)?.id
            if (id != null) fields.removeAll { it.id == id }
            fields += CustomField(id, value)
        } else {
            showNotEnabled("setUserAttribute($key, $value)")
        }
    }

    /**
     * Same replacement rules as the String overload, holding a Boolean value.
     */
    override fun setUserAttribute(key: String, value: Boolean) {
        if (enabled) {
            val id = CustomFields.from(key)?.id
            if (id != null) fields.removeAll { it.id == id }
            fields += CustomField(id, value)
        } else {
            showNotEnabled("setUserAttribute($key, $value)")
        }
    }

    override fun showFeatureRequests() {
        if (enabled) {
            showNotAvailable("showFeatureRequests()")
        } else {
            showNotEnabled("showFeatureRequests()")
        }
    }

    /**
     * Only writes a debug log line.
     */
    internal fun showNotEnabled(what: String) {
        Timber.d("Instabug not enabled, cannot do $what")
    }

    /**
     * Always returns false; the log line is written only when the remote flag is on.
     */
    override fun showSurvey(survey: FeedbackUseCase.Survey): Boolean {
        if (isZendeskEnabled()) {
            showNotAvailable("showSurvey()")
        }
        return false
    }

    /**
     * Maps attribute keys to numeric custom field ids. Lookups match nameValue, not the constant
     * name, so "video" resolves to VIDEO_CALLS.
     */
    enum class CustomFields(val id: Long, val nameValue: String) {
        SIM_CARRIER(360034518171L, "sim_carrier"),
        NETWORK_OPERATOR(360034899071L, "network_operator"),
        SIM_OPERATOR(360034542232L, "sim_operator"),
        MCC_MNC(360034518111L, "mcc_mnc"),
        DEFAULT_DIALER(360034899231L, "default_dialer"),
        SUBSCRIPTION_TYPE(360034518151L, "subscription_type"),
        APP_VERSION(360034518131L, "app_version"),
        EMAIL(360034518191L, "email"),
        PHONE_NUMBER(360034976411L, "phone_number"),
        BUBBLES(360035336171L, "bubbles"),
        HD_CONNECT(360035341691L, "hd_connect"),
        SCREENER_AUDIO(360035380512L, "screener_audio"),
        SCREENER_AUTO_PILOT(360035380612L, "screener_auto_pilot"),
        VIDEO_CALLS(360035341731L, "video"),
        CALL_RECORDING(360035341751L, "call_recording");


        companion object {
            /**
             * Linear, case-sensitive match on nameValue; returns null when no constant matches.
             */
            fun from(text: String): CustomFields? {
                return values().find {
                    it.nameValue == text
                }
            }
        }
    }
}
