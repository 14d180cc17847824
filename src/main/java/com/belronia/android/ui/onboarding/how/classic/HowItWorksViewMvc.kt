/*
 * Defines the contract between the classic onboarding screen and the code that drives it. The
 * nested Listener reports continue presses and circle-menu button events. The methods let the
 * caller theme the wheel, drive the pager, set the background and edit the circle-menu buttons and
 * labels by index.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.belronia.android.data.WheelTheme
import com.belronia.android.feature.WheelThemeUseCase
import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface HowItWorksViewMvc : ObservableViewMvc<HowItWorksViewMvc.Listener> {

    interface Listener {
        fun onContinueButtonPressed()
        /**
         * In the implementation this fires when the button's click animation ends, after
         * onCircleMenuButtonAnimationStart has fired with the same index.
         */
        fun onCircleMenuButtonClicked(index: Int)
        fun onCircleMenuButtonAnimationStart(index: Int)
    }

    fun applyWheelTheme(wheelThemeUseCase: WheelThemeUseCase, theme: WheelTheme)

    fun setAdapter(mPagerAdapter: HowItWorksAdapter)

    fun setBackgroundColor(@ColorRes resId: Int)
    fun setBackgroundRes(@DrawableRes res: Int)

    fun openCircleMenu(open: Boolean)
    fun setCircleMenuViewVisible(visible: Boolean)
    fun setCircleMenuViewColorStateList(index: Int, @ColorRes resId: Int)
    fun setCircleMenuViewDrawable(index: Int, drawable: Drawable?)
    fun setCircleMenuViewLabel(index: Int, text: String?)
    /**
     * Counts the menu labels, which bounds the valid index values for the per-index circle-menu
     * setters.
     */
    fun getMenuSize(): Int

    fun notifyAdapterContentsChanged()
    fun setPagerCurrentItem(index: Int)

    fun setProgressBarVisible(visible: Boolean)
}
