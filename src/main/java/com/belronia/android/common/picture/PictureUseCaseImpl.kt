/*
 * Builds bitmaps for contacts, URLs and drawable resources, optionally clips them to a circle,
 * draws a circular mask over them or blurs them, and keeps results in an ImageCache. Contact
 * requests check the READ_CONTACTS permission, then the memory cache, then load raw photo bytes
 * through the client data cache or the contacts provider, decode and scale them in retrieveBitmap
 * and store the result. URL requests check the memory cache, download through EndpointControl,
 * then recompress through a temp file to at most 1024 px. The circular mask is built once from the
 * full_circle drawable and shared under the cache key "mask".
 */
package com.belronia.android.common.picture

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.provider.ContactsContract
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.View
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.belronia.android.R
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.common.picture.PictureUseCase.ImageSize
import com.belronia.android.common.picture.PictureUseCase.Specifier
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.utils.CloseUtils
import com.belronia.android.utils.FileUtils
import com.belronia.android.utils.Utils

import id.zelory.compressor.Compressor

import java.util.Random

import timber.log.Timber

class PictureUseCaseImpl(
        private val context: Context,
        private val cache: ImageCache,
        private val contactAccess: ContactAccess,
        private val endpointControl: EndpointControl
) : PictureUseCase {

    /**
     * Read lazily from the context; only getResourceBitmap uses it, while getPixels reads
     * context.resources directly.
     */
    private val resources: Resources by lazy {
        context.resources
    }

    /**
     * Picks a random background when getContactBodyImage or getContactColoredCircle get a negative
     * id.
     */
    private val rand = Random()

    private fun errorString(msg: String?) {
        Timber.e(msg ?: "unknown")
    }

    /**
     * Joins address, or contactId when address is null, with the rounded flag, overlay flag and
     * pixel size, with no separators: address "123", rounded true, overlay false and 48 px give
     * "123truefalse48". A null size adds 0.
     */
    private fun getCacheKey(specifier: Specifier): String {
        val px = getPixels(specifier.imageSize)

        return specifier.address?.let { "${it}${specifier.rounded}${specifier.overlay}${px}" }
                ?: "${specifier.contactId}${specifier.rounded}${specifier.overlay}${px}"
    }

    /**
     * Returns null without permission or when no contact matches, and the zero-length EMPTY array
     * when the contact has no id or pictureData is false. Callers check isNotEmpty, so both give
     * no bitmap. A null pictureData does not match the false check and goes on to the lookup.
     */
    private fun getContactPicture(phoneNumber: String): ByteArray? {
        if (!Utils.hasPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            return null
        }

        val contactDetails = contactAccess.queryContactDetails(phoneNumber)
        if (contactDetails != null) {
            if (contactDetails.id == null) {
                return EMPTY
            }
            if (false == contactDetails.pictureData) {
                return EMPTY
            }

            try {
                // The id is a string, so a non-numeric value throws in toLong; the catch logs it
                // and the method returns null.
                return getContactPicture(contactDetails.id!!.toLong())
            } catch (e: Exception) {
                Timber.e(e, "getContactPicture")
            }
        }
        return null
    }

    private val hasReadContacts: Boolean
        get() = Utils.hasPermissionGranted(context, Manifest.permission.READ_CONTACTS)

    /**
     * Named sizes read dimension resources, converted to pixels and truncated, while WIDTH passes
     * its width through. A null size gives 0, which retrieveBitmap reads as "keep the decoded
     * size".
     */
    private fun getPixels(size: ImageSize?): Int {
        var px = 0

        val res = context.resources
        size?.also {
            px = when (size) {
                ImageSize.VERY_LARGE -> res.getDimension(R.dimen.contact_photo_size_nocircle_very_big).toInt()
                ImageSize.LARGE -> res.getDimension(R.dimen.contact_photo_size_nocircle_big).toInt()
                ImageSize.MEDIUM -> res.getDimension(R.dimen.contact_photo_size_med).toInt()
                ImageSize.SMALL -> res.getDimension(R.dimen.contact_photo_size_nocircle_small).toInt()
                is ImageSize.WIDTH -> size.width
            }
        }

        return px
    }

    /**
     * Returns null when the bytes do not decode and on any Throwable, out-of-memory included. The
     * overlay flag only takes effect when rounded is also set.
     */
    private fun retrieveBitmap(imageData: ByteArray, rounded: Boolean, withOverlay: Boolean, pixels: Int): Bitmap? {
        return try {
            var scale = pixels
            var bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

            if (bitmap != null) {
                if (scale > 0) {
                    // Scales to a pixels by pixels square, so a non-square photo is stretched
                    // rather than cropped.
                    bitmap = Bitmap.createScaledBitmap(bitmap, scale, scale, false)
                } else {
                    // Just use what we got and put it into the requested container area
                    scale = bitmap.width
                }
                if (rounded) {
                    // Rounding comes first because getRoundedShape returns a new mutable bitmap,
                    // which the overlay can then draw on in place.
                    bitmap = getRoundedShape(bitmap)
                    if (withOverlay) {
                        // The mask is shared with the private overlay(bmp1, size); whichever runs
                        // first builds and caches it.
                        var maskBmp = cache.getBitmapFromMemCache("mask")
                        if (maskBmp == null) {
                            maskBmp = getBitmapFromXmlResource(R.drawable.full_circle)
                            maskBmp?.also { cache.addBitmapToMemoryCache("mask", it) }
                        }
                        maskBmp?.also { overlay(bitmap, it, scale) }
                    }
                }
            }
            bitmap
        } catch (e: Throwable) {
            Timber.e(e)
            null
        }
    }

    override fun addBitmapToMemCache(key: String, bitmap: Bitmap) {
        cache.addBitmapToMemoryCache(key, bitmap)
    }

    /**
     * A radius below 1 returns the same instance unchanged. Otherwise the bitmap is copied to a
     * mutable output and run through the RenderScript blur intrinsic with a U8_4 element, which
     * fits ARGB_8888 bitmaps. Any failure is rethrown as a plain Throwable carrying only the
     * message.
     */
    @Throws(Throwable::class)
    override fun fastBlur(bitmap: Bitmap, radius: Int): Bitmap {
        return if (bitmap == null) {
            throw Throwable("null incoming")
        } else if (radius < 1) {
            bitmap
        } else {
            try {
                val output = bitmap.copy(bitmap.config, true)
                val rs = RenderScript.create(context)
                try {
                    val input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
                    val output2 = Allocation.createTyped(rs, input.type)
                    val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                    script.setRadius(radius.toFloat())
                    script.setInput(input)
                    script.forEach(output2)
                    output2.copyTo(output)
                    script.destroy()
                    output2.destroy()
                    input.destroy()
                } finally {
                    // The RenderScript context is released even when the blur throws; the script
                    // and allocations are destroyed only on success.
                    rs.destroy()
                }
                output
            } catch (e: Throwable) {
                throw Throwable(e.message)
            }
        }
    }

    /**
     * Cached under url + "_" + rounded, so round and square versions of one URL are separate
     * entries. A failed download is not cached, so later calls try again.
     */
    override fun getBitmapFromCacheOrUrl(url: String, rounded: Boolean): Bitmap? {
        getBitmapFromMemCache(url, rounded)?.also { return it }

        val bitmap = getBitmapFromUrl(url)

        return bitmap?.let {
            val roundedBmp = if (rounded) getRoundedShape(it) else it
            addBitmapToMemCache(url, rounded, roundedBmp)
            roundedBmp
        }
    }

    override fun getBitmapFromMemCache(key: String): Bitmap? {
        return cache.getBitmapFromMemCache(key)
    }

    /**
     * The first decode only checks that the bytes are an image; that bitmap is dropped and
     * Compressor decodes the temp file again, limited to 1024 by 1024. Empty or missing data
     * returns null before any file is written.
     */
    fun getBitmapFromUrl(url: String): Bitmap? {
        return try {
            val imageData = endpointControl.getImageData(url)

            var bitmap: Bitmap?
            if (imageData != null && imageData.isNotEmpty()) {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
            } else {
                return null
            }

            if (bitmap != null) {
                val tempfile = FileUtils.writeStreamData(context, imageData, "bitmap_${url.hashCode()}")
                // The temp file is named from the URL hash and removed only when the process
                // exits.
                tempfile.deleteOnExit()

                Compressor(context).run {
                    setMaxHeight(1024)
                    setMaxWidth(1024)
                    compressToBitmap(tempfile)
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    /**
     * The cache key holds only drawableId and rounded, so later calls get the bitmap built by the
     * first call whatever width, height or yInset they pass. A zero width or height falls back to
     * the drawable's intrinsic size. A drawable without one reports -1, createBitmap then throws,
     * and the catch returns null.
     */
    override fun getBitmapFromXmlResource(drawableId: Int, rounded: Boolean, width: Int, height: Int, yInset: Int): Bitmap? {
        cache.getBitmapFromMemCache(drawableId, rounded)?.also { return it }

        var pwidth = width
        var pheight = height
        try {
            ContextCompat.getDrawable(context, drawableId)?.also {

                val canvas = Canvas()

                if (pwidth == 0) {
                    pwidth = it.intrinsicWidth
                }
                if (pheight == 0) {
                    pheight = it.intrinsicHeight
                }

                val bitmap = Bitmap.createBitmap(pwidth, pheight, Bitmap.Config.ARGB_8888)
                canvas.setBitmap(bitmap)

                // The top is inset by yInset, while the right edge shrinks by twice yInset and the
                // bottom by yInset plus one. For 100 by 100 with yInset 5 the bounds are (0, 5,
                // 90, 94).
                it.setBounds(0, yInset, pwidth - (yInset * 2), pheight - yInset - 1)
                it.draw(canvas)

                // Here rounded means drawing the circle mask on top, not clipping as
                // getRoundedShape does.
                if (rounded) {
                    bitmap?.also {
                        overlay(it, bitmap.width)
                    }
                }

                cache.addBitmapToMemoryCache(drawableId, rounded, bitmap)

                return bitmap
            }
        } catch (e: Throwable) {
            errorString("getBitmapFromXmlResource: ${e.message}")
        }
        return null
    }

    /**
     * Null or empty addresses and a missing permission return null before the cache is read. Only
     * successful decodes are cached, so a contact without a photo is looked up again on every
     * call.
     */
    override fun getContactBitmap(address: String?, rounded: Boolean, withOverlay: Boolean, pixels: Int): Bitmap? {
        address?.takeIf { it.isNotEmpty() } ?: return null

        if (!hasReadContacts) return null

        cache.getBitmapFromMemCache(address, rounded, withOverlay, pixels)?.also {
            return it
        }

        val imageData = getContactPicture(address)

        if (imageData != null && imageData.isNotEmpty()) {
            retrieveBitmap(imageData, rounded, withOverlay, pixels)?.also {
                cache.addBitmapToMemoryCache(address, rounded, withOverlay, pixels, it)
                return it
            }
        }

        return null
    }

    override fun getContactBitmapFromCache(contactId: Long, rounded: Boolean, withOverlay: Boolean, pixels: Int): Bitmap? {
        return getContactBitmapFromCache(Specifier(ImageSize.WIDTH(pixels), withOverlay, contactId = contactId, rounded = rounded))
    }

    override fun getContactBodyImage(id: Int): Int {
        // A negative id picks at random, and other ids wrap by modulo, so the same id always gives
        // the same image: 7 % 6 = 1 gives ic_account_circle_2.
        val id = if (id < 0) rand.nextInt(CONTACT_BG_OTHER.size) else id
        return CONTACT_BG_OTHER[id % CONTACT_BG_OTHER.size]
    }

    override fun getContactColoredCircle(id: Int): Int {
        val id = if (id < 0) rand.nextInt(CONTACT_BG_IMAGES.size) else id
        return CONTACT_BG_IMAGES[id % CONTACT_BG_IMAGES.size]
    }

    /**
     * Uses the same cache entry as getBitmapFromXmlResource with rounded false, so whichever runs
     * first for a drawable fills the entry the other returns.
     */
    override fun getResourceBitmap(drawableId: Int): Bitmap? {
        cache.getBitmapFromMemCache(drawableId, false)?.also { return it }

        val bmp = BitmapFactory.decodeResource(resources, drawableId)
        bmp?.also {
            cache.addBitmapToMemoryCache(drawableId, false, it)
        }
        return bmp
    }

    /**
     * Draws a filled circle into a new transparent bitmap of the same size, then draws the source
     * with SRC_IN, so only pixels inside the circle survive. For 100 by 100 the centre is (50, 50)
     * and the radius is 50 - 5 = 45, leaving a 5 px transparent margin.
     */
    override fun getRoundedShape(scaleBitmapImage: Bitmap): Bitmap {
        val targetWidth = scaleBitmapImage.width
        val targetHeight = scaleBitmapImage.height
        val targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(targetBitmap)
        val paint = Paint()
        val src = Rect(0, 0, scaleBitmapImage.width, scaleBitmapImage.height)

        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -0xbdbdbe
        canvas.drawCircle((scaleBitmapImage.width / 2).toFloat(),
                (scaleBitmapImage.height / 2).toFloat(),
                (scaleBitmapImage.width / 2 - scaleBitmapImage.height / 20).toFloat(), paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaleBitmapImage, src, src, paint)
        return targetBitmap
    }

    /**
     * True when the provider opens a photo stream, preferring high resolution. The stream is
     * closed at once. Any exception, including a missing permission, gives false.
     */
    override fun hasContactBitmap(contactId: Long): Boolean {
        return try {
            var hasImage = false
            val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri, true)
            if (input != null) {
                hasImage = true
            }
            CloseUtils.closeQuietly(input)
            hasImage
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Draws bmp2, scaled to size by size, at the top-left of bmp1 and returns bmp1. An immutable
     * bmp1 makes the Canvas throw; that is logged and bmp1 comes back unchanged.
     */
    fun overlay(bmp1: Bitmap, bmp2: Bitmap?, size: Int): Bitmap {
        if (bmp2 == null) return bmp1

        try {
            val tempBmp = Bitmap.createScaledBitmap(bmp2, size, size, false)

            val canvas = Canvas(bmp1)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            paint.isAntiAlias = true
            canvas.drawBitmap(tempBmp, 0f, 0f, paint)
        } catch (e: Exception) {
            errorString("Error creating bitmap overlay: ${e.message}")
        }

        return bmp1
    }

    override fun placeImage(v: ImageView, @DrawableRes drawableId: Int) {
        // A zero resource id means no image, so the view is hidden instead of cleared.
        if (drawableId == 0) {
            v.visibility = View.GONE
        } else {
            v.setImageResource(drawableId)
            v.visibility = View.VISIBLE
        }
    }

    /**
     * URL entries use keys such as "a.png_true", built by the companion getCacheKey.
     */
    override fun addBitmapToMemCache(url: String, rounded: Boolean, bitmap: Bitmap) {
        addBitmapToMemCache(getCacheKey(url, rounded), bitmap)
    }

    override fun getBitmapFromMemCache(url: String, rounded: Boolean): Bitmap? {
        return getBitmapFromMemCache(getCacheKey(url, rounded))
    }

    override fun getContactBitmapFromCache(phoneNumber: String, rounded: Boolean, withOverlay: Boolean, pixels: Int): Bitmap? {
        return getContactBitmapFromCache(Specifier(ImageSize.WIDTH(pixels), withOverlay, address = phoneNumber, rounded = rounded))
    }

    /**
     * Only reads the memory cache and never loads, using the joined key from
     * getCacheKey(specifier).
     */
    fun getContactBitmapFromCache(specifier: Specifier): Bitmap? {
        return cache.getBitmapFromMemCache(getCacheKey(specifier))
    }

    /**
     * Builds the shared mask on first use and draws it over bmp1 at size; bmp1 is returned whether
     * or not a mask was available.
     */
    private fun overlay(bmp1: Bitmap, size: Int): Bitmap? {
        var maskBmp = cache.getBitmapFromMemCache("mask")
        if (maskBmp == null) {
            maskBmp = getBitmapFromXmlResource(R.drawable.full_circle)
            maskBmp?.also {
                cache.addBitmapToMemoryCache("mask", maskBmp)
            }
        }
        maskBmp?.also {
            overlay(bmp1, maskBmp, size)
        }
        return bmp1
    }

    /**
     * Works like the address overload, but has no empty check and keys the cache by contactId.
     */
    override fun getContactBitmap(contactId: Long, rounded: Boolean, withOverlay: Boolean, pixels: Int): Bitmap? {
        if (!hasReadContacts) return null

        cache.getBitmapFromMemCache(contactId, rounded, withOverlay, pixels)?.also { return it }

        val imageData = getContactPicture(contactId)

        if (imageData != null && imageData.isNotEmpty()) {
            retrieveBitmap(imageData, rounded, withOverlay, pixels)?.also {
                cache.addBitmapToMemoryCache(contactId, rounded, withOverlay, pixels, it)
                return it
            }
        }

        return null
    }

    /**
     * Reads the client data cache first, with a maximum age argument, and stores a hit again under
     * the same key before returning it. On a miss it reads the provider's photo stream, preferring
     * high resolution, then stores and returns the bytes. Any Throwable is logged and gives null.
     */
    private fun getContactPicture(contactId: Long): ByteArray? {
        val cacheKey = "contact_pic_$contactId"
        var photoBytes: ByteArray? = null
        try {
            // Cached picture data is kept for one day
            photoBytes = BelroNiaClient.getInstance().getCachedData(cacheKey, 86400000L)
            if (photoBytes == null || photoBytes.isEmpty()) {

                val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                val contactPhotoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri, true)

                contactPhotoStream?.let {
                    try {
                        val streamData = FileUtils.getStreamData(it)
                        streamData?.also { data ->
                            BelroNiaClient.getInstance().putCachedData(cacheKey, data)
                        }
                        return streamData
                    } catch (e: Exception) {
                        Timber.e(e, "Error retrieving photo input stream")
                    }
                }

                photoBytes?.also {
                    BelroNiaClient.getInstance().putCachedData(cacheKey, it)
                }
                return null
            }
            BelroNiaClient.getInstance().putCachedData(cacheKey, photoBytes)
            return photoBytes
        } catch (e: Throwable) {
            try {
                Timber.e(e, "getContactPicture")
            } finally {
                photoBytes?.also {
                    BelroNiaClient.getInstance().putCachedData(cacheKey, it)
                }
            }
        }
        return null
    }

    companion object {
        /**
         * A shared zero-length marker meaning the contact was found but has no photo, as opposed
         * to null for no permission, no match or an error.
         */
        private val EMPTY = ByteArray(0)

        /**
         * Each table holds six drawables, chosen by the modulo in getContactColoredCircle and
         * getContactBodyImage.
         */
        private val CONTACT_BG_IMAGES = intArrayOf(R.drawable.contact_bg, R.drawable.contact_bg_2, R.drawable.contact_bg_3, R.drawable.contact_bg_4, R.drawable.contact_bg_5, R.drawable.contact_bg_6)
        private val CONTACT_BG_OTHER = intArrayOf(R.drawable.ic_account_circle_1, R.drawable.ic_account_circle_2, R.drawable.ic_account_circle_3, R.drawable.ic_account_circle_4, R.drawable.ic_account_circle_5, R.drawable.ic_account_circle_6)

        /**
         * A null url yields keys such as "null_true".
         */
        private fun getCacheKey(url: String?, rounded: Boolean): String {
            return url + "_" + rounded
        }
    }
}
