/*
 * Declares a factory for banner and reward ad controllers plus a test page, with listener
 * interfaces for load, display, click, failure and reward events.
 */
package com.belronia.android.feature.internal.tapdaq

import android.view.ViewGroup
import com.tapdaq.sdk.common.TMAdError

interface TapDaqUseCase {

    fun createBannerAd(adView: ViewGroup, listener: BannerListener): BannerController

    fun createRewardAd(listener: RewardListener): RewardController

    fun showTestPage()

    interface BannerListener {

        fun onBannerAdClicked()

        fun onBannerAdFailedToLoad(error: TMAdError)

        fun onBannerAdLoaded()

        fun onBannerAdWillDisplay()
    }

    interface BannerController {

        fun removeFrom(view: ViewGroup)

        fun show()
    }

    /**
     * Separates a load failure from a failure to show, and a declined offer from an earned reward.
     */
    interface RewardListener {

        fun onRewardAdClosed()

        fun onRewardAdFailed(error: String)

        fun onRewardAdFailedToShow(error: String)

        fun onRewardAdLoaded()

        fun onUserDeclined()

        fun onUserEarnedReward()

    }

    interface RewardController {

        fun remove()

        fun show()

    }
}
