/*
 * Connects a settings preference screen to the app's services, dialogs and navigation. The
 * controller attaches itself to the activity lifecycle. On create it registers with the view, the
 * module use case, shared preferences and EventBus, then shows, hides, enables or disables
 * preferences based on remote flags and feature checks. On destroy it undoes those registrations
 * and disposes pending work. User taps arrive through the view's listener callbacks. Edited
 * preferences come back through onSharedPreferenceChanged, and activity results come back through
 * onActivityResult. The carrier field is shared by onCreate, carrier selection and deactivation.
 */
package com.belronia.android.ui.preference

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.call.twilio.TwilioUseCase
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.LogoutUseCase
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.alert.BoundVerifyNumberUseCase
import com.belronia.android.common.alert.TestCallUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.device.DarkModeUseCase
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.device.dialer.forwarding.CallForwardingUseCase
import com.belronia.android.di.Ref
import com.belronia.android.event.DeleteAllEvent
import com.belronia.android.event.NumberVerifyEvent
import com.belronia.android.event.TestCallEvent
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.module.ModuleUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.android.ui.onboarding.personalize.PersonalizationActivity
import com.belronia.android.ui.playback.RecordWizardActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * One instance serves as listener for view clicks, shared-preference changes, module load results
 * and the developer click counter, so every callback below runs against the same fields.
 */
