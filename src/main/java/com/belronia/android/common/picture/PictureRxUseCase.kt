/*
 * Declares picture work done for views in the background: blurring a bitmap into an ImageView,
 * loading a contact's picture by phone number in place of the initials, and the PictureUseCase
 * behind both.
 */
package com.belronia.android.common.picture

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView

interface PictureRxUseCase
{

    //////////////////////////////////////////////////////////////////////////////////////
    /* helpers */
    //////////////////////////////////////////////////////////////////////////////////////

    fun fastBlur(imageView: ImageView, bitmap: Bitmap, radius: Int)

    fun setContactBitmapClearInitials(imageView: ImageView, initalsView: TextView, phoneNumber: String, size: Int)


    val pictureUseCase: PictureUseCase
}
