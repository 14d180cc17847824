/*
 * Base for reward ad controllers that receives reward ad callbacks and passes each on to every
 * registered AdsUseCase.ControllerListener. A user declining is logged as an event instead of
 * being forwarded to listeners.
 */
package com.belronia.android.feature.internal

import com.belronia.android.feature.AdsUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl

open class ViewControllerRewardBase(
    private val events: EventsUseCase
) : BaseObservableImpl<AdsUseCase.ControllerListener>(),
    ViewControllerRewardListener {
    /**
     * Closing is not relayed; listeners get no callback for it.
     */
    override fun onRewardAdClosed() {
    }

    override fun onRewardAdFailed(msg: String) {
        listeners.forEach {
            it.onRewardAdFailed(msg)
        }
    }

    override fun onRewardAdFailedToShow(msg: String) {
        listeners.forEach {
            it.onRewardAdFailToShow(msg)
        }
    }

    /**
     * Open so that subclasses can pass themselves as the loaded controller.
     */
    open fun onRewardAdLoaded(controller: AdsUseCase.Controller) {
        listeners.forEach {
            it.onAdLoaded(controller)
        }
    }

    open fun onUserDeclined() {
        events.logEvent("user_declined_rewards")
    }

    override fun onUserEarnedReward() {
        listeners.forEach {
            it.onRewardAdCompleted()
        }
    }
}
