/*
 * Serves a list of contacts that have a phone number, read from one name-sorted Contacts provider
 * cursor that opens on first use and is then kept. List positions map straight to cursor rows, or,
 * while a search filter is active, go through a list of matching row indexes that applyFilter
 * builds; count and queryContactDetails both switch on the same filtering flag. querySections
 * scans the cursor once to record first-letter sections and the row where each starts, and
 * getSectionForPosition and getPositionForSection read that record, so querySections must run
 * before them. Every lookup moves the one shared cursor and reads its columns through indexes
 * cached when the cursor opened.
 */
package com.belronia.android.common.contact

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract

import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.data.ContactDetails
import com.belronia.android.utils.Utils

import java.text.Normalizer

import kotlin.random.Random

import timber.log.Timber

/**
 * Takes a ContactAccess that adds phone numbers to each contact and a PictureUseCase that is asked
 * whether a contact has a stored bitmap.
 */
class ContactsCursorUseCaseImpl(private val context: Context, private val contactAccess: ContactAccess, private val pictureUseCase: PictureUseCase) : ContactsCursorUseCase {

    /**
     * Opened by getContactCursor and reused by every method; it stays null while READ_CONTACTS is
     * denied, so each later call tries the query again.
     */
    private var contactCursor: Cursor? = null
    /**
     * Column indexes that initCursor sets once the query returns; they stay 0 until then.
     */
    private var positionStarred: Int = 0
    private var positionId: Int = 0
    private var positionDisplayName: Int = 0
    private var positionTimestamp: Int = 0

    /**
     * Cursor row where each section begins, parallel to the array querySections returns, so index
     * i here belongs to section i there.
     */
    private val sectionPositions: MutableList<Int> = ArrayList(26)

    /**
     * Cursor rows that match the current filter, used while filtering is true.
     */
    private val filteredContacts = mutableListOf<Int>()
    /**
     * True while a non-empty filter text is applied; count and queryContactDetails use it to
     * choose between filteredContacts and the raw cursor.
     */
    private var filtering = false
    /**
     * Seeded from the clock, so queryRandomKnownContact starts its scan at a varying row.
     */
    private val random : Random = Random(System.currentTimeMillis())


    // //////////////////////////////////////////////////////////////////////////////////
    /* helpers */
    // //////////////////////////////////////////////////////////////////////////////////

    /**
     * returns null in eny case of error
     */
    private fun fillContactDetails(cursor: Cursor): ContactDetails? {

        // Reads the four projected columns from the cursor's current row; any exception while
        // reading, such as a null where a String is declared, is logged and gives null instead of
        // a half-filled object.
        val contactDetails = ContactDetails()

        try {

            val isFavorite = cursor.getInt(positionStarred)
            val contactId: String = cursor.getString(positionId)
            val displayName: String = cursor.getString(positionDisplayName)
            val timestamp = cursor.getLong(positionTimestamp)

            contactDetails.id = contactId
            contactDetails.setStarred(isFavorite != 0)
            contactDetails.name = displayName
            contactDetails.setLastUpdate(timestamp)

        } catch (e: Exception) {
            Timber.e(e, "getContactDetails: error extracting fields")
            return null
        }


        // Phone numbers are added outside the try, so an exception thrown by fillNumbers is not
        // caught here.
        contactAccess.fillNumbers(contactDetails, contactDetails.id)

        return contactDetails
    }

    private fun getContactCursor(): Cursor? {
        // Tried again on every call while the cursor is null, so once the permission is granted
        // the next call opens it.
        if (this.contactCursor == null) {
            this.contactCursor = initCursor()
        }
        return this.contactCursor
    }

    private fun initCursor(): Cursor? {

        // Without READ_CONTACTS the query is skipped and null is returned, which callers treat as
        // an empty list.
        if (!Utils.hasPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            Timber.i("No permissions to acquire cursor")
            return null
        }

        // Keeps only contacts that have a phone number and a non-empty name, which also lets
        // querySections read the first character of every name.
        val selection = ("${ContactsContract.Contacts.HAS_PHONE_NUMBER} != 0"
                + " AND " + "${ContactsContract.Contacts.DISPLAY_NAME} IS NOT NULL"
                + " AND " + "${ContactsContract.Contacts.DISPLAY_NAME} <> ''")

        val projection = arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)

        // Sorting by display name lets querySections treat the first row of each letter as the
        // start of that section.
        val cursor = context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC")

