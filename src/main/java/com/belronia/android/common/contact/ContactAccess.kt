/*
 * Declares contact lookups by phone number, listing starred contacts, and adding a contact id's
 * numbers to a ContactDetails.
 */
package com.belronia.android.common.contact

import com.belronia.android.data.ContactDetails

interface ContactAccess {
    fun queryContactDetails(number: String?): ContactDetails?
    fun queryName(number: String?): String?
    fun queryStarredContactDetails(): List<ContactDetails>
    fun fillNumbers(details: ContactDetails, contactId: String)
}
