/*
 * Runs the Tapdaq SDK for one activity. Construction registers a lifecycle observer, builds the
 * SDK config (consent and age flags from the EU check, auto reload, the account id) and starts
 * initialization, which reports back through a listener; the activity's destroy event terminates
 * the SDK. Banner and reward controllers are their own SDK listeners: if built before
 * initialization succeeds they are parked in the delayed fields and loaded from didInitialise,
 * otherwise they load at once. Each records readiness from load callbacks and turns an early
 * show() into a flag that didLoad acts on, and the reward controller tries an interstitial when
 * the rewarded video fails to load.
 */
package com.belronia.android.feature.internal.tapdaq

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.belronia.android.R
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.facebook.ads.AdSettings
import com.tapdaq.sdk.STATUS
import com.tapdaq.sdk.TMBannerAdView
import com.tapdaq.sdk.Tapdaq
import com.tapdaq.sdk.TapdaqConfig
import com.tapdaq.sdk.common.TMAdError
import com.tapdaq.sdk.common.TMBannerAdSizes
import com.tapdaq.sdk.helpers.TLog
import com.tapdaq.sdk.helpers.TLogLevel
import com.tapdaq.sdk.listeners.TMAdListener
import com.tapdaq.sdk.listeners.TMInitListener
import com.tapdaq.sdk.model.rewards.TDReward
import timber.log.Timber

class TapDaqUseCaseImpl(val activity: AppCompatActivity) : TapDaqUseCase, LifecycleObserver {

    companion object {

        /**
         * When true, init registers the test devices and didInitialise raises the SDK log level to
         * DEBUG.
         */
        private const val DEBUG = false

        /**
         * Ids passed to the SDK and to Facebook's AdSettings as test devices, only when DEBUG is
         * true.
         */
        private val testPhones = listOf(
                "730C5B952DDEDC5E3106758D66372EF2",
                "3B933A48626CF360EBA3DE556991DA28",
                "ab235c67-58ae-43b9-9fbe-f81005c85a1b"
        )
    }

    /**
     * Computed once at construction; it picks which consent and age-restricted statuses go into
     * the config.
     */
    private val isWithinEU: Boolean = Utils.isInEU(activity)
    /**
     * Set only by didInitialise. Controllers built while it is false are parked; if initialization
     * fails it stays false and nothing here loads them.
     */
    private var initialized = false
    /**
     * Holds the latest pending controller of each kind. A pending banner keeps the one it
     * replaced and loads it from its own init(); a pending rewards controller replaces any
     * earlier pending one, which is then never loaded.
     */
    private var delayedControllerBanner: BannerViewController? = null
    private var delayedRewardsController: RewardsViewController? = null

    /**
     * Keeps the text after the first '@', so a default toString() such as "Foo@1a2b" logs as
     * "1a2b"; with no '@' the whole string is kept.
     */
    private fun logWithInstance(log: String, message: String) {
        Timber.d("$message  ${log.substringAfter("@")}")
    }