class SettingsPreferenceController(
    private val act: AppCompatActivity,
    private val viewMvc: SettingsPreferenceViewMvc,
    private val alertUseCase: Ref<BoundAlertUseCase>,
    private val events: EventsUseCase,
    private val featureUseCase: FeatureUseCase,
    private val screenNavigator: Ref<BoundScreenNavigator>,
    private val testCallUseCase: TestCallUseCase,
    private val feedbackUseCase: FeedbackUseCase,
    private val serviceUseCase: ServiceUseCase,
    private val CADbAccess: CADbAccess,
    private val preferenceUseCase: PreferenceUseCase,
    private val sharedPreferences: SharedPreferences,
    private val prefHelper: PrefHelper,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val callLogUseCase: CallLogUseCase,
    private val twilioUseCase: TwilioUseCase,
    private val defaultDialerUseCase: BoundDefaultDialerUseCase,
    private val moduleUseCase: ModuleUseCase,
    private val boundVerifyNumberUseCase: BoundVerifyNumberUseCase,
    private val callForwardingUseCase: CallForwardingUseCase,
    private val logoutUseCase: LogoutUseCase,
    private val verifyNumberUseCase: VerifyNumberUseCase,
    private val darkModeUseCase: DarkModeUseCase
) : LifecycleObserver, SettingsPreferenceViewMvc.Listener,
    SharedPreferences.OnSharedPreferenceChangeListener,
    DeveloperClickCounter.Listener,
    ModuleUseCase.Listener {
    init {
        // Adding the observer in init makes the annotated ON_CREATE, ON_RESUME and ON_DESTROY
        // handlers fire. The lifecycle registry replays missed events, so onCreate still runs if
        // the controller is built after the activity is already created.
        act.lifecycle.addObserver(this)
    }

    companion object {
        /**
         * Because this is false, the condition at the ENHANCED_DIALER check is always true, and
         * that preference is removed whatever the remote flag says.
         */
        private const val ENHANCED_DIALER_READY = false
    }

    /**
     * Stays null until a stored carrier name or a selection parses. While it is null,
     * onDeactivateClicked does nothing.
     */
    private var carrier: CarrierType? = null
    private var straightTalkDialog: AlertUseCase.Dialog? = null
    /**
     * Built on the first STRAIGHT_TALK dialog from majorCarriers, not enabledCarriers. The dialog
     * callback indexes this same list by position, so its order must match the items shown.
     */
    private val straightTalkCarriers by lazy {
        callForwardingUseCase.majorCarriers.map { it.displayName }
    }
    private val disposables = RxDisposables()
    private val jobs = CoroutineJobs()

    /**
     * Lazy, so the counter exists only once the version entry is first tapped.
     */
    private val clickCounter by lazy {
        DeveloperClickCounter(this)
    }

    /**
     * Nothing is cached here. Each read and write goes to prefHelper, so the developer-mode state
     * outlives this screen.
     */
    private var backdoorActivated: Boolean
        get() = prefHelper.getBackdoorEnabled()
        set(value) {
            prefHelper.setBackdoorEnabled(value)
        }

    private val context: Context
        get() = act

    /**
     * This is not a lifecycle callback, so results reach it only if the hosting activity passes
     * them in. Codes 3 and 2 match the default-dialer request and the battery intent started
     * below. For example, code 2 with a cancelled result unchecks the battery preference and logs
     * "battery_optimization_cancelled". Code 4 is only logged.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                events.logEvent("default_dialer_done")
                onDefaultDialerSet(true)
            } else {
                onDefaultDialerSet(false)
                events.logEvent("default_dialer_cancelled")
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                events.logEvent("battery_optimization_done")
                onBatteryOptimized(true)
            } else {
                onBatteryOptimized(false)
                events.logEvent("battery_optimization_cancelled")
            }
        } else if (requestCode == 4) {
            Timber.d("CallForwardingRequest.resultCode=$resultCode")
        }
    }

    /**
     * Asks the system to exempt this package, using a "package:<name>" URI. The outcome returns to
     * onActivityResult as code 2. If the intent cannot be started, the exception is caught, a
     * toast is shown and the error is logged.
     */
    override fun onBatteryOptimizationChecked() {
        events.logEvent("pref_battery")
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:${act.applicationContext.packageName}")
            act.startActivityForResult(intent, 2)
        } catch (e: Exception) {
            screenNavigator.invoke().showLongToast("Unable to change battery settings")
            events.logError("Battery Optimization", e)
        }
    }

    /**
     * This and the other unlock handlers open the paywall with a fixed tag per feature. The unlock
     * entries are shown only when the feature check in onCreate reports the feature missing.
     */
    override fun onBlockSpamUnlockedClicked() {
        screenNavigator.invoke().showPaywallActivity("block_spam")
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Registering before the preference changes below means writes made later in this method
        // can already reach onSharedPreferenceChanged.
        viewMvc.registerListener(this)
        moduleUseCase.registerListener(this)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        updateNumbers()
        EventBus.getDefault().register(this)
        // The carrier picker lists enabledCarriers display names, while the STRAIGHT_TALK
        // follow-up dialog uses majorCarriers.
        viewMvc.setCarrierList(callForwardingUseCase.enabledCarriers.map { it.displayName }.toTypedArray())
        val blockSpamEnabled = remoteUseCase.getBoolean("nomorobo")
        // The unlock entry is hidden before the feature check, so it appears only when the check
        // reports the feature missing. When the remote flag is off, both entries are removed
        // outright.
        viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK, false)
        if (blockSpamEnabled) {
            // If the feature is owned, the real preference is enabled and the unlock entry
            // removed. Otherwise the preference is disabled and the unlock entry shown.
            featureUseCase.hasWithoutCreditDeduction(Feature.BLOCK_SPAM_CALLS) { hasFeature ->
                if (hasFeature) {
                    viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM, true)
                    viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK)
                } else {
                    viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM, false)
                    viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK, true)
                }
            }
        } else {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM)
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK)
        }
        // Same hide-then-check pattern as block spam, but with no remote flag, so these entries
        // are never removed up front.
        viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS_UNLOCK, false)
        featureUseCase.hasWithoutCreditDeduction(Feature.CUSTOM_INCOMING_CALL_BUTTONS) {
            if (it) {
                viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS, true)
                viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS_UNLOCK)
            } else {
                viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS, false)
                viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS_UNLOCK, true)
            }
        }
        // Same pattern for the screener customisation entry and its unlock entry.
        viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER_UNLOCK, false)
        featureUseCase.hasWithoutCreditDeduction(Feature.SCREENER_CUSTOM_VOICE_REPLIES) {
            if (it) {
                viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER, true)
                viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER_UNLOCK)
            } else {
                viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER, false)
                viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER_UNLOCK, true)
            }
        }
        // Same as block spam: the remote flag decides whether the entries exist at all, and the
        // feature check decides between enabled and unlock.
        val smartRepliesEnabled = remoteUseCase.getBoolean("smart_replies")
        viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK, false)
        if (smartRepliesEnabled) {
            featureUseCase.hasWithoutCreditDeduction(Feature.SMART_REPLIES) { hasFeature ->
                if (hasFeature) {
                    viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.SMART_REPLIES, true)
                    viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.SMART_REPLIES, true)
                    viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK)
                } else {
                    viewMvc.setEnabled(SettingsPreferenceViewMvc.Pref.SMART_REPLIES, false)
                    viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK, true)
                }
            }
        } else {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.SMART_REPLIES)
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK)
        }
        // These three checkboxes are seeded from live dark-mode, default-dialer and battery state
        // rather than from stored values.
        viewMvc.setChecked(SettingsPreferenceViewMvc.Pref.DARK_MODE, darkModeUseCase.isInDarkMode())
        viewMvc.setChecked(
            SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER,
            defaultDialerUseCase.isDefaultDialer
        )
        viewMvc.setChecked(
            SettingsPreferenceViewMvc.Pref.BATTERY_OPTIMIZATION,
            Utils.isIgnoringBatteryOptimizations(context)
        )
        // No stored carrier name means no title, no default value and a null carrier. For
        // STRAIGHT_TALK the title joins primary and secondary: stored "X" with secondary "Y" gives
        // "X-Y".
        prefHelper.getCarrierName()?.let {
            carrier = CarrierType.from(it)
            if (carrier == CarrierType.STRAIGHT_TALK) {
                val secondary = preferenceUseCase.getSharedPreference("secondary_carrier")
                viewMvc.setTitle(SettingsPreferenceViewMvc.Pref.SELECT_CARRIER, "$it-$secondary")
            } else {
                viewMvc.setTitle(SettingsPreferenceViewMvc.Pref.SELECT_CARRIER, it)
            }
            viewMvc.setDefaultValue(SettingsPreferenceViewMvc.Pref.SELECT_CARRIER, it)
        }
        // Each remote flag that is false removes its preference. The video flag also turns the
        // VIDEO_CALLS module off.
        if (!remoteUseCase.getBoolean("message_bubble")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.MSG_BUBBLES)
        }
        if (!remoteUseCase.getBoolean("audio_stream")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.AUDIO_STREAM)
        }
        if (!remoteUseCase.getBoolean("hd_audio")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.HD_AUDIO)
        }
        if (!remoteUseCase.getBoolean("auto_pilot")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.AUTO_PILOT)
        }
        if (!remoteUseCase.getBoolean("video")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.VIDEO)
            moduleUseCase.enable(ModuleUseCase.Module.VIDEO_CALLS, false)
        }
        if (!remoteUseCase.getBoolean("web_version")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.WEB_APP)
        }
        if (!remoteUseCase.getBoolean("record_calls")) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.RECORD_CALLS)
        }
        // Runs before the enhanced-dialer removal check, so the stored flag is cleared whether or
        // not that preference is shown.
        if (!defaultDialerUseCase.isDefaultDialer) {
            // disable enhanced dialer when not the default dialer
            preferenceUseCase.setSharedPreference(
                "feature_enhanced_dialer",
                false
            )
        }
        if (!(remoteUseCase.getBoolean("enhanced_dialer") && ENHANCED_DIALER_READY)) {
            viewMvc.removePreference(SettingsPreferenceViewMvc.Pref.ENHANCED_DIALER)
        }
        viewMvc.setVisible(SettingsPreferenceViewMvc.Pref.FEEDBACK, false)
        // The summary is filled by formatting the application_version string resource with a fixed
        // literal, not with a value read from the package.
        viewMvc.setSummmary(
            SettingsPreferenceViewMvc.Pref.VERSION_INFO,
            context.getString(R.string.application_version).format("0.639")
        )
    }

    override fun onCustomizeButtonsClicked() {
        screenNavigator.invoke().showEditorActivity()
    }

    override fun onCustomizeButtonsUnlockedClicked() {
        screenNavigator.invoke().showPaywallActivity("custom_call_buttons")
    }

    override fun onCustomizeScreenerClicked() {
        screenNavigator.invoke().showEditorScreenerActivity()
    }

    override fun onCustomizeScreenerUnlockedClicked() {
        screenNavigator.invoke().showPaywallActivity("custom_voice_replies")
    }

    override fun onDarkModeClicked() {
        darkModeUseCase.darkModeOverrideApplyFromPref()
    }

    override fun onActivateClicked() {
        screenNavigator.invoke().showSetupActivity(1)
    }

    /**
     * Needs both a known carrier and a BaseActivity host. If either is missing, the tap is
     * silently ignored.
     */
    override fun onDeactivateClicked() {
        carrier?.let {
            if (act is BaseActivity) {
                callForwardingUseCase.deactivateDialog(
                    R.string.deactivate_call_assistant_prompt,
                    it
                )
            }
        }
    }

    /**
     * When not yet default, this requests the role with code 3 and the result arrives in
     * onActivityResult. When already default, it shows the off message and resets the checkbox to
     * the real state, undoing the toggle the tap caused. Any exception ends in a toast and a
     * logged error.
     */
    override fun onDefaultDialerClicked() {
        try {
            events.logEvent(EventData.PREF_DEFAULT_DIALER)
            if (!defaultDialerUseCase.isDefaultDialer) {
                defaultDialerUseCase.requestDefaultDialer(3)
            } else {
                alertUseCase.invoke().showDialog(R.string.pref_default_dialer_off_message).show()
                viewMvc.setChecked(
                    SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER,
                    defaultDialerUseCase.isDefaultDialer
                )
            }
        } catch (e: Exception) {
            screenNavigator.invoke().showLongToast("Unable to set as default dialer.")
            events.logError("Default Dialer setup", e)
        }
    }

    override fun onDeleteAccountClicked() {
        // Account deletion is refused while call forwarding is active. The confirm dialog appears
        // only on a BaseActivity host, and confirming runs deleteAccountTask.
        if (Utils.isCallForwardingActive(context)) {
            screenNavigator.invoke().showLongToast(R.string.please_deactivate_call_forwarding)
            return
        }
        if (act is BaseActivity) {
            alertUseCase.invoke()
                .showDialog(
                    R.string.delete_account,
                    R.string.delete_account_confirm
                )
                .negative(android.R.string.cancel)
                .positive(android.R.string.yes) { deleteAccountTask() }
                .show()
        }
    }

    override fun onDeleteAllClicked() {
        events.logEvent("pref_delete_calls")
        // Nothing is deleted until the user confirms. The confirm button runs
        // deleteCallsAndVoicemailsTask.
        alertUseCase.invoke().showDialog(R.string.delete_calls_prompt)
            .positive(android.R.string.yes) { deleteCallsAndVoicemailsTask() }
            .negative(android.R.string.cancel)
            .show()
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Reverses every registration made in onCreate. Leaving the EventBus or shared-preference
        // registration in place would keep calling into a destroyed activity.
        viewMvc.unregisterListener(this)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        EventBus.getDefault().unregister(this)
        disposables.dispose()
        testCallUseCase.cleanup()
        moduleUseCase.unregisterListener(this)
        verifyNumberUseCase.onDestroy()
        // Disposes the jobs added by deleteAccountTask and deleteCallsAndVoicemailsTask.
        jobs.dispose()
    }

    override fun onDeveloperClickActivated() {
        // Turning developer mode off needs no code. Turning it on needs an exact match with the
        // remote "developer_mode_code" string, which must not be empty. A wrong code does nothing
        // and shows nothing.
        if (backdoorActivated) {
            screenNavigator.invoke().showSnackShort("Developer Mode OFF")
            backdoorActivated = false
        } else {
            // The remote code is read once, before the dialog opens, and what the user types is
            // compared against that value.
            remoteUseCase.getString("developer_mode_code").let { code ->
                screenNavigator.invoke().showCodeAlertDialog {
                    if (!code.isNullOrEmpty() && it == code) {
                        screenNavigator.invoke().showSnackShort("Developer Mode ON")
                        backdoorActivated = true
                    }
                }
            }
        }
    }

    override fun onEnhancedDialerClicked() {
        screenNavigator.invoke().showEnhancedDemoCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NumberVerifyEvent) {
        Timber.d("onEvent($event)")
        event.error?.let {
            screenNavigator.invoke().showShortToast(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TestCallEvent) {
        Timber.d("onEvent($event)")
        // Each received test-call event is passed on with a fixed false argument.
        testCallUseCase.onTestCallReceived(event, false)
    }

    override fun onLabsFeedbackClicked() {
        feedbackUseCase.showFeatureRequests()
    }

    override fun onLogoutClicked() {
        // Like account deletion, this is blocked while forwarding is active. It uses the
        // BaseActivity's own alert use case, so other hosts show nothing. Exceptions thrown while
        // building the dialog are logged, not rethrown.
        if (Utils.isCallForwardingActive(act)) {
            screenNavigator.invoke().showLongToast(R.string.please_deactivate_call_forwarding)
            return
        }
        try {
            (act as? BaseActivity)?.let { baseActivity ->
                baseActivity.boundComponentRoot.boundAlertUseCase.showDialog(R.string.logout_prompt)
                    .positive(android.R.string.yes) { logoutTask() }
                    .negative(android.R.string.cancel)
                    .show()
            }
        } catch (e: Exception) {
            events.logError("logout", e)
        }
    }

    override fun onModuleDisabled(module: ModuleUseCase.Module) {
        Timber.d("onModuleDisabled($module)")
        // Only VIDEO_CALLS produces feedback here. Other modules are logged only.
        if (module == ModuleUseCase.Module.VIDEO_CALLS) {
            screenNavigator.invoke()
                .showSnackShort(act.getString(R.string.video_call_unloaded))
        }
    }

    override fun onModuleEnableComplete(module: ModuleUseCase.Module, success: Boolean) {
        Timber.d("onModuleEnableComplete($module, $success")
        // A failed load shows nothing to the user. Only a successful VIDEO_CALLS load shows a
        // snackbar.
        if (success) {
            if (module == ModuleUseCase.Module.VIDEO_CALLS) {
                screenNavigator.invoke()
                    .showSnackShort(act.getString(R.string.video_call_loaded))
            }
        }
    }

    override fun onPersonalizeClicked() {
        val newIntent = PersonalizationActivity.getNewIntent(context)
        // Flags the personalization screen as opened from the drawer rather than from onboarding.
        newIntent.putExtra("isFromDrawer", true)
        act.startActivity(newIntent)
    }

    override fun onPrivacyClicked() {
        screenNavigator.invoke().showExternalUrl(BoundScreenNavigator.ExternalUrl.Privacy)
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Default-dialer status can change in system settings while this screen is in the
        // background, so it is re-read on every resume.
        onDefaultDialerSet(defaultDialerUseCase.isDefaultDialer)
    }

    /**
     * Returns true only when the value parses to a carrier. It returns false for a null value, and
     * also when parsing yields null, in which case carrier is left null. The title and stored name
     * use the enum's toString, not the raw value. Picking STRAIGHT_TALK opens the
     * secondary-carrier dialog.
     */
    override fun onSelectCarrierClicked(value: String?): Boolean {
        value?.let {
            carrier = CarrierType.from(it)
            carrier?.let { carrierType ->
                viewMvc.setTitle(SettingsPreferenceViewMvc.Pref.SELECT_CARRIER, carrierType.toString())
                prefHelper.setCarrierName(carrier.toString())
                if (carrier == CarrierType.STRAIGHT_TALK) {
                    showStraightTalkDialog()
                }
                return true
            }
        }
        return false
    }

    override fun onSetupVoicemailClicked() {
        RecordWizardActivity.newInstance(context)
    }

    /**
     * Processing runs in fixed steps. First the overlay-permission prompt, then key-specific
     * dialogs or server updates, then view sync, then user attributes. For example, turning
     * "feature_bubbles" on without overlay permission opens overlay settings, checks the box and
     * reports "bubbles" as true.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences,
        key: String
    ) {
        // show permissions alert if touched while disabled
        if (!Settings.canDrawOverlays(context)) {
            when (key) {
                "feature_bubbles",
                "enable_incoming_call_screen" -> {
                    // Only turning one of these two keys on prompts for overlay permission. A
                    // missing value counts as on.
                    if (sharedPreferences.getBoolean(key, true)) {
                        screenNavigator.invoke()
                            .showOverlaySettingsActivity(1)
                    }
                }
            }
        }
        when (key) {
            "feature_video" -> {
                if (sharedPreferences.getBoolean(key, false)) {
                    showVideoSettingDialog()
                }
            }
            "feature_record_calls" -> {
                if (sharedPreferences.getBoolean(key, false)) {
                    showCallRecordingDisclaimerDialog()
                }
            }
            "default_number" -> {
                // Runs off the main thread. A null or empty number sends nothing. The server reply
                // shows either a success message or the status message.
                Utils.startThread {
                    val number = sharedPreferences.getString(
                        key,
                        null
                    )
                    if (!number.isNullOrEmpty()) {
                        serviceUseCase.setDefaultNumber(number) {
                            if (it.isOk()) {
                                UI.showShortToast(context, R.string.caller_id_updated)
                            } else {
                                UI.showShortToast(context, it.status.toMessage())
                            }
                        }
                    }
                }
            }
        }
        // The view decides whether the key matches an editable text preference or a checkbox, and
        // calls the supplier only when it does.
        viewMvc.setEditText(key) {
            sharedPreferences.getString(key, "")
        }
        // Stays false unless setChecked calls the lambda. A key the view does not treat as a
        // checkbox is therefore reported as false below.
        var enabled = false
        viewMvc.setChecked(key) {
            enabled = sharedPreferences.getBoolean(key, false)
            enabled
        }
        // Maps preference keys to user attribute names, so a key's attribute name differs from the
        // key itself, as with "feature_hd_audio" becoming "hd_connect".
        when (key) {
            "feature_record_calls" ->
                feedbackUseCase.setUserAttribute("call_recording", enabled)
            "feature_bubbles" ->
                feedbackUseCase.setUserAttribute("bubbles", enabled)
            "feature_hd_audio" ->
                feedbackUseCase.setUserAttribute("hd_connect", enabled)
            "feature_video" ->
                feedbackUseCase.setUserAttribute("video", enabled)
            "feature_audio_stream" ->
                feedbackUseCase.setUserAttribute("screener_audio", enabled)
            "feature_auto_pilot" ->
                feedbackUseCase.setUserAttribute("screener_auto_pilot", enabled)
        }
    }

    override fun onSmartRepliesUnlock() {
        screenNavigator.invoke().showPaywallActivity("smart_replies")
    }

    override fun onTermsClicked() {
        screenNavigator.invoke().showExternalUrl(BoundScreenNavigator.ExternalUrl.Terms)
    }

    override fun onTestCallClicked() {
        testCallUseCase.showTestCallDialog()
    }

    override fun onVerifyNumberClicked() {
        // A non-null callback value is shown as a snackbar. A null value shows nothing.
        boundVerifyNumberUseCase.verifyNumberSMS {
            if (it != null) {
                screenNavigator.invoke().showSnackBarMessage(it)
            }
        }
    }

    override fun onVersionInfoClicked() {
        // Each tap feeds the counter. When it reaches its threshold it calls
        // onDeveloperClickActivated.
        clickCounter.click()
    }

    override fun onVideoCallClicked() {
        // Loads or unloads VIDEO_CALLS to match the stored "feature_video" value, read when the
        // tap happens. The outcome comes back through the module listener callbacks.
        moduleUseCase.enable(
            ModuleUseCase.Module.VIDEO_CALLS,
            preferenceUseCase.getBooleanSharedPreference("feature_video", false)
        )
    }

    private fun deleteAccountTask() {
        events.logEvent("pref_delete_account")
        // The job is kept in jobs so onDestroy can dispose it. On success the call connection is
        // dropped before logout. On failure the status message is shown and the user stays logged
        // in.
        jobs.add(
            serviceUseCase.deleteAccount {
                if (it.isOk()) {
                    twilioUseCase.disconnect()
                    logoutTask()
                } else {
                    screenNavigator.invoke().showLongToast(it.status.toMessage())
                }
            }
        )
    }

    private fun deleteCallsAndVoicemailsTask() {
        screenNavigator.invoke().showShortToast(R.string.please_wait)
        jobs.add(
            serviceUseCase.deleteAllCalls {
                if (it.isOk()) {
                    // GlobalScope.launch runs on a background dispatcher, which is why the final
                    // toast is posted back with runOnUiThread.
                    GlobalScope.launch {
                        CADbAccess.clearCalls()
                        callLogUseCase.deleteAllCallsAndVoicemailsInMemory()
                        EventBus.getDefault().post(DeleteAllEvent())
                        preferenceUseCase.setSharedPreference(
                            "device_log_start_line",
                            System.currentTimeMillis()
                        )
                        preferenceUseCase.setSharedPreference("call_log_needs_reload", true)
                        act.runOnUiThread {
                            screenNavigator.invoke().showLongToast(R.string.calls_deleted)
                        }
                    }
                } else {
                    Timber.e("delete calls failed: %s", it.toMessage())
                }
            }
        )
    }

    /**
     * May be called from a server callback thread, hence runOnUiThread for the toasts. A null
     * result from logout means success and finishes the activity. A non-null result is shown as an
     * error message.
     */
    private fun logoutTask() {
        act.runOnUiThread {
            screenNavigator.invoke().showShortToast("Logout in progress, please wait...")
        }
        logoutUseCase.logout {
            if (it != null) {
                act.runOnUiThread {
                    screenNavigator.invoke().showLongToast(it)
                }
            } else {
                act.finish()
            }
        }
    }

    private fun onBatteryOptimized(batteryOptimized: Boolean) {
        viewMvc.setChecked(SettingsPreferenceViewMvc.Pref.BATTERY_OPTIMIZATION, batteryOptimized)
    }

    private fun onDefaultDialerSet(defaultDialer: Boolean) {
        viewMvc.setChecked(SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER, defaultDialer)
    }

    private fun showCallRecordingDisclaimerDialog() {
        val subject = act.getString(R.string.pref_record_calls_title)
        // The dialog body comes from the remote "record_calls_disclaimer" string, not from a local
        // resource.
        val body = remoteUseCase.getString("record_calls_disclaimer")
        alertUseCase.invoke().showDialog(subject, body)
            .positive(R.string.ok).show()
    }

    private fun showStraightTalkDialog() {
        // The dialog is stored in the field so the item callback, which runs after showDialog
        // returns, can dismiss it. Tapping position 1 of [A, B] saves secondary "B" and sets the
        // title to "<primary>-B".
        straightTalkDialog = alertUseCase.invoke().showDialog(
            R.string.straight_talk_dialog_title,
            R.string.straight_talk_dialog_text,
            straightTalkCarriers
        ) { position ->
            val item = straightTalkCarriers[position]
            preferenceUseCase.setSharedPreference("secondary_carrier", item)
            val primary = prefHelper.getCarrierName()
            viewMvc.setTitle(
                SettingsPreferenceViewMvc.Pref.SELECT_CARRIER,
                "$primary-$item"
            )
            straightTalkDialog?.dismiss()
        }
            .show()
    }

    private fun showVideoSettingDialog() {
        alertUseCase.invoke().showDialog(
                R.string.pref_video_title,
                R.string.video_call_alert
            )
            .positive(R.string.ok)
            .show()
    }

    private fun updateNumbers() {
        // The refreshed result is stored by the use case. This empty callback ignores it, so
        // nothing on screen changes here.
        verifyNumberUseCase.refreshAndStore { }
    }
}
