/*
 * Contract for checking whether the top banner should be displayed and for tearing it down, with a
 * settable banner and ads listener.
 */
package com.belronia.android.ui.main.support

import com.belronia.android.feature.AdsUseCase
import com.welmeno.materialcomponents.Banner

interface TopBannerUseCase {
    fun onDestroy()

    fun checkTopBannerDisplay()

    var topBanner: Banner?

    var adsListener: AdsUseCase.ControllerListener?
}
