/*
 * Adds contact image and initials handling on top of a ContactAccess, and every lookup method
 * delegates to it unchanged. setContactImage picks what a contact's image view shows: a cached
 * bitmap if PictureUseCase has one, otherwise a generic body image for numbers with no contact, or
 * a colored circle with initials for known contacts. In the known-contact case,
 * pictureRxUseCase.setContactBitmapClearInitials then receives the views. The PictureUseCase is
 * taken from the PictureRxUseCase on first use.
 */
package com.belronia.android.common.contact

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.common.picture.PictureRxUseCase
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.data.ContactDetails
import com.belronia.android.utils.UI

class BoundContactAccessImpl(
        private val contactAccess: ContactAccess,
        private val pictureRxUseCase: PictureRxUseCase) : BoundContactAccess {

    private val pictureUseCase: PictureUseCase by lazy {
        pictureRxUseCase.pictureUseCase
    }

    /**
     * Uses the first character's code as the argument, so "Bob" gives 66 and an empty name gives
     * 0.
     */
    override fun queryLetter(name: String): Bitmap? {
        return queryLetter(if (name.isEmpty()) 0 else name[0].toInt())
    }

    override fun setContactImage(imageCall: ImageView, initialsView: TextView, address: String, undefinedImageResource: Int) {
        val context = imageCall.context
        val size = context.resources.getDimensionPixelSize(R.dimen.image_call_size)

        // the cached bitmap is needed synchronously to decide whether initials are shown
        val drawableBitmap = pictureUseCase.getContactBitmapFromCache(
                address, forList = true, rounded = false, size = size)
        // Made visible before branching so every branch leaves the image view shown; only the
        // initials view's visibility differs between branches.
        imageCall.visibility = View.VISIBLE
        if (drawableBitmap != null) {
            imageCall.setImageBitmap(drawableBitmap)
            initialsView.visibility = View.GONE
        } else {
            // With no cached bitmap, whether the number resolves to a contact decides between the
            // generic image and initials.
            val contactDetails = queryContactDetails(address)
            if (contactDetails == null) {
                imageCall.setImageBitmap(
                        pictureUseCase.getBitmapFromXmlResource(
                                pictureUseCase.getContactBodyImage(undefinedImageResource), false, size, size))
                initialsView.visibility = View.GONE
            } else {
                imageCall.setImageBitmap(
                        pictureUseCase.getBitmapFromXmlResource(
                                pictureUseCase.getContactColoredCircle(undefinedImageResource), rounded = false, width = size, height = size))
                // if we have no contact picture, set initial letter
                val initials = UI.getInitials(context, address)
                initialsView.text = initials
                initialsView.visibility = View.VISIBLE
                // Reached only when a contact was found, after the initials are shown, with the
                // same size as the placeholder circle.
                pictureRxUseCase.setContactBitmapClearInitials(
                        imageCall, initialsView, address, size)
            }
        }
    }

    /**
     * Overload used by queryLetter(name) and not declared in BoundContactAccess; unlike
     * setContactImage it passes no size or rounding to getBitmapFromXmlResource.
     */
    fun queryLetter(code: Int): Bitmap? {
        return pictureUseCase.getBitmapFromXmlResource(
                pictureUseCase.getContactColoredCircle(code))
    }

    override fun queryContactDetails(number: String?): ContactDetails? {
        return contactAccess.queryContactDetails(number)
    }

    override fun queryName(number: String?): String? {
        return contactAccess.queryName(number)
    }

    override fun queryStarredContactDetails(): List<ContactDetails> {
        return contactAccess.queryStarredContactDetails()
    }

    override fun fillNumbers(details: ContactDetails, contactId: String) {
        contactAccess.fillNumbers(details, contactId)
    }
}
