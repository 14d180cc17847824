/*
 * Runs the paywall screen for an AppCompatActivity: it follows the activity lifecycle and
 * registers with the view, ads, subscription info and shared preferences, then switches the view
 * among retry, premium, lite and lite ad-free layouts. Offerings that arrive through
 * onSubscriptionReady choose between a priced paywall and a retry layout, while
 * featureUseCase.querySubscription reports the plans already held so their buttons can be
 * disabled. A purchase goes through subscriptionInfoUseCase.buy and finishes the screen when it
 * succeeds. Closing without buying first asks featureUseCase whether the user may go on, and if
 * not it offers a rewarded ad. Exit analytics are logged at most once, guarded by
 * recordedExitEvent.
 */
package com.belronia.android.ui.paywall

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.preference.PreferenceManager
import com.android.billingclient.api.SkuDetails
import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.ui.paywall.data.SubscriptionInfoUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

/**
 * Two alert use cases are injected: alertUseCase shows purchase errors and boundAlertUseCase shows
 * the out-of-credits dialog.
 */
class PaywallControllerImpl(private val context: AppCompatActivity,
                            private val viewMvc: PaywallViewMvc, val screenNavigator: BoundScreenNavigator,
                            val rewardUseCase: RewardUseCase,
                            private val subscriptionInfoUseCase: SubscriptionInfoUseCase,
                            private val featureUseCase: FeatureUseCase,
                            val adsUseCase: AdsUseCase,
                            private val alertUseCase: BoundAlertUseCase,
                            val preferenceUseCase: PreferenceUseCase,
                            val events: EventsUseCase,
                            private val stringsWrapper: StringWrapper,
                            val boundAlertUseCase: BoundAlertUseCase,
                            private val remoteUseCase: FirebaseRemoteUseCase
) : BaseObservableImpl<Any>(), LifecycleObserver, PaywallController, PaywallViewMvc.Listener, AdsUseCase.Listener, AdsUseCase.ControllerListener, SubscriptionInfoUseCase.Listener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The no-argument Handler binds to the constructing thread's Looper. It carries posted button
     * updates and the delayed close-button fade, and onDestroy clears it.
     */
    val handler = Handler()
    /**
     * True only when the last onSubscriptionReady delivered a non-empty SKU list; setupPaywall
     * branches on it.
     */
    private var subscriptionOfferingsReady = false
    /**
     * The fee texts stay empty until setupWorkingPaywall fills them, so the premium layout that
     * onCreate applies first shows blank fees.
     */
    private var annualPremiumSubscribeText = ""
    private var monthlyPremiumSubscribeText = ""
    /**
     * An empty save text means no discount, and configureUI then hides the best-deal and save
     * labels.
     */
    private var annualPremiumSaveText = ""
    private var annualLiteSubscribeText = ""
    private var monthlyLiteSubscribeText = ""
    private var annualLiteSaveText = ""
    /**
     * All start enabled, and queryCurrentUsage clears the flags for plans already held. There is
     * no flag for premium yearly, so that annual button is always enabled in premium mode.
     */
    var subscriptionPremiumMonthlyEnabled = true
    var subscriptionLiteMonthlyEnabled = true
    var subscriptionLiteYearlyEnabled = true

    /**
     * Created only when onClose finds the user may not go on; onDestroy unregisters and removes
     * it.
     */
    var rewardsAdController: AdsUseCase.Controller? = null
    /**
     * Filled from the "event_name" extra and sent as the "from" value of paywall_ events and to
     * buy.
     */
    private var eventName: String? = null
    /**
     * Filled from the "delayed_x" extra; when true, onStart hides the close button for a remotely
     * configured delay.
     */
    private var delayedX = false
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Set by the first logged exit and also by a successful purchase, so onDestroy does not log
     * "exit" after a purchase.
     */
    private var recordedExitEvent = false
    /**
     * The SKU of the plan already held, as found by queryCurrentUsage; it stays null when no plan
     * is found and is passed to buy.
     */
    var subscriptionSku: String? = null

    init {
        // Registering here ties the annotated ON_CREATE, ON_START and ON_DESTROY methods to the
        // activity. An observer added late is still brought up to the current lifecycle state, so
        // onCreate still runs.
        context.lifecycle.addObserver(this)
    }

    /**
     * RETRY is used when no offerings are loaded. PREMIUM and LITE_VERSION follow the toggle, and
     * LITE_VERSION_AD_FREE is reached from the right continue button.
     */
    enum class ButtonState {
        RETRY, PREMIUM, LITE_VERSION, LITE_VERSION_AD_FREE
    }

    /**
     * Every result is forwarded to adsUseCase without filtering.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        adsUseCase.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The callback receives null on success, which marks the exit as recorded and finishes with
     * RESULT_OK. A non-null string is an error message shown in a dialog, and the paywall stays
     * open.
     */
    private fun buySubscription(type: SubscriptionType) {
        Timber.i("buySubscription(${type},${subscriptionSku})")
        var callback = { s: String? ->
            if (s != null) {
                showProblem(s)
            } else {
                recordedExitEvent = true
                screenNavigator.finish(Activity.RESULT_OK)
            }
        }

            subscriptionInfoUseCase.buy(type, subscriptionSku, eventName ?: "unknown", callback)

    }

    /**
     * The mode comes from isPremium, which reads the view's premium content visibility, so this
     * must run after configureUI has set that visibility.
     */
    fun configureButtons() {
        if (isPremium()) {
            viewMvc.setPaywallAnnualBtnEnabled(true)
            viewMvc.setPaywallMonthlyBtnEnabled(subscriptionPremiumMonthlyEnabled)
        } else {
            viewMvc.setPaywallAnnualBtnEnabled(subscriptionLiteYearlyEnabled)
            viewMvc.setPaywallMonthlyBtnEnabled(subscriptionLiteMonthlyEnabled)
        }
    }

    /**
     * A grace period wins over plan type, premium is checked before lite, and yearly before
     * monthly. For example, a premium state with isYearly shows subscribe_premium_yearly. With no
     * subscription and no grace period, the subtitle is hidden.
     */
    fun configureStatusLabel(state: BillingUseCase.State) {
        var text: String? = null
        when {
            state.isGracePeriod -> {
                text = stringsWrapper.getString(R.string.subscribe_premium_grace)
            }
            state.hasSubscriptionPremium -> {
                when {
                    state.isYearly -> text = stringsWrapper.getString(R.string.subscribe_premium_yearly)
                    state.isMonthly -> text = stringsWrapper.getString(R.string.subscribe_premium_monthly)
                    else -> text = stringsWrapper.getString(R.string.subscribe_premium)
                }
            }
            state.hasSubscriptionLite -> {
                when {
                    state.isYearly -> text = stringsWrapper.getString(R.string.subscribe_lite_yearly)
                    state.isMonthly -> text = stringsWrapper.getString(R.string.subscribe_lite_monthly)
                    else -> text = stringsWrapper.getString(R.string.subscribe_lite)
                }
            }
        }
        if (text != null) {
            viewMvc.setSubTitleText(text)
            viewMvc.setSubTitleVisible(true)
        } else {
            viewMvc.setSubTitleVisible(false)
        }
    }

    /**
     * The retry button is hidden and the switch shown first, so only RETRY ends with the switch
     * hidden. RETRY also makes premium content visible, so isPremium reports true afterwards.
     * configureButtons runs last and re-applies the ownership flags on top of each layout.
     */
    private fun configureUI(state: ButtonState) {
        viewMvc.setRetryBtnVisible(false)
        viewMvc.setSwitchVisible(true)
        when (state) {
            ButtonState.RETRY -> {
                viewMvc.setSwitchVisible(false)
                viewMvc.setRetryBtnVisible(true)
                viewMvc.setContentPremiumVisible(true)
                viewMvc.setPaywallAnnualBtnVisible(false)
                viewMvc.setPaywallMonthlyBtnVisible(false)
                viewMvc.setPaywallContinueLeftBtnVisible(false)
                viewMvc.setPaywallContinueRightBtnVisible(false)
                viewMvc.setSaveTextVisible(false)
            }
            ButtonState.PREMIUM -> {
                viewMvc.setContentPremiumVisible(true)
                viewMvc.setContentLiteVersionVisible(false)
                viewMvc.setContentLiteVersionAdFreeVisible(false)
                viewMvc.setContentSwitchIsPremium(true)
                viewMvc.setPaywallContinueLeftBtnVisible(false)
                viewMvc.setPaywallContinueRightBtnVisible(false)
                viewMvc.setTitleText(R.string.paywall_getting_title)
                viewMvc.setLeftButtonFeeText(annualPremiumSubscribeText)
                viewMvc.setRightButtonFeeText(monthlyPremiumSubscribeText)
                viewMvc.setPaywallAnnualBtnVisible(true)
                viewMvc.setPaywallMonthlyBtnVisible(true)
                viewMvc.setPaywallAnnualBtnEnabled(true)
                viewMvc.setPaywallMonthlyBtnEnabled(subscriptionPremiumMonthlyEnabled)
                if (annualPremiumSaveText.length > 0) {
                    viewMvc.setPaywallBestDealTextVisible(true)
                    viewMvc.setSaveTextVisible(true)
                    viewMvc.setSaveText(annualPremiumSaveText)
                } else {
                    viewMvc.setPaywallBestDealTextVisible(false)
                    viewMvc.setSaveTextVisible(false)
                }
            }
            ButtonState.LITE_VERSION -> {
                viewMvc.setContentPremiumVisible(false)
                viewMvc.setContentLiteVersionVisible(true)
                viewMvc.setContentLiteVersionAdFreeVisible(false)
                viewMvc.setContentSwitchIsPremium(false)
                viewMvc.setPaywallContinueLeftBtnVisible(true)
                viewMvc.setPaywallContinueRightBtnVisible(true)
                viewMvc.setTitleText(R.string.paywall_limited_title)
                viewMvc.setSaveTextVisible(false)
                viewMvc.setPaywallBestDealTextVisible(false)
                viewMvc.setPaywallAnnualBtnVisible(false)
                viewMvc.setPaywallMonthlyBtnVisible(false)
            }
            ButtonState.LITE_VERSION_AD_FREE -> {
                viewMvc.setContentPremiumVisible(false)
                viewMvc.setContentLiteVersionVisible(false)
                viewMvc.setContentLiteVersionAdFreeVisible(true)
                viewMvc.setContentSwitchIsPremium(false)
                viewMvc.setTitleText(R.string.paywall_lite_version)
                viewMvc.setLeftButtonFeeText(annualLiteSubscribeText)
                viewMvc.setRightButtonFeeText(monthlyLiteSubscribeText)
                viewMvc.setPaywallAnnualBtnVisible(true)
                viewMvc.setPaywallMonthlyBtnVisible(true)
                viewMvc.setPaywallAnnualBtnEnabled(subscriptionLiteYearlyEnabled)
                viewMvc.setPaywallMonthlyBtnEnabled(subscriptionLiteMonthlyEnabled)
                viewMvc.setPaywallContinueLeftBtnVisible(false)
                viewMvc.setPaywallContinueRightBtnVisible(false)
                if (annualLiteSaveText.length > 0) {
                    viewMvc.setPaywallBestDealTextVisible(true)
                    viewMvc.setSaveTextVisible(true)
                    viewMvc.setSaveText(annualLiteSaveText)
                } else {
                    viewMvc.setPaywallBestDealTextVisible(false)
                    viewMvc.setSaveTextVisible(false)
                }
            }
        }
        configureButtons()
    }

    /**
     * The state argument is not used here. An empty list leads to the retry layout; a non-empty
     * list loads prices and resets to the premium layout, even if the user had toggled to lite.
     */
    override fun onSubscriptionReady(state: BillingUseCase.State, list: List<SkuDetails>) {
        subscriptionOfferingsReady = list.isNotEmpty()
        setupPaywall()
    }

    /**
     * Derived from the view rather than from a field, so both the RETRY and PREMIUM layouts make
     * it true.
     */
    private fun isPremium(): Boolean {
        return viewMvc.contentPremiumVisible
    }

    /**
     * The "started" event uses eventName, so events logged before this call carry a null "from".
     */
    override fun parseExtras(i: Intent) {
        eventName = i.getStringExtra("event_name") ?: "unknown"
        delayedX = i.getBooleanExtra("delayed_x", false)
        logEvent("started")
    }

    private fun logEvent(tag: String) {
        events.logEvent("paywall_" + tag, "from", eventName)
    }

    /**
     * The first call wins: after a back press logs paywall_back_button, the "exit" from onDestroy
     * is skipped.
     */
    fun logExitEvent(tag: String) {
        if (!recordedExitEvent) {
            recordedExitEvent = true
            logEvent(tag)
        }
    }

    /**
     * Premium or lite is chosen from the content currently visible, not from the switch.
     */
    override fun onAnnualBtnClicked() {
        if (isPremium()) {
            events.logEvent(EventData.PAYWALL_ANNUAL_PREMIUM_SUBSCRIPTION_CLICKED)
            buySubscription(SubscriptionType.PREMIUM_YEARLY)
        } else {
            events.logEvent(EventData.PAYWALL_ANNUAL_LITE_SUBSCRIPTION_CLICKED)
            buySubscription(SubscriptionType.LITE_YEARLY)
        }
    }

    /**
     * onClose may finish the screen or show the out-of-credits dialog, depending on an
     * asynchronous check.
     */
    override fun onCloseBtnClicked() {
        logEvent("close_button")
        onClose()
    }

    override fun onPremiumToggleSwitched(isPremium: Boolean) {
        setPremium(isPremium)
    }

    override fun onAdLoaded(controller: AdsUseCase.Controller) {
    }

    /**
     * Only sets the result and logs; the screen is not finished here.
     */
    override fun onBackPressed() {
        context.setResult(Activity.RESULT_CANCELED)
        logExitEvent("back_button")
    }

    /**
     * Goes through the same onClose check as the close button, but logs a different event.
     */
    override fun onContinueLeftBtnClicked() {
        events.logEvent(EventData.PAYWALL_CONTINUE_SELECTED)
        onClose()
    }

    /**
     * Shows the lite ad-free layout with lite prices, so the annual and monthly buttons now buy
     * lite plans.
     */
    override fun onContinueRightBtnClicked() {
        configureUI(ButtonState.LITE_VERSION_AD_FREE)
    }

    /**
     * The view listener and setPremium(true) come first so a layout is visible before offerings
     * arrive. subscriptionInfoUseCase.initialize runs after registerListener so its
     * onSubscriptionReady is not missed. The preference object is kept so onDestroy can unregister
     * it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewMvc.registerListener(this)
        setPremium(true)
        adsUseCase.registerListener(this)

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        sp.registerOnSharedPreferenceChangeListener(this)
        sharedPreferences = sp
        subscriptionInfoUseCase.registerListener(this)
        subscriptionInfoUseCase.initialize()
        events.logEvent(EventData.PAYWALL_START)
        viewMvc.setTermsText(stringsWrapper.termsText)
    }

    /**
     * Clearing the handler drops the pending close-button fade and posted button updates so they
     * do not touch a destroyed view.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewMvc.unregisterListener(this)
        handler.removeCallbacksAndMessages(null)
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        subscriptionInfoUseCase.unregisterListener(this)
        adsUseCase.unregisterListener(this)
        rewardsAdController?.unregisterListener(this)
        rewardsAdController?.remove()
        logExitEvent("exit")
    }

    override fun onMonthlyBtnClicked() {
        if (isPremium()) {
            events.logEvent(EventData.PAYWALL_MONTHLY_PREMIUM_SUBSCRIPTION_CLICKED)
            buySubscription(SubscriptionType.PREMIUM_MONTHLY)
        } else {
            events.logEvent(EventData.PAYWALL_MONTHLY_LITE_SUBSCRIPTION_CLICKED)
            buySubscription(SubscriptionType.LITE_MONTHLY)
        }
    }

    /**
     * The outcome comes back through onSubscriptionReady, which picks the working or retry layout
     * again.
     */
    override fun onRetryBtnClicked() {
        viewMvc.setRetryBtnVisible(false)
        subscriptionInfoUseCase.initialize()
    }

    /**
     * Runs on every start, so held plans are queried again and the delayed close button is
     * reapplied each time the screen returns.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showDelayedX()
        queryCurrentUsage()
    }

    /**
     * Only a completed ad gives RESULT_OK. The two failure paths still show the rewarded-anyway
     * message but finish with RESULT_CANCELED.
     */
    override fun onRewardAdCompleted() {
        screenNavigator.showSnackBarMessage(rewardUseCase.msgAdWatched)
        screenNavigator.finish(Activity.RESULT_OK)
    }

    override fun onRewardAdFailToShow(msg: String) {
        screenNavigator.showSnackBarMessage(rewardUseCase.msgAdRewardedAnyway)
        screenNavigator.finish(Activity.RESULT_CANCELED)
    }

    override fun onRewardAdFailed(msg: String) {
        screenNavigator.showSnackBarMessage(rewardUseCase.msgAdRewardedAnyway)
        screenNavigator.finish(Activity.RESULT_CANCELED)
    }

    override fun onAdsActiveChanged(hasAds: Boolean) {
    }

    /**
     * Only these two keys rebuild the screen. setupPaywall recomputes the price texts and resets
     * to the premium or retry layout.
     */
    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String) {
        if (key == "login_time" || key == "call_forwarding_test") {
            setupPaywall()
        }
    }

    /**
     * queryCanUse answers through a callback. When use is denied, the reward ad starts loading
     * before the dialog appears, and the dialog cannot be cancelled, so one of its three buttons
     * must be chosen. Subscribe only logs and leaves the paywall open; cancel stores
     * lite_version_selected and finishes.
     */
    private fun onClose() {
        val callbackFeatureUseCase: (Boolean) -> Unit = { canUse: Boolean ->
            if (canUse) {
                events.logEvent(EventData.PAYWALL_CLOSE_BUTTON_CLICKED)
                screenNavigator.finish(Activity.RESULT_CANCELED)
            } else {
                rewardsAdController = adsUseCase.loadRewardAd()
                rewardsAdController?.registerListener(this)
                events.logEvent(EventData.PAYWALL_RAN_OUT_OF_CREDITS_SHOWN)
                boundAlertUseCase.showDialog(rewardUseCase.msgPaywallAskCredits)
                        .cancellable(false)
                        .negative(R.string.watch_ad) {
                            logExitEvent("exit_watched_ad_with_no_credits")
                            adsUseCase.showRewardAd(rewardsAdController)
                        }
                        .neutral(R.string.subscribe) {
                            events.logEvent(EventData.PAYWALL_SUBSCRIBE_FROM_RAN_OUT_OF_CREDITS_CLICKED)
                        }
                        .positive(android.R.string.cancel) {
                            logExitEvent("exit_cancel_button")
                            preferenceUseCase.setSharedPreference("lite_version_selected", true)
                            screenNavigator.finish(Activity.RESULT_CANCELED)
                        }
                        .show()
            }
        }

        featureUseCase.queryCanUse(callbackFeatureUseCase)
    }

    /**
     * A premium holder gets every plan but annual premium disabled. A yearly lite holder gets both
     * lite plans disabled, and a monthly lite holder gets only lite monthly disabled. A granted
     * subscription then re-enables all of them. The UI work is posted to the handler because the
     * callback thread is not fixed here.
     */
    private fun queryCurrentUsage() {
        val callbackSubscription: (BillingUseCase.State) -> Unit = { state: BillingUseCase.State ->
            Timber.i("queryCurrentUsage()->${state}")
            if (state.hasSubscriptionPremium) {
                subscriptionPremiumMonthlyEnabled = false
                subscriptionLiteYearlyEnabled = false
                subscriptionLiteMonthlyEnabled = false
                subscriptionSku = state.sku
            } else if (state.hasSubscriptionLite) {
                if (state.isYearly) {
                    subscriptionLiteYearlyEnabled = false
                }
                subscriptionLiteMonthlyEnabled = false
                subscriptionSku = state.sku
            }
            // A granted subscription keeps every offer selectable
            if (state.isGrantedSubscription) {
                subscriptionPremiumMonthlyEnabled = true
                subscriptionLiteYearlyEnabled = true
                subscriptionLiteMonthlyEnabled = true
            }

            val rn = Runnable {
                configureButtons()
                configureStatusLabel(state)
            }
            handler.post(rn)
        }
            featureUseCase.querySubscription(callbackSubscription)
    }

    /**
     * Called from onCreate and from the toggle switch.
     */
    private fun setPremium(value: Boolean) {
        if (value) {
            configureUI(ButtonState.PREMIUM)
        } else {
            configureUI(ButtonState.LITE_VERSION)
        }
    }

    private fun setupNonWorkingPaywall() {
        configureUI(ButtonState.RETRY)
    }

    /**
     * Shared by onSubscriptionReady and onSharedPreferenceChanged, so both rebuild from the last
     * known offerings state.
     */
    private fun setupPaywall() {
        if (subscriptionOfferingsReady) {
            setupWorkingPaywall()
        } else {
            setupNonWorkingPaywall()
        }
    }

    /**
     * A discount greater than zero becomes save text, for example 20 is formatted into
     * paywall_discount; zero or less gives "" and hides the labels. Only the premium yearly trial
     * length is stored, and the layout always ends as PREMIUM.
     */
    private fun setupWorkingPaywall() {
        annualPremiumSubscribeText = stringsWrapper.getString(R.string.paywall_per_year_cost, subscriptionInfoUseCase.price(SubscriptionType.PREMIUM_YEARLY))
        monthlyPremiumSubscribeText = stringsWrapper.getString(R.string.paywall_per_month_cost, subscriptionInfoUseCase.price(SubscriptionType.PREMIUM_MONTHLY))
        val discount1 = subscriptionInfoUseCase.discount(SubscriptionType.PREMIUM_YEARLY)
        annualPremiumSaveText = if (discount1 > 0L)
            stringsWrapper.getString(R.string.paywall_discount, discount1)
        else
            ""

        annualLiteSubscribeText = stringsWrapper.getString(R.string.paywall_per_year_cost, subscriptionInfoUseCase.price(SubscriptionType.LITE_YEARLY))
        monthlyLiteSubscribeText = stringsWrapper.getString(R.string.paywall_per_month_cost, subscriptionInfoUseCase.price(SubscriptionType.LITE_MONTHLY))
        val discount2 = subscriptionInfoUseCase.discount(SubscriptionType.LITE_YEARLY)
        annualLiteSaveText = if (discount2 > 0L)
            stringsWrapper.getString(R.string.paywall_discount, discount2)
        else
            ""

        val trialLen = subscriptionInfoUseCase.daysOfFreeTrial(SubscriptionType.PREMIUM_YEARLY)
        storeTrialLength(trialLen)
        configureUI(ButtonState.PREMIUM)
    }

    /**
     * The remote value is in seconds: 5 hides the button and starts a 1000 ms fade-in after 5000
     * ms. A value of zero or less leaves the button as it is.
     */
    private fun showDelayedX() {
        if (delayedX) {
            val delay = remoteUseCase.getLong("paywall_close_delay")
            if (delay > 0) {
                viewMvc.setCloseBtnVisible(false)
                handler.postDelayed({
                    viewMvc.fadeInCloseBtn(1000)
                }, delay * 1000)
            }
        }
    }

    /**
     * Shows the app name as title and the message as body, with a single OK button.
     */
    private fun showProblem(msg: String) {
        alertUseCase.showDialog(stringsWrapper.getString(R.string.app_name), msg)
                .positive(android.R.string.ok)
                .show()
    }

    /**
     * For example, "7" stores 7 under trial_length. Null, empty, "0" and non-numeric text store
     * nothing and keep any earlier value, because NumberFormatException is swallowed.
     */
    private fun storeTrialLength(svalue: String?) {
        try {
            if (!Utils.isEmpty(svalue)) {
                val value = java.lang.Long.parseLong(svalue);
                if (value > 0) {
                    preferenceUseCase.setSharedPreference("trial_length", value)
                }
            }
        } catch (e: NumberFormatException) {
        }
    }
}
