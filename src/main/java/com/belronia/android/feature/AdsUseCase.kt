/*
 * Declares the ad contract the screen uses. Observers learn when ads turn on or off. Banner and
 * reward ads are handed out as Controllers, and each Controller reports loading, completion and
 * failure to its own ControllerListener observers. Activity results are passed in through
 * onActivityResult.
 */
package com.belronia.android.feature

import android.content.Intent
import android.view.ViewGroup

import com.belronia.libs.recover.common.observable.BaseObservable

interface AdsUseCase : BaseObservable<AdsUseCase.Listener> {

    interface Listener {
        fun onAdsActiveChanged(hasAds: Boolean)
    }

    interface ControllerListener {
        fun onAdLoaded(controller: Controller)

        fun onRewardAdCompleted()

        fun onRewardAdFailToShow(msg: String)

        fun onRewardAdFailed(msg: String)
    }

    interface Controller : BaseObservable<ControllerListener> {
        /**
         * The default body does nothing, so a controller that doesn't override it ignores the
         * request.
         */
        fun sendToBack(bringToBackLayer: Boolean) {}

        fun show(): Controller

        fun onDestroy()

        fun remove()
    }

    fun loadBannerAdIfRequired(group: ViewGroup?, onCreated: (Controller) -> Unit)

    fun loadRewardAd(): Controller

    fun showRewardAd(controller: Controller?)

    fun showTestPage()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    val isTestingMode: Boolean
}
