/*
 * Wraps a TapDaq banner placed in a given ViewGroup as an AdsUseCase.Controller. The banner is
 * created during construction with this object as its listener. Its click, load and load-failure
 * callbacks are forwarded to the ViewControllerBannerListener, and the loaded callback passes this
 * controller along. The container's visibility is driven by show, remove and sendToBack, and
 * onDestroy only calls remove.
 */
package com.belronia.android.feature.internal

import android.view.View
import android.view.ViewGroup
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.internal.tapdaq.TapDaqUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.tapdaq.sdk.common.TMAdError
import timber.log.Timber

class ViewControllerBannerTapDaq(
    tapDaqUseCase: TapDaqUseCase,
    private val viewGroup: ViewGroup,
    private val listener: ViewControllerBannerListener
) : BaseObservableImpl<AdsUseCase.ControllerListener>(), AdsUseCase.Controller,
    TapDaqUseCase.BannerListener {

    private val tapDaqController = tapDaqUseCase.createBannerAd(viewGroup, this)

    override fun onBannerAdClicked() {
        listener.onBannerAdClicked()
    }

    override fun onBannerAdFailedToLoad(error: TMAdError) {
        // A load failure is reported as a failure to show, and only its message is passed on.
        listener.onBannerAdFailedToShow(error.errorMessage)
    }

    override fun onBannerAdLoaded() {
        listener.onBannerAdLoaded(this)
    }

    override fun onBannerAdWillDisplay() {
        Timber.d("BannerAdWillDisplay")
    }

    override fun onDestroy() {
        remove()
    }

    /**
     * Detaches the banner from the container and hides the container.
     */
    override fun remove() {
        tapDaqController.removeFrom(viewGroup)
        viewGroup.visibility = View.GONE
    }

    /**
     * Only toggles the container's visibility; the banner stays attached, so passing false makes
     * it visible again without calling show.
     */
    override fun sendToBack(back: Boolean) {
        if (back) {
            viewGroup.visibility = View.GONE
        } else viewGroup.visibility = View.VISIBLE
    }

    override fun show(): AdsUseCase.Controller {
        tapDaqController.show()
        viewGroup.visibility = View.VISIBLE
        return this
    }
}
