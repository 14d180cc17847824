/*
 * Declares the demo-call screen's view contract: a controller pushes switch states, contact
 * bitmaps and background or backplane images in through the setters, and the nested Listener
 * reports switch changes and button taps back out.
 */
package com.belronia.android.ui.onboarding.how.enhanced

import android.graphics.Bitmap

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface DemoCallViewMvc : ObservableViewMvc<DemoCallViewMvc.Listener> {

    /**
     * Callbacks raised by user input; the Checked methods carry the switch's new state.
     */
    interface Listener {
        fun onLoadedPicturesChecked(checked: Boolean)
        fun onActivateChecked(checked: Boolean)
        fun onKnownClicked()
        fun onUnknownClicked()
        fun onDoneClicked()
    }

    fun setActivated(activated: Boolean)

    fun setPicturesLoaded(loaded: Boolean)

    fun setKnownContactImage(bitmap: Bitmap)

    fun setUnknownContactImage(bitmap: Bitmap)

    fun setBackgroundColor(@ColorRes colorRes: Int)

    fun setBackgroundResource(@DrawableRes drawableRes: Int)

    fun clearBackplaneImage()

    fun setBackplaneImage(@DrawableRes drawableRes: Int)
}
