package com.belronia.android.ui.main.support

import com.belronia.android.feature.AdsUseCase
import com.welmeno.materialcomponents.Banner

interface TopBannerUseCase {
    fun onDestroy()

    fun checkTopBannerDisplay()

    fun setTopBanner(topBanner: Banner)

    fun setAdsListener(adsListener: AdsUseCase.ControllerListener)
}
