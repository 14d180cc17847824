/*
 * A reward controller that does nothing: show returns itself without displaying anything, and
 * remove, sendToBack and onDestroy are empty, so nothing in this class starts any ad callbacks.
 */
package com.belronia.android.feature.internal

import com.belronia.android.feature.AdsUseCase
import com.belronia.android.party.events.EventsUseCase

class ViewControllerRewardEmpty(
    events: EventsUseCase
) :
    ViewControllerRewardBase(events),
    AdsUseCase.Controller {
    init {
        remove()
    }

    override fun onDestroy() {
    }

    override fun remove() {
    }

    override fun sendToBack(back: Boolean) {
    }

    override fun show(): AdsUseCase.Controller {
        return this
    }
}
