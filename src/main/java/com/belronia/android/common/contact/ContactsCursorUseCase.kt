package com.belronia.android.common.contact

import com.belronia.android.data.ContactDetails

/**
 * Has extra methods to determine position by section index and in opposite direction
 */
interface ContactsCursorUseCase {
    val count: Int
    fun getSectionForPosition(position: Int): Int
    fun getPositionForSection(section: Int): Int
    fun querySections(): Array<String>
    /**
     * The result is nullable, so a position may have no contact details.
     */
    fun queryContactDetails(position: Int): ContactDetails?
    fun applyFilter(constraint: String?)
    /**
     * Returns null when no known contact is available.
     */
    fun queryRandomKnownContact():ContactDetails?
}
