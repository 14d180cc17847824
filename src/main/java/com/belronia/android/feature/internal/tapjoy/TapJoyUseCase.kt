/*
 * Exposes a factory that builds rewarded-ad controllers, which report outcomes to a
 * ViewControllerRewardListener.
 */
package com.belronia.android.feature.internal.tapjoy

import com.belronia.android.feature.internal.ViewControllerRewardListener

interface TapJoyUseCase {
    interface Controller {
        fun show()
        fun dismiss()
    }

    fun create(listener: ViewControllerRewardListener): Controller
}
