/*
 * Keeps an in-memory, deduplicated collection of call records, voicemails and reminders, and
 * answers paging, header-date and nearest-match queries over it. The add and remove methods only
 * mark the list dirty. Sorting and the today, yesterday and older header dates are rebuilt lazily
 * in prepareIfNeeded, which desiredList and the two pull methods trigger. The companion holds the
 * pairing rules (device ID, same address within two minutes, or voicemail call ID) and picks the
 * candidate with the smallest date gap.
 */
package com.belronia.android.ui.main.calllog.data.log

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.storage.db.CADbAccess
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CallLogListImpl(private val dbAccess: CADbAccess) : CallLogList {

    /**
     * Only computeDateTags writes these header dates, so they reflect the list as of the last
     * preparation. They can lag behind adds or removals until desiredList or a pull method runs.
     */
    override var firstItemWithHeaderDate: Long? = null
        private set
    override var firstOlderDate: Long? = null
        private set
    override var firstTodayDate: Long? = null
        private set
    override var firstYesterdayDate: Long? = null
        private set

    // This can be *VoiceItem* or ReminderItem and may not be sorted chronologically
    private val list: MutableList<VoiceItem> = mutableListOf()
    /**
     * Set by the add and remove methods except removeReminders; cleared after a sort and tag pass
     * or by clear.
     */
    private var needsPreparation = false

    /**
     * Records, for each bucket of today, yesterday and older, the date of the first non-reminder
     * entry in list order. The first non-reminder entry always fills an empty bucket, so
     * firstItemWithHeaderDate becomes its date, or null when only reminders exist.
     */
    private fun computeDateTags(): CallLogListImpl {
        firstTodayDate = null
        firstYesterdayDate = null
        firstOlderDate = null // Only when first encountered older than yesterday
        firstItemWithHeaderDate = null
        val now = Calendar.getInstance() // now
        val then = Calendar.getInstance() // Timestamp date
        // Calendar rolls the year when subtracting, so on January 1 this is December 31 of the
        // prior year. Both YEAR and DAY_OF_YEAR are compared below because day numbers repeat
        // every year.
        val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        for (entry in list) {
            if (entry is ReminderItem) {
                continue
            }
            var setHeaderDate = false
            then.timeInMillis = entry.date
            if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                if (firstTodayDate == null) {
                    firstTodayDate = entry.date
                    setHeaderDate = true
                }
            } else if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
                if (firstYesterdayDate == null) {
                    firstYesterdayDate = entry.date
                    setHeaderDate = true
                }
            } else {
                if (firstOlderDate == null) {
                    firstOlderDate = entry.date
                    setHeaderDate = true
                }
            }
            if (setHeaderDate && firstItemWithHeaderDate == null) {
                firstItemWithHeaderDate = entry.date
            }
        }
        return this
    }

    private fun get(item: VoicemailItem): VoicemailItem? {
        return list.find { it is VoicemailItem && it.id == item.id } as? VoicemailItem
    }

    /**
     * An item counts as present if an entry has the exact same date, if it is a device item and a
     * device entry shares its deviceId, or if an entry carries the same belroNiaId. && binds
     * tighter than ||, so each test runs only under its own guard.
     */
    private fun has(item: CallLogItem): Boolean =
        hasItem(item)
                || item.isDevice && hasDeviceItem(item)
                || item.belroNiaId != null && hasNameId(item.belroNiaId!!)

    /**
     * Resolves to the match overload taking (VoiceItem, CallLogItem), so only stored device call
     * records with an equal deviceId count.
     */
    private fun hasDeviceItem(item: CallLogItem): Boolean =
        list.find { match(it, item) } != null

    private fun hasItem(item: CallLogItem): Boolean =
        list.find { it.date == item.date } != null

    private fun hasNameId(nameString: String): Boolean =
        list.find { it.belroNiaId == nameString } != null

    private fun hasReminder(item: ReminderItem): Boolean =
        list.find { it is ReminderItem && it.callId == item.callId } != null

    /**
     * Sorts by VoiceItem's natural ordering and recomputes header dates only when something
     * changed since the last pass.
     */
    @Synchronized
    private fun prepareIfNeeded(): CallLogListImpl {
        if (needsPreparation) {
            list.sort()
            computeDateTags()
            needsPreparation = false
        }
        return this
    }

    /**
     * Duplicates are judged by callId against the stored list only, so two reminders with one
     * callId in the same batch are both added. The dirty flag is set even when nothing is
     * inserted.
     */
    override fun addItemReminders(items: List<ReminderItem>) {
        val insertables = mutableListOf<ReminderItem>()
        for (item in items) {
            if (!hasReminder(item)) {
                insertables += item
            }
        }
        list.addAll(insertables)
        needsPreparation = true
    }

    /**
     * Call records are appended unless has finds them; since the list grows inside the loop, a
     * repeat within the batch is skipped. A voicemail with a known id is kept when its name is
     * unchanged and replaced otherwise. Items of other types are dropped.
     */
    override fun addItems(items: List<VoiceItem>) {
        for (item in items) {
            if (item is CallLogItem) {
                if (!has(item)) {
                    list += item
                    needsPreparation = true
                }
            } else if (item is VoicemailItem) {
                val found = get(item)
                if (found != null && found.name == item.name) {
                    continue
                } else if (found != null) {
                    list.remove(found)
                }
                list += item
                needsPreparation = true
            }
        }
    }

    /**
     * Header dates are not reset here and keep their last values until the next preparation.
     */
    override fun clear() {
        list.clear()
        needsPreparation = false
    }

    /**
     * Clamps count to the list size, e.g. count 50 on 30 entries returns all 30; a negative count
     * makes subList throw. Returning a copy keeps later list changes from showing through.
     */
    override fun desiredList(count: Int): List<VoiceItem> {
        val desiredCount = if (count > listSize) listSize else count
        prepareIfNeeded()
        val sublist = list.subList(0, desiredCount)
        return sublist.toList()
    }

    override fun findNearestMatchingDeviceItem(item: VoiceItem): CallLogItem? {
        return Companion.findNearestMatchingDeviceItem(list, item)
    }

    override fun findNearestMatchingItem(callLogItem: CallLogItem): VoiceItem? {
        return Companion.findNearestMatchingItem(list, callLogItem)
    }

    override val listSize: Int
        get() = list.size

    /**
     * Ids in storage order; no preparation runs, so they may be unsorted after recent changes.
     */
    override val snapshot: List<Long>
        get() {
            return mutableListOf<Long>().apply {
                for (entry in list) {
                    add(entry.id)
                }
            }
        }

    /**
     * Returns, without removing, the first call record in sorted order, skipping reminders; null
     * when none exists.
     */
    override fun pullMostRecentCall(): CallLogItem? {
        prepareIfNeeded()
        return list.firstOrNull { it is CallLogItem && it !is ReminderItem } as? CallLogItem
    }

    override fun pullOldestCall(): CallLogItem? {
        prepareIfNeeded()
        return list.lastOrNull { it is CallLogItem && it !is ReminderItem } as? CallLogItem
    }

    @Synchronized
    override fun remove(item: VoiceItem) {
        list.remove(item)
        needsPreparation = true
    }

    override fun removeItems(items: List<VoiceItem>) {
        list.removeAll(items)
        needsPreparation = true
    }

    /**
     * Reminders are copied out first so the list is not changed while being iterated. No
     * preparation is flagged, because removals keep the remaining order and header dates skip
     * reminders anyway.
     */
    override fun removeReminders() {
        val reminders = list.filterIsInstance<ReminderItem>()
        for (reminder in reminders) {
            list.remove(reminder)
        }
    }

    companion object {
        /**
         * Widest date gap, 120000 ms and inclusive, at which two entries with an equal address
         * count as the same call.
         */
        private val DATE_FUDGE_MS = TimeUnit.MINUTES.toMillis(2)

        private fun diffDate(item: VoiceItem, other: VoiceItem): Long {
            return diffDate(item.date, other.date)
        }

        /**
         * Find the device call log item with the same device ID as the given item
         * whose date is nearest to it.
         */
        private fun findNearestMatchingDeviceItem(list: List<VoiceItem>, item: VoiceItem): CallLogItem? {
            // Candidates are stored device call records with the item's deviceId. match also
            // requires the given item to be a device CallLogItem, so any other item gets null.
            val matchedNumbersList = mutableListOf<VoiceItem>()
            // Map the list to VoiceItems which may match
            for (other in list) {
                if (!isDevice(other) || !match(item, other as CallLogItem)) {
                    continue
                }
                matchedNumbersList.add(other)
            }
            var nearestItem: CallLogItem?
            var smallestDiff: Long = Long.MAX_VALUE
            // Look for the nearest record time in that set
            nearestItem = null
            // Strict less-than keeps the first candidate in list order on ties.
            for (entry in matchedNumbersList) {
                val diff = diffDate(entry, item)
                if (diff < smallestDiff) {
                    smallestDiff = diff
                    nearestItem = entry as CallLogItem
                }
            }
            return nearestItem
        }

        /**
         * Find a timestamp when the address matches exactly, and which has either an exact ID
         * - or -
         * falls within a two minute fudge factor.
         */
        private fun findNearestMatchingItem(list: List<VoiceItem>, item: VoicemailItem): VoiceItem? {
            val matchedNumbersList = mutableListOf<VoiceItem>()
            // Map the list to VoiceItems which may match
            for (entry in list) {
                // Voicemails pair with voicemails by callId regardless of date; other entries need
                // an equal address and dates at most two minutes apart.
                if (!match(item, entry)) continue
                matchedNumbersList.add(entry)
            }
            var nearestItem: VoiceItem?
            var smallestDiff: Long = Long.MAX_VALUE
            nearestItem = null
            for (other in matchedNumbersList) {
                val diff = diffDate(other, item)
                if (diff < smallestDiff) {
                    smallestDiff = diff
                    nearestItem = other
                }
            }
            return nearestItem
        }

        private fun isDevice(item: VoiceItem): Boolean {
            return item is CallLogItem && item.isDevice
        }

        private fun match(item: VoicemailItem, other: VoiceItem): Boolean {
            return if (other is VoicemailItem) {
                item.callId == other.callId
            } else {
                if (item.address == other.address) {
                    matchingNearDate(item, other)
                } else false
            }
        }

        private fun matchingNearDate(item: VoiceItem, other: VoiceItem): Boolean {
            return diffDate(item, other) <= DATE_FUDGE_MS
        }

        /**
         * Find a timestamp when the address matches exactly, and which has either an exact ID
         * - or -
         * falls within a two minute fudge factor.
         */
        internal fun findNearestMatchingItem(list: List<VoiceItem>, item: VoiceItem): VoiceItem? {
            return when (item) {
                is CallLogItem -> findNearestMatchingItem(list, item)
                is VoicemailItem -> findNearestMatchingItem(list, item)
                else -> null
            }

        }

        private fun diffDate(l: Long, l1: Long): Long {
            return abs(l - l1)
        }

        /**
         * A call record pairs with a voicemail when its belroNiaId equals the voicemail's callId,
         * with no date check. Any other entry needs an equal address within two minutes.
         */
        private fun match(item: CallLogItem, other: VoiceItem): Boolean {
            return if (other is VoicemailItem) {
                // Is this voicemail ID tied to that call record?
                item.belroNiaId == other.callId
            } else {
                if (item.address == other.address) {
                    matchingNearDate(item, other)
                } else false
            }
        }

        /**
         * Find a timestamp when the address matches exactly, and which has either an exact ID
         * - or -
         * falls within a two minute fudge factor.
         */
        private fun findNearestMatchingItem(list: List<VoiceItem>, item: CallLogItem): VoiceItem? {
            val matchedNumbersList = mutableListOf<VoiceItem>()
            // Map the list to VoiceItems which may match
            for (entry in list) {
                if (!match(item, entry)) continue
                matchedNumbersList.add(entry)
            }
            var nearestItem: VoiceItem?
            var smallestDiff: Long = Long.MAX_VALUE
            // Look for the nearest record time in that set
            nearestItem = null
            for (other in matchedNumbersList) {
                val diff = diffDate(other, item)
                if (diff < smallestDiff) {
                    smallestDiff = diff
                    nearestItem = other
                }
            }
            return nearestItem
        }

        private fun match(other: VoiceItem, item: CallLogItem): Boolean {
            return other is CallLogItem && other.isDevice && other.deviceId == item.deviceId
        }
    }
}
