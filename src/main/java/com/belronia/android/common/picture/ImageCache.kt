/*
 * Declares an in-memory bitmap cache keyed by a String, Long or Int, with overloads whose rounded,
 * overlay and size arguments let one key hold several rendered variants, plus clear to drop every
 * entry.
 */
package com.belronia.android.common.picture

import android.graphics.Bitmap

interface ImageCache
{
    fun clear()
    fun addBitmapToMemoryCache(key: String, bitmap: Bitmap)
    fun addBitmapToMemoryCache(key: Long, rounded: Boolean, overlay : Boolean, size : Int, bitmap: Bitmap)
    fun addBitmapToMemoryCache(key: Int, rounded: Boolean, bitmap: Bitmap)
    fun addBitmapToMemoryCache(key: String, rounded: Boolean, overlay : Boolean, size : Int, bitmap: Bitmap)
    fun getBitmapFromMemCache(key: Long, rounded: Boolean, overlay: Boolean, size: Int,): Bitmap?
    fun getBitmapFromMemCache(key: Int, rounded: Boolean): Bitmap?
    fun getBitmapFromMemCache(key: String, rounded: Boolean, overlay: Boolean, size: Int): Bitmap?
    fun getBitmapFromMemCache(key: String): Bitmap?
}
