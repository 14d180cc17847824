package com.belronia.android.common.contact

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView

/**
 * Adds image binding on top of the contact lookups of ContactAccess.
 */
interface BoundContactAccess: ContactAccess {
    /**
     * Sets picture for contact.
     * @param imageCall
       where to set resulting bitmap.
     * @param initialsView
       view that displays initial letter of contact.
     * @param address
       contains number being queried
     */
    fun setContactImage(imageCall: ImageView, initialsView: TextView, address: String, undefinedImageResource: Int)
    /**
     * The circle is chosen by the first character of name, and an empty name uses code 0.
     */
    fun queryLetter(name: String): Bitmap?
}
