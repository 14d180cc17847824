/*
 * Contract for a single draggable bubble image. It reports touch down, move and up to its
 * listeners and lets its owner scale it, tint it and set its image or background.
 */
package com.belronia.android.call.ui.bubble.item

import android.content.res.ColorStateList
import android.graphics.Bitmap

import androidx.annotation.DrawableRes

import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface BubbleItemImageViewMvc : ObservableViewMvc<BubbleItemImageViewMvc.Listener> {

    /**
     * The implementation passes screen-raw coordinates, not view-local ones, so a listener can
     * move the bubble in screen space.
     */
    interface Listener {
        fun onTouchDown(view: BubbleItemImageViewMvc, x: Float, y: Float)
        fun onTouchMove(view: BubbleItemImageViewMvc, x: Float, y: Float)
        fun onTouchUp(view: BubbleItemImageViewMvc, x: Float, y: Float)
    }

    var tag: String?

    fun shrink()
    fun fullSize()

    fun setBackground(@DrawableRes drawable: Int)

    fun setBackgroundTintList(colorStateList: ColorStateList?)

    fun setImageTintList(colorStateList: ColorStateList?)

    fun setBitmap(@DrawableRes resId: Int)
    fun setBitmap(bitmap: Bitmap)
}
