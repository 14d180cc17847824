/*
 * Looks up contacts in the Android contacts provider behind a READ_CONTACTS check. Number lookups
 * use the PhoneLookup filter URI, first with the number converted by Utils.getInternationalNumber,
 * then as given; queryContactDetails finally falls back to placeholder entries built in init.
 * Starred contacts come from a Contacts query, and a per-contact Phone query in fillNumbers adds
 * each contact's numbers. Failures are logged with Timber and become null, a shorter result or a
 * skipped row, except when the query in fillNumbers itself throws.
 */
package com.belronia.android.common.contact

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import com.belronia.android.data.ContactDetails
import com.belronia.android.utils.Utils
import timber.log.Timber

class ContactAccessImpl(private val context: Context) : ContactAccess {
    /**
     * Placeholder entries keyed by fixed number strings, filled once in init and read only by
     * queryContactDetails as a last resort; the lookup uses the normalized number, so a key
     * matches only if Utils.getInternationalNumber returns exactly that string.
     */
    private val cacheSpecial = HashMap<String, ContactDetails>()

    init {
        // Each placeholder has no picture data and a single number equal to its key, with no type
        // label.
        var details = ContactDetails()
        details.id = "anonymous"
        details.name = "Anonymous"
        details.pictureData = false
        details.numbers.add(ContactDetails.ContactNumber("+266696687", null))
        cacheSpecial["+266696687"] = details

        details = ContactDetails()
        details.pictureData = false
        details.id = "blocked"
        details.name = "Blocked"
        details.numbers.add(ContactDetails.ContactNumber("+2562533", null))
        cacheSpecial["+2562533"] = details

        details = ContactDetails()
        details.pictureData = false
        details.id = "unknown"
        details.name = "Unknown"
        details.numbers.add(ContactDetails.ContactNumber("+8656696", null))
        cacheSpecial["+8656696"] = details

        details = ContactDetails()
        details.pictureData = false
        details.name = "Restricted"
        details.id = "restricted"
        details.numbers.add(ContactDetails.ContactNumber("+7378742833", null))
        cacheSpecial["+7378742833"] = details

        details = ContactDetails()
        details.pictureData = false
        details.name = "Private number"
        details.id = "private"
        details.numbers.add(ContactDetails.ContactNumber("+", null))
        cacheSpecial["+"] = details
    }

    /**
     * Builds details from the current Contacts row; any exception reading those columns is logged
     * and gives null. fillNumbers runs outside the try, so its errors reach the caller.
     */
    private fun getContactDetailsFromCursor(cursor: Cursor): ContactDetails? {
        val contactDetails: ContactDetails
        val contactId: String

        try {
            val starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.STARRED)) != 0
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

