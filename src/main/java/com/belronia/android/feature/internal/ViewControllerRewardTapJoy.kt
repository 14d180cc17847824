/*
 * Wraps a TapJoy controller, created once from the use case with this wrapper passed in, as an
 * AdsUseCase.Controller: show() forwards to it and returns this, and remove() dismisses it.
 */
package com.belronia.android.feature.internal

import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.internal.tapjoy.TapJoyUseCase
import com.belronia.android.party.events.EventsUseCase

class ViewControllerRewardTapJoy(
        tapJoyUseCase: TapJoyUseCase,
        events: EventsUseCase,
        private val onDestroyListener: (ViewControllerRewardTapJoy) -> Unit)
    : ViewControllerRewardBase(events), AdsUseCase.Controller {

    private val tapJoyController = tapJoyUseCase.create(this)

    /**
     * Dismisses the ad before telling the owner, which receives this wrapper.
     */
    override fun onDestroy() {
        remove()
        onDestroyListener.invoke(this)
    }

    override fun remove() {
        tapJoyController.dismiss()
    }

    override fun show(): AdsUseCase.Controller {
        tapJoyController.show()
        return this
    }

    override fun sendToBack(back: Boolean) {
    }
}