    /**
     * Registers the observer first so onDestroy fires on the activity's destroy event, then builds
     * the config and starts initialization.
     */
    init {
        // Listen for lifecycle events
        activity.lifecycle.addObserver(this)

        val tapdaqConfig = TapdaqConfig()

        // Registers the same id list under each of the listed codes and with Facebook's
        // AdSettings.
        if (DEBUG) {
            Timber.d("Adding test devices")
            tapdaqConfig.registerTestDevices(1, testPhones)
            tapdaqConfig.registerTestDevices(8, testPhones)
            tapdaqConfig.registerTestDevices(5, testPhones)
            tapdaqConfig.registerTestDevices(2, testPhones)
            tapdaqConfig.registerTestDevices(4, testPhones)
            tapdaqConfig.registerTestDevices(0, testPhones)
            testPhones.forEach { AdSettings.addTestDevice(it) }
        }

        // Set consent status
        if (isWithinEU) {
            // Inside the EU both consent and age-restricted status are TRUE; otherwise only
            // age-restricted is set, to FALSE, and consent keeps the config's default.
            tapdaqConfig.setConsentStatus(STATUS.TRUE)
            tapdaqConfig.setAgeRestrictedUserStatus(STATUS.TRUE)
            logWithInstance(toString(), "Initializing (in EU=true)")
        } else {
            tapdaqConfig.setAgeRestrictedUserStatus(STATUS.FALSE)
            logWithInstance(toString(), "Initializing (in EU=false)")
        }

        // Turns on the SDK's automatic ad reloading, then sets the account id as user id and
        // forwards it.
        tapdaqConfig.setAutoReloadAds(true)
        tapdaqConfig.setUserId(Utils.getAccountId(activity))
        tapdaqConfig.setForwardUserId(true)

        val manager = Tapdaq.getInstance()
        manager.initialize(
                activity,
                activity.getString(R.string.tapdaq_application_id),
                activity.getString(R.string.tapdaq_client_id),
                tapdaqConfig,
                object : TMInitListener() {
                    override fun didInitialise() {
                        super.didInitialise()
                        // In this object expression toString() resolves to the listener's own, not
                        // the use case's, so this log carries a different suffix from the ones
                        // above.
                        logWithInstance(toString(), "Initialized Successfully")
                        // Set before the parked controllers are drained, so any controller built
                        // from here on loads in its own init block instead of being parked.
                        initialized = true
                        // Banner init() first loads the banner this one displaced, which loads the
                        // one before it, so parked banners load oldest first.
                        delayedControllerBanner?.let {
                            it.init()
                            delayedControllerBanner = null
                        }
                        delayedRewardsController?.let {
                            it.init()
                            delayedRewardsController = null
                        }

                        if (DEBUG) {
                            Timber.d("Setting DEBUG log level")
                            TLog.setLoggingLevel(TLogLevel.DEBUG)
                        }
                    }

                    // Failure is only logged: initialized stays false and the parked controllers
                    // stay in their fields.
                    override fun didFailToInitialise(error: TMAdError?) {
                        super.didFailToInitialise(error)
                        Timber.d("Initialize fail $error")
                    }
                }
        )
    }

    /**
     * Building a controller starts its load, or parks it until initialization succeeds; the same
     * holds for createRewardAd.
     */
    override fun createBannerAd(adView: ViewGroup, listener: TapDaqUseCase.BannerListener): TapDaqUseCase.BannerController {
        return BannerViewController(adView, listener)
    }

    override fun createRewardAd(listener: TapDaqUseCase.RewardListener): TapDaqUseCase.RewardController {
        return RewardsViewController(listener)
    }

