/*
 * Declares the contract for loading, caching and transforming bitmaps for contacts, resources and
 * files, and for placing a drawable into an ImageView. Contact images are looked up by id or
 * address, either from cache only or through a fuller load, with overlay, rounding and size
 * options; memory-cache methods take a string key, optionally with a rounded flag.
 */
package com.belronia.android.common.picture

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes

/**
 * Interface working with pictures
 */
interface PictureUseCase {

    /**
     * Every field has a default, so Specifier() asks for no size, no overlay, contact id 0, no
     * address and a rounded image.
     */
    data class Specifier(
        val imageSize: ImageSize? = null,
        val overlay: Boolean = false,
        val contactId: Long = 0L,
        val address: String? = null,
        val rounded: Boolean = true
    )

    /**
     * Sealed, so a when over it can be exhaustive without an else; WIDTH carries an explicit
     * width.
     */
    sealed class ImageSize {
        object VERY_LARGE : ImageSize()
        object LARGE : ImageSize()
        object MEDIUM : ImageSize()
        object SMALL : ImageSize()
        data class WIDTH(val width: Int) : ImageSize()
    }

    fun getContactBitmapFromCache(
        contactId: Long,
        overlay: Boolean,
        rounded: Boolean,
        size: Int
    ): Bitmap?
    fun getContactBitmapFromCache(
        address: String,
        forList: Boolean,
        rounded: Boolean,
        size: Int
    ): Bitmap?
    fun getContactBitmap(
        contactId: Long,
        overlay: Boolean,
        rounded: Boolean,
        size: Int
    ): Bitmap?
    fun getContactBitmap(
        address: String?,
        overlay: Boolean,
        rounded: Boolean,
        size: Int
    ): Bitmap?
    fun hasContactBitmap(contactId: Long): Boolean
    fun getRoundedShape(source: Bitmap): Bitmap
    fun getResourceBitmap(id: Int): Bitmap?
    fun getContactColoredCircle(defaultIndex: Int): Int
    fun getBitmapFromMemCache(key: String, rounded: Boolean): Bitmap?
    fun getBitmapFromMemCache(key: String): Bitmap?
    fun addBitmapToMemCache(key: String, bitmap: Bitmap)
    fun addBitmapToMemCache(key: String, rounded: Boolean, bitmap: Bitmap)
    fun fastBlur(sentBitmap: Bitmap, radius: Int): Bitmap
    /**
     * Called with only resourceId, this asks for an unrounded bitmap with width, height and yInset
     * all 0.
     */
    fun getBitmapFromXmlResource(
        @DrawableRes resourceId: Int,
        rounded: Boolean = false,
        width: Int = 0,
        height: Int = 0,
        yInset: Int = 0
    ): Bitmap?
    fun getContactBodyImage(defaultIndex: Int = -1): Int
    fun getBitmapFromCacheOrUrl(filePath: String, rounded: Boolean): Bitmap?
    fun placeImage(iv: ImageView, @DrawableRes imageResource: Int)
}
