package com.belronia.android.common.picture

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache

/**
 * The app-wide [ImageCache]: an LRU memory cache sized to an eighth of the heap. Contact ids,
 * resource ids and numbers get separate key spaces, and each variant (rounded, overlay, size) is
 * its own entry.
 */
open class ImageCacheImpl(context: Context) : ImageCache
{
    private val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, bitmap: Bitmap): Int = bitmap.byteCount / 1024
    }

    override fun clear() {
        memoryCache.evictAll()
    }

    override fun addBitmapToMemoryCache(key: String, bitmap: Bitmap) {
        memoryCache.put(key, bitmap)
    }

    override fun addBitmapToMemoryCache(key: Long, rounded: Boolean, overlay: Boolean, size: Int, bitmap: Bitmap) {
        memoryCache.put(contactKey(key, rounded, overlay, size), bitmap)
    }

    override fun addBitmapToMemoryCache(key: Int, rounded: Boolean, bitmap: Bitmap) {
        memoryCache.put(resourceKey(key, rounded), bitmap)
    }

    override fun addBitmapToMemoryCache(key: String, rounded: Boolean, overlay: Boolean, size: Int, bitmap: Bitmap) {
        memoryCache.put(numberKey(key, rounded, overlay, size), bitmap)
    }

    override fun getBitmapFromMemCache(key: Long, rounded: Boolean, overlay: Boolean, size: Int): Bitmap? =
        memoryCache.get(contactKey(key, rounded, overlay, size))

    override fun getBitmapFromMemCache(key: Int, rounded: Boolean): Bitmap? =
        memoryCache.get(resourceKey(key, rounded))

    override fun getBitmapFromMemCache(key: String, rounded: Boolean, overlay: Boolean, size: Int): Bitmap? =
        memoryCache.get(numberKey(key, rounded, overlay, size))

    override fun getBitmapFromMemCache(key: String): Bitmap? = memoryCache.get(key)

    private fun contactKey(id: Long, rounded: Boolean, overlay: Boolean, size: Int) = "contact:$id:$rounded:$overlay:$size"

    private fun resourceKey(id: Int, rounded: Boolean) = "resource:$id:$rounded"

    private fun numberKey(number: String, rounded: Boolean, overlay: Boolean, size: Int) = "number:$number:$rounded:$overlay:$size"
}