    /**
     * Called through the observer registered in init when the activity is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        logWithInstance(activity.toString(), "onDestroy()")
        Tapdaq.getInstance().onTerminate(activity)
    }

    override fun showTestPage() {
        Tapdaq.getInstance().startTestActivity(activity)
    }

    /**
     *  Present a rewarded video or interstitial ad
     */
    inner class RewardsViewController(
            private val listener: TapDaqUseCase.RewardListener) : TMAdListener(), TapDaqUseCase.RewardController {

        /**
         * Used only by remove(); rewarded videos and interstitials are shown through the Tapdaq
         * singleton, not through this view.
         */
        private val adViewDelegate = LifecycleLazy(activity.lifecycle) {
            TMBannerAdView(activity)
        }
        /**
         * Allows one interstitial fallback per init(); didFailToLoad clears it and init() sets it
         * again.
         */
        private var loadInterstitialOnError = true
        private var isInterstitialReady = false
        private var isRewardedVideoReady = false
        /**
         * Set when show() finds nothing ready; didLoad acts on it, and a final load failure
         * reports it through onRewardAdFailed.
         */
        private var showWhenReady = false

        init {
            // Load now, or once the SDK has finished initializing
            if (initialized) {
                init()
            } else {
                delayedRewardsController = this
            }
        }

        private fun getAdView(): TMBannerAdView = adViewDelegate.value

        fun isRewardedVideoReady(): Boolean = isRewardedVideoReady

        fun isInterstitialReady(): Boolean = isInterstitialReady

        fun setRewardedVideoReady(ready: Boolean) {
            isRewardedVideoReady = ready
        }

        fun setInterstitialReady(ready: Boolean) {
            isInterstitialReady = ready
        }

        /**
         * Skips the request when the activity is finishing or destroyed, but still re-arms the
         * interstitial fallback.
         */
        fun init() {
            logWithInstance(toString(), "RewardsViewController.init()")
            if (!activity.isDestroyed && !activity.isFinishing) {
                Tapdaq.getInstance().loadRewardedVideo(
                        activity,
                        "reward_ad_placement",
                        this)
            }
            loadInterstitialOnError = true
        }

        override fun show() {
            // Rewarded video wins over interstitial when both are ready; with neither, the request
            // waits for didLoad.
            when {
                isRewardedVideoReady() -> {
                    logWithInstance(toString(), "RewardsViewController.show() RewardedAd")
                    Tapdaq.getInstance().showRewardedVideo(
                            activity,
                            "reward_ad_placement",
                            this)
                }
                isInterstitialReady() -> {
                    logWithInstance(toString(), "RewardsViewController.show() Interstitial")
                    Tapdaq.getInstance().showInterstitial(
                            activity,
                            "reward_ad_placement",
                            this
                    )
                }
                else -> {
                    logWithInstance(toString(), "RewardsViewController.show(): WHEN READY")
                    showWhenReady = true
                }
            }
        }

        override fun remove() {
            try {
                logWithInstance(toString(), "RewardsViewController.remove()")
                getAdView().destroy(activity)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Runs for rewarded and interstitial loads alike, since both use this listener, and
         * re-reads both readiness flags from the SDK instead of relying on which load finished.
         */
        override fun didLoad() {
            setRewardedVideoReady(
                    Tapdaq.getInstance().isRewardedVideoReady(
                            activity,
                            "reward_ad_placement"))
            setInterstitialReady(
                    Tapdaq.getInstance().isInterstitialReady(
                    activity,
                    "reward_ad_placement"))

            logWithInstance(toString(), "RewardsViewController.didLoad() rewarded=${isRewardedVideoReady()} interstitial=${isInterstitialReady()}")
            listener.onRewardAdLoaded()

            if (showWhenReady) {
                Timber.d("Show called from did Load")
                show()
                // Cleared after show() returns, so this deferred request is served once; if show()
                // found nothing ready and set it again, this clears it.
                showWhenReady = false
            }
        }

        /**
         * A rewarded load failure loads one interstitial with this same listener. If that also
         * fails, a pending show() is told through onRewardAdFailed.
         */
        override fun didFailToLoad(error: TMAdError) {
            Timber.d("RewardsViewController.didFailToLoad: ${error.errorMessage} loadInterstitial=$loadInterstitialOnError")

            // Fall back to an interstitial once per load
            if (loadInterstitialOnError) {
                loadInterstitialOnError = false

                Tapdaq.getInstance().loadInterstitial(
                        activity,
                        "reward_ad_placement",
                        this)
            } else if (showWhenReady) {
                showWhenReady = false
                listener.onRewardAdFailed(error.errorMessage)
            }
        }

        override fun didFailToRefresh(error: TMAdError) {
            Timber.d("RewardsViewController.Failed to refresh the ad: ${error.errorMessage}")
        }

        // User clicked the ad
        override fun didClick() {
            Timber.d("RewardsViewController.onClick")
        }

        override fun didFailToDisplay(error: TMAdError) {
            Timber.d("RewardsViewController.Failed to display the ad: ${error.errorMessage}")
            listener.onRewardAdFailedToShow(error.errorMessage)
        }

        override fun didClose() {
            listener.onRewardAdClosed()
        }

        override fun onUserDeclined() {
            listener.onUserDeclined()
        }

        /**
         * didVerify, not didComplete, is what grants the reward to the listener.
         */
        override fun didVerify(reward: TDReward) {
            Timber.d("RewardsViewController.didVerify ${reward.eventId}, tag is ${reward.tag}")
            listener.onUserEarnedReward()
        }

        override fun didComplete() {
            Timber.d("RewardsViewController.didComplete ")
        }

        override fun didRewardFail(error: TMAdError) {
            listener.onRewardAdFailed(error.errorMessage)
        }
    }

    /**
     *  Present banner ad
     */
    inner class BannerViewController(
            private val view: ViewGroup,
            private val listener: TapDaqUseCase.BannerListener) : TMAdListener(), TapDaqUseCase.BannerController {

        private val adViewDelegate = LifecycleLazy(activity.lifecycle) {
            TMBannerAdView(activity)
        }
        /**
         * Set true by didLoad and never cleared here, so after the first load show() always
         * attaches the view.
         */
        private var isReady = false
        private var showWhenReady = false
        /**
         * The banner this one displaced from delayedControllerBanner; init() loads it first, so no
         * parked banner is lost.
         */
        private var pendingBefore: BannerViewController? = null

        init {
            // Load now, or once the SDK has finished initializing
            if (initialized) {
                init()
            } else {
                pendingBefore = delayedControllerBanner
                delayedControllerBanner = this
            }
        }

        private fun getAdView(): TMBannerAdView = adViewDelegate.value

        fun isReady(): Boolean = isReady

        fun setReady(ready: Boolean) {
            isReady = ready
        }

        /**
         * Trace with A and then B parked: B.init() calls A.init(), A loads, then B loads;
         * pendingBefore is cleared, so a repeat init() loads only this banner.
         */
        fun init() {
            pendingBefore?.init()
            pendingBefore = null
            if (!activity.isFinishing && !activity.isDestroyed) {
                logWithInstance(toString(), "BannerViewController.init()")
                getAdView().load(
                        activity,
                        "banner_ad_placement",
                        TMBannerAdSizes.STANDARD,
                        this)
            }
        }

        /**
         * Clears every child of the bound container first, so the banner is its only child.
         */
        override fun show() {
            if (isReady()) {
                logWithInstance(toString(), "BannerViewController.show()")
                view.removeAllViews()
                view.addView(getAdView())
            } else {
                logWithInstance(toString(), "BannerViewController.show(): WHEN READY")
                showWhenReady = true
            }
        }

        /**
         * Detaches from the given view, not necessarily the bound one, then destroys the ad view;
         * any exception is swallowed.
         */
        override fun removeFrom(view: ViewGroup) {
            try {
                logWithInstance(toString(), "BannerViewController.removeFrom()")
                view.removeView(getAdView())
                getAdView().destroy(activity)
            } catch (ignored: Exception) {
            }
        }

        override fun didLoad() {
            logWithInstance(toString(), "BannerViewController.didLoad()")
            setReady(true)
            listener.onBannerAdLoaded()

            // showWhenReady is never reset, so each later didLoad runs show() again, which clears
            // the container and re-adds the view.
            if (showWhenReady) {
                show()
            }
        }

        override fun didFailToLoad(error: TMAdError) {
            Timber.d("BannerViewController.didFailToLoad: ${error.errorMessage}")
            listener.onBannerAdFailedToLoad(error)
        }

        /**
         * Empties the bound container but leaves isReady true, so a later show() attaches the ad
         * view again.
         */
        override fun didFailToRefresh(error: TMAdError) {
            Timber.d("BannerViewController.Failed to refresh the ad: ${error.errorMessage}")
            view.removeAllViews()
        }

        override fun willDisplay() {
            Timber.d("BannerViewController.willDisplay")
            listener.onBannerAdWillDisplay()
        }

        // User clicked the ad
        override fun didClick() {
            listener.onBannerAdClicked()
        }

        /**
         * Only logged; the listener is not told.
         */
        override fun didFailToDisplay(error: TMAdError) {
            Timber.d("BannerViewController.Failed to display the ad: ${error.errorMessage}")
        }
    }
}