            val lastUpdate = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP))

            contactDetails = ContactDetails()
            contactDetails.id = contactId
            contactDetails.starred = starred
            contactDetails.name = name
            contactDetails.setLastUpdate(lastUpdate)
        } catch (ex: Exception) {
            Timber.e(ex, "getContactDetails: error extracting fields")
            return null
        }

        fillNumbers(contactDetails, contactId)
        return contactDetails
    }

    /**
     * True as soon as any of the contact's trimmed numbers is already in the set; false for a
     * contact with no numbers.
     */
    private fun has(cache: HashSet<String>, contact: ContactDetails): Boolean {
        for (number in contact.numbers) {
            if (cache.contains(number.numberTrimmed))
                return true
        }
        return false
    }

    /**
     * Reads only the first PhoneLookup row and stores the argument as passed, not the provider's
     * number, with LABEL as its type. Gives null when the query throws, returns no cursor or has
     * no rows.
     */
    private fun queryDetails(number: String): ContactDetails? {
        val projection = arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.LABEL,
                ContactsContract.PhoneLookup._ID)

        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        var cursor: Cursor? = null

        try {
            cursor = context.contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null)
        } catch (exc: Exception) {
            Timber.e(exc, "Error loading contact details")
            return null
        }

        val contactDetails = ContactDetails()
        if (cursor != null && cursor.moveToFirst()) {
            val contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID))
            val name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
            val type = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL))
            contactDetails.id = contactId
            contactDetails.numbers.add(ContactDetails.ContactNumber(number, type))
            contactDetails.name = name
            cursor.close()
            return contactDetails
        }
        cursor?.close()
        return null
    }

    /**
     * Same lookup as queryDetails but reads only the first row's display name; null on error or no
     * match.
     */
    private fun queryNameFromNumber(number: String): String? {
        val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)

        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        var cursor: Cursor? = null

        try {
            cursor = context.contentResolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null)
        } catch (exc: Exception) {
            Timber.e(exc, "Error loading contact details")
            return null
        }

        var name: String? = null

        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME))
        }
        cursor?.close()

        return name
    }

    /**
     * Reads every phone row of the contact, with all columns because the projection is null. The
     * query is outside any try, so a provider exception propagates to the caller.
     */
    override fun fillNumbers(details: ContactDetails, contactId: String) {
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val selection = ContactsContract.Data.CONTACT_ID + " = ?"

        val cursor = context.contentResolver.query(uri, null, selection, arrayOf(contactId), null)
        if (cursor != null) {
            val indexPhoneNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // For phone rows DATA4 holds the normalized number, which is preferred over the number
            // as typed.
            val indexRaw = cursor.getColumnIndex(ContactsContract.Data.DATA4)
            val indexCustom = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)

            while (cursor.moveToNext()) {
                try {
                    val phoneNumber = cursor.getString(indexPhoneNumber)

                    var raw: String? = null
                    var custom: String? = null
                    // If reading the raw value or the type label fails, whatever was set before
                    // the failure is kept and the row is still added.
                    try {
                        raw = cursor.getString(indexRaw)
                        val typeCode = cursor.getInt(indexCustom)
                        // getTypeLabel returns a CharSequence; the safe cast leaves custom null
                        // when it is not a String.
                        custom = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                context.resources, typeCode, "") as? String?
                    } catch (ignored: Exception) {
                    }

                    // in case of empty raw fill it with something
                    if (raw.isNullOrEmpty()) {
                        raw = Utils.getInternationalNumber(context, phoneNumber)
                    }

                    val phone = ContactDetails.ContactNumber(raw, custom)
                    // Numbers already in details, by ContactNumber equality, are not added twice.
                    if (!details.numbers.contains(phone)) {
                        details.numbers.add(phone)
                    }
                } catch (ex: Exception) {
                    Timber.e(ex, "Error processing contact")
                }
            }
            cursor.close()
        }
    }

    override fun queryContactDetails(number: String?): ContactDetails? {
        // Null or empty input returns null before any permission check or query.
        if (number == null || number.isEmpty()) {
            return null
        }

        // Without READ_CONTACTS even the placeholder map is not consulted.
        if (!Utils.hasPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            return null
        }

        val norm = Utils.getInternationalNumber(context, number)
        // Lookup order is the normalized number, then the number as given, then the placeholder
        // map by the normalized number; the first non-null result wins.
        var details = queryDetails(norm)
        if (details == null) // try straight
        {
            details = queryDetails(number)
            if (details == null) // try special
            {
                details = cacheSpecial[norm]
            }
        }

        return details
    }

    override fun queryName(number: String?): String? {
        if (number == null || number.isEmpty())
            return null
        if (!Utils.hasPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            return null
        }
        // Same two-step lookup as queryContactDetails but with no placeholder fallback, so a
        // placeholder number yields null unless the provider knows it.
        val norm = Utils.getInternationalNumber(context, number)
        var name = queryNameFromNumber(norm)
        if (name == null) { // try straight
            name = queryNameFromNumber(number)
        }
        return name
    }

    override fun queryStarredContactDetails(): List<ContactDetails> {
        val contacts = ArrayList<ContactDetails>()
        var cursor: Cursor? = null
        val notEmpty = HashSet<String>()
        try {
            // Keeps only starred contacts that have a phone number and a non-null, non-empty
            // display name, sorted by display name ascending; that order decides which contact
            // wins the duplicate check below.
            val selection = StringBuilder()
                    .append(ContactsContract.Contacts.STARRED)
                    .append(" !=0")
                    .append(" AND ")
                    .append(ContactsContract.Contacts.HAS_PHONE_NUMBER)
                    .append(" != 0")
                    .append(" AND ")
                    .append(ContactsContract.Contacts.DISPLAY_NAME)
                    .append(" IS NOT NULL")
                    .append(" AND ")
                    .append(ContactsContract.Contacts.DISPLAY_NAME)
                    .append(" <> ''")
                    .toString()
            val projection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.STARRED,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)

            cursor = context.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " ASC")

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val contactDetails = getContactDetailsFromCursor(cursor)
                    // Skips rows that failed to parse or ended with no numbers; starred is checked
                    // again here as in the selection.
                    if (contactDetails == null || contactDetails.numbers.isEmpty() || !contactDetails.starred) {
                        continue
                    }

                    // A contact sharing any trimmed number with an earlier one is dropped whole,
                    // and its other numbers are not recorded. Example: A has 111, B has 111 and
                    // 222, C has 222; B is skipped, so C is still listed.
                    if (has(notEmpty, contactDetails)) {
                        continue
                    }

                    for (number in contactDetails.numbers) {
                        notEmpty.add(number.numberTrimmed)
                    }

                    contacts.add(contactDetails)
                }
            }
        } catch (ex: Exception) {
            // Any exception ends the scan; contacts collected before it are still returned.
            Timber.e(ex, "getContactDetails: error reading contacts")
        } finally {
            cursor?.close()
        }

        // dont query any photos. Get them lazy
        return contacts
    }
}
