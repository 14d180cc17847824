/*
 * Callbacks from a banner controller to its owner; the loaded callback hands over the controller
 * so the owner can show or remove it.
 */
package com.belronia.android.feature.internal

import com.belronia.android.feature.AdsUseCase

interface ViewControllerBannerListener {
    fun onBannerAdClicked()
    fun onBannerAdFailedToShow(errorMessage: String)
    fun onBannerAdLoaded(controller: AdsUseCase.Controller)
}
