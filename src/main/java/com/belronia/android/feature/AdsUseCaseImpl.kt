/*
 * Picks an ad network from remote config flags, builds banner and reward controllers for the
 * activity, and logs each outcome. Reward controllers register this object as their listener.
 * Completion grants the reward and clears the paywall notification. Failure falls back to the
 * app's own video, and if that isn't played, the user is rewarded anyway. Whether ads apply comes
 * from FeatureUseCase's hasAds callback, and feature changes are compared with the last known
 * value before listeners hear of them.
 */
package com.belronia.android.feature

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.feature.internal.ViewControllerBannerListener
import com.belronia.android.feature.internal.ViewControllerBannerTapDaq
import com.belronia.android.feature.internal.ViewControllerRewardEmpty
import com.belronia.android.feature.internal.ViewControllerRewardTapDaq
import com.belronia.android.feature.internal.ViewControllerRewardTapJoy
import com.belronia.android.feature.internal.ours.OurVideoUseCase
import com.belronia.android.feature.internal.tapdaq.TapDaqUseCase
import com.belronia.android.feature.internal.tapdaq.TapDaqUseCaseImpl
import com.belronia.android.feature.internal.tapjoy.TapJoyUseCase
import com.belronia.android.feature.internal.tapjoy.TapJoyUseCaseImpl
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.notification.NotificationBaseUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class AdsUseCaseImpl(
    private val act: AppCompatActivity,
    private val featureUseCase: FeatureUseCase,
    private val rewardUseCase: RewardUseCase,
    private val notifyUseCase: NotificationBaseUseCase,
    private val events: EventsUseCase,
    private val ourVideoUseCase: OurVideoUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val prefHelper: PrefHelper
) : BaseObservableImpl<AdsUseCase.Listener>(), AdsUseCase,
    AdsUseCase.ControllerListener, FeatureUseCase.Listener {

    /**
     * Starts as false, so a first hasAds result of false is never reported to listeners; only a
     * change from this stored value is.
     */
    private var lastHasAds = false
    /**
     * Read once on first access and cached for the object's life, so remote config values fetched
     * afterwards are not seen by either flag.
     */
    private val useTapJoy: Boolean by lazy { remoteUseCase.getBoolean("use_tap_joy") }
    private val useTapDaq: Boolean by lazy { remoteUseCase.getBoolean("use_tap_daq") }

    private var bannerInitializing: AtomicBoolean = AtomicBoolean(false)
    private val tapJoyUseCase: TapJoyUseCase by LifecycleLazy(act.lifecycle) { TapJoyUseCaseImpl(act) }
    private val tapDaqUseCase: TapDaqUseCase by LifecycleLazy(act.lifecycle) { TapDaqUseCaseImpl(act) }

    init {
        // Subscribing at construction is what lets onFeatureChanged re-run the hasAds check below.
        featureUseCase.registerListener(this)
    }

    private val backdoorActivated: Boolean get() = prefHelper.backdoorEnabled

    /**
     * Callbacks bound to one container. A loaded banner is shown only if that container is still
     * VISIBLE at that moment, so a container set to GONE or INVISIBLE meanwhile stays empty.
     */
    private inner class GeneralBannerListener(private val viewGroup: ViewGroup)
        : ViewControllerBannerListener {
        override fun onBannerAdLoaded(controller: AdsUseCase.Controller) {
            Timber.d("onBannerAdLoaded")
            events.logEvent(EventData.AD_LOADED)
            if (viewGroup.visibility == View.VISIBLE) {
                controller.show()
            }
        }

        override fun onBannerAdFailedToShow(msg: String) {
            Timber.e("Banner Ad failed to load: $msg")
            events.logEvent(EventData.AD_FAILED(msg))
        }

        override fun onBannerAdClicked() {
            events.logEvent("banner_ad_clicked")
        }
    }

    @Synchronized
    private fun loadBannerAd(group: ViewGroup, function: (AdsUseCase.Controller) -> Unit) {
        // Only TapDaq provides banners. With that flag off, function is never called, and the
        // caller gets no controller even though loadBannerAdIfRequired has already made the
        // container visible.
        if (useTapDaq) {
            Timber.d("loadBannerAd using TapDaq")
            function.invoke(ViewControllerBannerTapDaq(tapDaqUseCase, group, GeneralBannerListener(group)))
        }
    }

    /**
     * Grants the reward with reason AD_LACK_OF_INVENTORY although no ad was watched, then clears
     * the paywall notification as the success path does.
     */
    private fun onRewardAnyway() {
        events.logEvent("reward_ad_fail_but_rewarded_anyway")
        rewardUseCase.onAdRewardsTaskFinished(RewardUseCase.Reason.AD_LACK_OF_INVENTORY)
        notifyUseCase.clearPaywallNotification()
    }

    // 44 is the request code for playing our own video
    private fun onRewardFail() {
        // Short-circuit order: playOurVideo is attempted only when remote config allows it. The
        // user is rewarded anyway either when remote config says no or when playOurVideo returns
        // false.
        if (!ourVideoUseCase.remoteIndicatesShouldPlay ||
            !ourVideoUseCase.playOurVideo(44)) {
            onRewardAnyway()
        }
    }

    /**
     * Reflects the backdoorEnabled preference and is read again from prefHelper on each access.
     */
    override val isTestingMode: Boolean get() = backdoorActivated

    @Synchronized
    override fun loadBannerAdIfRequired(group: ViewGroup?, onCreated: (AdsUseCase.Controller) -> Unit) {
        // Calls made while a hasAds check is still pending are dropped. The flag is cleared only
        // inside the hasAds callback; a call without a container returns before setting it.
        if (bannerInitializing.get()) {
            Timber.d("loadBannerAdIfRequired: already initializing - ignored")
            return
        }
        group ?: return
        bannerInitializing.set(true)
        featureUseCase.hasAds { hasAds ->
            Timber.d("loadBannerAdIfRequired()->$hasAds")
            if (hasAds) {
                // The container is made visible before loading so that GeneralBannerListener's
                // visibility check passes when the banner arrives.
                group.visibility = View.VISIBLE
                loadBannerAd(group, onCreated)
            } else {
                group.visibility = View.GONE
            }
            bannerInitializing.set(false)
        }
    }

    override fun loadRewardAd(): AdsUseCase.Controller {
        // TapDaq wins when both flags are true. With neither flag set, an empty controller is
        // returned, so callers still get a non-null Controller.
        val ad = when {
            useTapDaq -> {
                Timber.d("loadRewardsAd using TapDaq")
                // The trailing lambda unregisters this object from the controller it is given; the
                // controller class decides when to call it.
                ViewControllerRewardTapDaq(tapDaqUseCase, events) { it.unregisterListener(this) }
            }
            useTapJoy -> {
                Timber.d("loadRewardsAd using TapJoy")
                ViewControllerRewardTapJoy(tapJoyUseCase, events) { it.unregisterListener(this) }
            }
            else -> {
                Timber.d("loadRewardAd: nothing enabled")
                ViewControllerRewardEmpty(events)
            }
        }
        // Registering here routes every controller's completion and failure into
        // onRewardAdCompleted, onRewardAdFailToShow and onRewardAdFailed below.
        ad.registerListener(this)
        return ad
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are ignored. RESULT_OK grants the reward and any other result does
        // not, but the paywall notification is cleared either way.
        if (requestCode == 44) {
            val success = resultCode == Activity.RESULT_OK
            events.logEvent("reward_ad_played_ours", "success", success)
            Timber.d("onActivityResult($requestCode, $resultCode), success=$success")
            if (success) {
                rewardUseCase.onAdRewardsTaskFinished(RewardUseCase.Reason.AD_LACK_OF_INVENTORY)
            }
            notifyUseCase.clearPaywallNotification()
        }
    }

    override fun onFeatureChanged() {
        // Example: lastHasAds is false and hasAds answers true, so true is stored and each
        // listener gets onAdsActiveChanged(true); a second true answer notifies nobody.
        featureUseCase.hasAds { hasAds ->
            Timber.d("featureChanged() hasAds -> $hasAds, lastState for Ads -> $lastHasAds")
            if (hasAds != lastHasAds) {
                Timber.d("onFeatureChanged(hasAds = $hasAds)")
                lastHasAds = hasAds
                listeners.forEach { it.onAdsActiveChanged(hasAds) }
            }
        }
    }

    // controller listener

    override fun onAdLoaded(controller: AdsUseCase.Controller) {
    }

    override fun onRewardAdCompleted() {
        events.logEvent(EventData.REWARD_AD_SUCCESS)
        // AD_SERVED marks a watched ad, unlike the AD_LACK_OF_INVENTORY grants made in the
        // fallback paths.
        rewardUseCase.onAdRewardsTaskFinished(RewardUseCase.Reason.AD_SERVED)
        notifyUseCase.clearPaywallNotification()
    }

    override fun onRewardAdFailToShow(msg: String) {
        events.logEvent("reward_ad_failed_to_show")
        Timber.d("Reward Ad failed to load: $msg")
        // This and onRewardAdFailed differ only in the event they log; both end in onRewardFail.
        onRewardFail()
    }

    override fun onRewardAdFailed(msg: String) {
        events.logEvent(EventData.REWARD_AD_FAILED)
        Timber.d("Reward Ad failed to load: $msg")
        onRewardFail()
    }

    override fun showRewardAd(controller: AdsUseCase.Controller?) {
        // Checks shouldPlayOurVideo here, while the failure path checks remoteIndicatesShouldPlay.
        // If the own video starts, the ad controller is not shown at all.
        val playedAlready = ourVideoUseCase.shouldPlayOurVideo && ourVideoUseCase.playOurVideo(44)
        if (playedAlready) return

        // A null controller with no own video played makes the call do nothing.
        controller ?: return
        controller.show()
    }

    override fun showTestPage() {
        // The test page exists only for TapDaq; otherwise the call only logs.
        if (useTapDaq) {
            tapDaqUseCase.showTestPage()
        } else {
            Timber.d("TAP DAQ NOT ENABLED")
        }
    }

}
