/*
 * Lists what a single how-it-works page can show: a title, a description and an image, each
 * settable from a resource id or from a direct value.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.belronia.libs.recover.common.observable.ViewMvc

interface HowItWorksFragmentViewMvc : ViewMvc {
    fun setDescription(@StringRes res: Int)

    fun setDescription(description: String?)

    fun setTitle(@StringRes res: Int)

    fun setTitle(title: String?)
    fun setImage(@DrawableRes id: Int)

    fun setImage(drawable: Drawable?)
}
