/*
 * Reward ad controller backed by a TapDaq reward ad, which is created during construction with
 * this object as its reward listener. The init block calls remove on that ad right after it is
 * created. A loaded ad is reported to listeners with this instance as the controller. onDestroy
 * removes the ad and then hands this instance to onDestroyListener so the owner can drop it.
 */
package com.belronia.android.feature.internal

import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.internal.tapdaq.TapDaqUseCase
import com.belronia.android.party.events.EventsUseCase
import timber.log.Timber

class ViewControllerRewardTapDaq(
    tapDaqUseCase: TapDaqUseCase,
    events: EventsUseCase,
    private val onDestroyListener: (ViewControllerRewardTapDaq) -> Unit
) : ViewControllerRewardBase(events),
    AdsUseCase.Controller, TapDaqUseCase.RewardListener {


    /**
     * Must stay declared above the init block, because Kotlin runs property initializers and init
     * blocks in order and remove() reads this property.
     */
    private val tapDaqController = tapDaqUseCase.createRewardAd(this)

    init {
        remove()
    }

    /**
     * The ad is removed before the owner is notified, so the owner only sees a controller whose ad
     * is already removed.
     */
    override fun onDestroy() {
        remove()
        onDestroyListener(this)
    }

    override fun onRewardAdLoaded() {
       super.onRewardAdLoaded(this)
    }


    override fun remove() {
        tapDaqController.remove()
    }

    /**
     * Reward ads have no container to hide, so this is left empty.
     */
    override fun sendToBack(back: Boolean) {
    }

    override fun show(): AdsUseCase.Controller {
        Timber.d("show() called")
        tapDaqController.show()
        return this
    }

    companion object {
        private val TAG: String? = ViewControllerRewardTapDaq::class.simpleName
    }
}