        // Column indexes are looked up once here and reused for every row read through this
        // cursor.
        if (cursor != null) {
            positionStarred = cursor.getColumnIndex(ContactsContract.Contacts.STARRED)
            positionId = cursor.getColumnIndex(ContactsContract.Contacts._ID)
            positionDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            positionTimestamp = cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP)
        }
        return cursor
    }

    /**
     * Matches runs of combining accent marks, which NFD decomposition splits off their base
     * letters.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    /**
     * Strips accents so that searches ignore them; for example, NFD splits É into E plus a
     * combining acute, the regex removes the acute, and "Émile" becomes "Emile".
     */
    private fun normalized(str: String): String {
        val nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(nfdNormalizedString, "")
    }

    private fun queryFilteredContactDetails(position: Int): ContactDetails? {
        // position indexes the filtered list, and the value stored there is the cursor row. The
        // placeholder row of a search with no match has no contact.
        return filteredContacts.getOrNull(position)?.let { queryNormalContactDetails(it) }
    }

    private fun queryNormalContactDetails(position: Int): ContactDetails? {

        val aCursor = getContactCursor()

        if (aCursor != null) {
            // Moves the shared cursor to the requested row before reading it; querySections,
            // applyFilter and queryRandomKnownContact walk the same cursor.
            aCursor.moveToPosition(position)
            return fillContactDetails(aCursor)
        }

        return null
    }

    // //////////////////////////////////////////////////////////////////////////////////
    /* implementations */
    // //////////////////////////////////////////////////////////////////////////////////

    override fun querySections(): Array<String> {

        // Rebuilds both the section labels and sectionPositions from scratch on every call, so the
        // two lists stay aligned.
        val sections = ArrayList<String>(26)
        sectionPositions.clear()

        val cursor = getContactCursor()

        if (cursor != null && cursor.moveToFirst()) {

            val columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            var count = 0
            do {
                val name = cursor.getString(columnIndex)
                // The section key is the first character upper-cased in the default locale; for
                // example, "anna" and "Alex" both give "A".
                val section = name[0].toString().uppercase(java.util.Locale.getDefault())

                // Only the first row of a new letter records a start, and because names are
                // sorted, later rows with that letter are skipped.
                if (!(sections.contains(section))) {
                    sections.add(section)
                    sectionPositions.add(count)
                }

                // count tracks the row number separately from cursor.position, starting at 0 after
                // moveToFirst.
                count++
            } while (cursor.moveToNext())
        }

        return sections.toTypedArray()
    }

    /**
     * Finds the first section that starts after the position and returns the one before it, which
     * depends on sectionPositions being in ascending order, as querySections builds it.
     */
    override fun getSectionForPosition(position: Int): Int {

        // With starts [0, 5, 9], position 7 gives 1, and position 12 falls through to the last
        // index, 2.
        sectionPositions.forEachIndexed { index, item ->
            if (item > position) {
                return index - 1;
            }
        }

        // Reached when no section starts after the position, so the position belongs to the last
        // section; with no sections recorded this gives -1.
        return sectionPositions.size - 1
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        // Reads the starts recorded by the last querySections call; an index outside them throws
        // IndexOutOfBoundsException.
        return sectionPositions[sectionIndex]
    }

    override val count: Int
        get() {

        // Without a filter every cursor row is counted; a filter with no match counts 0.
        return if (filtering) {
            filteredContacts.size
        } else {
            getContactCursor()?.count ?: 0
        }
    }

    override fun queryContactDetails(position: Int): ContactDetails? {
        // Positions are list positions; while filtering, they are translated through
        // filteredContacts into cursor rows.
        return if (filtering) {
            queryFilteredContactDetails(position)
        } else {
            queryNormalContactDetails(position)
        }
    }

    /**
     * Returns the first contact, scanning from a random row, for which pictureUseCase has a stored
     * bitmap; it returns null when none has one or when there is no cursor.
     */
    override fun queryRandomKnownContact(): ContactDetails? {

        val cursor = getContactCursor()

        if(cursor != null && cursor.count > 0) {

            // start at a random contact and walk the list once, wrapping around
            var i = random.nextInt(0, cursor.count)
            // Visits every row exactly once; for example, with 5 rows and a start of 3, the order
            // is 3, 4, 0, 1, 2.
            repeat(cursor.count) {

                val candidate = queryNormalContactDetails(i)

                // Rows whose fields fail to read give null and are skipped.
                if(candidate != null) {
                    // Parses the provider's numeric contact id as a Long for the bitmap lookup.
                    if (pictureUseCase.hasContactBitmap(candidate.id.toLong())) {
                        return candidate
                    }
                }

                i++
                if(i >= cursor.count) {
                    i = 0
                }
            }
        }

        return null
    }

    override fun applyFilter(text: String?) {

        // Old matches are dropped first, so a null or empty text both turns filtering off and
        // leaves no stale rows.
        filteredContacts.clear()
        filtering = text != null && text.isNotEmpty()

        if(text != null && text.isNotEmpty()) {

            // The query and each name are both stripped of accents before Utils.containsIgnoreCase
            // compares them, so an unaccented query can match an accented name.
            val normalizedText = normalized(text)
            val aCursor = getContactCursor()

            // If the cursor is missing or empty, filtering stays on with no matches, so count
            // reports 0.
            if (aCursor == null || !aCursor.moveToFirst()) {
                return
            }

            var position: Int
            val columnIndex = aCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)

            do {
                val name = aCursor.getString(columnIndex)
                val normalizedName = normalized(name)
                if (Utils.containsIgnoreCase(normalizedName, normalizedText)) {
                    // Stores the cursor row rather than the match index, so
                    // queryFilteredContactDetails can move straight to it; rows are added in
                    // cursor order, which keeps the results sorted by name.
                    position = aCursor.position
                    filteredContacts.add(position)
                }
            } while (aCursor.moveToNext())
        }
    }

}
