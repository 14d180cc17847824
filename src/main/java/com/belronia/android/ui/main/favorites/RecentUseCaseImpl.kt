/*
 * Produces the list of favorite phone numbers in one of two modes chosen by a stored preference.
 * In simple mode it returns the first number of each starred contact. Otherwise it scores call-log
 * entries and starred contacts, sorts them and keeps at most twelve numbers. queryRecents records
 * which mode it used, and isChanged compares that with the current preference so callers know when
 * to reload.
 */
package com.belronia.android.ui.main.favorites

import android.content.Context
import android.content.res.Resources
import android.util.ArrayMap
import com.belronia.android.R
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.data.ContactDetails
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import java.io.Serializable
import timber.log.Timber

class RecentUseCaseImpl(
        private val context: Context,
        private val contactAccess: ContactAccess,
        private val events: EventsUseCase,
        private val sqlHelper: BelroNiaSQLLiteOpenHelper,
        private val preferenceUseCase: PreferenceUseCase
) : RecentUseCase {
    companion object {
        private const val TAG = "RecentUseCaseImpl"
    }

    private val resources: Resources by lazy { context.resources }
    /**
     * Mode used by the last queryRecents call; it is null until the first call, so isChanged
     * reports true before any query.
     */
    private var isSimpleLastValue: Boolean? = null

    private fun convert(list: List<RecentContact>): List<String> {
        val newList = ArrayList<String>()
        for (contact in list) {
            if (contact.primaryNumber != null) {
                newList.add(contact.primaryNumber!!)
            }
        }
        return newList
    }

    private fun getPrimaryNumber(details: ContactDetails): ContactDetails.ContactNumber? {
        return if (details.numbers.isNotEmpty()) {
            details.numbers[0]
        } else {
            null
        }
    }

    /**
     * Returns the entry keyed by the first of the contact's trimmed numbers found in the map, or
     * null if none match.
     */
    private fun getRecentContactFromMap(map: Map<String, RecentContact>, details: ContactDetails): RecentContact? {
        for (number in details.numbers) {
            val contactTrimmed = number.numberTrimmed
            if (map.containsKey(contactTrimmed)) {
                return map[contactTrimmed]
            }
        }
        return null
    }

    /**
     * Simple mode means the stored choice equals the first entry of the favorites values array,
     * which is also the default when nothing is stored.
     */
    private fun isSimple() : Boolean {
        val favoritesValues = resources.getStringArray(R.array.favorites_values)
        val choice = "favorites_choice"
        val currentValue = preferenceUseCase.getSharedPreference(choice, favoritesValues[0])
        return currentValue == favoritesValues[0]
    }

    private fun limitSize(list: List<String>): List<String> {
        return if (list.size > 12) {
            list.subList(0, 12)
        } else {
            list
        }
    }

    private fun querySimple(): List<String> {
        return ArrayList<String>().also { list ->
            for (details in contactAccess.queryStarredContactDetails()) {
                getPrimaryNumber(details)?.let { list.add(it.number) }
            }
        }
    }

    private fun queryWeighted(): List<RecentContact> {
        Timber.i("Loading recent contacts")
        try {
            val callLog = sqlHelper.readCallsFromDatabaseBefore(System.currentTimeMillis(), 50)
            val map = ArrayMap<String, RecentContact>()
            for (item in callLog) {
                if (Utils.isInvalidNumber(item.address)) {
                    continue
                }
                // Calls whose address has no matching contact details are skipped, so only known
                // contacts are scored.
                contactAccess.queryContactDetails(item.address) ?: continue
                // Entries are keyed by the trimmed address, so differently formatted calls to one
                // number merge, and the first raw address seen is kept for display.
                var contact = map[item.addressTrimmed]
                if (contact == null) {
                    contact = RecentContact()
                    contact.primaryNumber = item.address
                    map[item.addressTrimmed] = contact
                }
                contact.duration += item.duration
                contact.frequency += 1
            }

            // Starring adds 2 to frequency: a starred contact called 3 times scores 5 and outranks
            // an unstarred one called 4 times.
            for (details in contactAccess.queryStarredContactDetails()) {
                val contact = getRecentContactFromMap(map, details)
                if (contact != null) {
                    contact.frequency += 2
                } else {
                    // Starred contacts that are absent from the call log still appear, keyed by
                    // their first trimmed number, with frequency 2 and zero duration.
                    getPrimaryNumber(details)?.let { number ->
                        val newContact = RecentContact()
                        newContact.primaryNumber = number.number
                        newContact.frequency = 2
                        map[number.numberTrimmed] = newContact
                    }
                }
            }

            val list = ArrayList(map.values)
            // Highest frequency first, then longest total duration; nulls go last
            list.sortWith(Comparator { lhs, rhs ->
                if (lhs == null && rhs == null) {
                    0
                } else if (lhs == null) {
                    1
                } else if (rhs != null) {
                    // A positive difference means rhs was called more often, so rhs sorts first;
                    // on a tie, a duration of 120 for rhs and 60 for lhs gives a positive result,
                    // and rhs again comes first.
                    val compare = rhs.frequency - lhs.frequency
                    if (compare == 0) {
                        (rhs.duration - lhs.duration).compareTo(0)
                    } else if (compare < 0) {
                        -1
                    } else {
                        1
                    }
                } else {
                    -1
                }
            })
            return list
        } catch (e: Exception) {
            events.logError("Recent Contacts", e)
            Timber.e(e, TAG, "addRecentContacts: ")
            return emptyList()
        }
    }

    override fun queryRecents(): List<String> {
        val isSimpleCurrent = isSimple()
        isSimpleLastValue = isSimpleCurrent
        return if (isSimpleCurrent) {
            querySimple()
        } else {
            limitSize(convert(queryWeighted()))
        }
    }

    override fun isChanged(): Boolean {
        return isSimple() != isSimpleLastValue
    }

    /**
     * Mutable score record for one number, holding its summed call duration and a frequency that
     * combines the call count with the starring bonus.
     */
    internal class RecentContact : Serializable {
        var primaryNumber: String? = null
        var frequency: Int = 0
        var duration: Int = 0
    }
}
