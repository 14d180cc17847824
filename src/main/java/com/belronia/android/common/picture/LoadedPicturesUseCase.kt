/*
 * Exposes a number of pictures and a drawable resource id for each index.
 */
package com.belronia.android.common.picture

import androidx.annotation.DrawableRes

interface LoadedPicturesUseCase
{
    val count: Int
    @DrawableRes
    fun queryPicture(index: Int): Int
}
