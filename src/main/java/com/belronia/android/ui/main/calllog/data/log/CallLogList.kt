/*
 * Declares a list of call log entries, voicemails and reminders. Callers fill and prune it, then
 * read back a bounded sorted page, the nearest matching record for an item, the first or last
 * call, or header dates for today, yesterday and older entries.
 */
package com.belronia.android.ui.main.calllog.data.log

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.data.VoiceItem

interface CallLogList {

    val firstItemWithHeaderDate: Long?
    val firstOlderDate: Long?
    val firstTodayDate: Long?
    val firstYesterdayDate: Long?
    val listSize: Int
    val snapshot: List<Long>

    fun addItemReminders(items: List<ReminderItem>)
    fun addItems(items: List<VoiceItem>)
    fun clear()
    fun desiredList(count: Int): List<VoiceItem>
    fun findNearestMatchingDeviceItem(item: VoiceItem): CallLogItem?
    fun findNearestMatchingItem(callLogItem: CallLogItem): VoiceItem?
    fun pullMostRecentCall(): CallLogItem?
    fun pullOldestCall(): CallLogItem?
    fun remove(item: VoiceItem)
    fun removeItems(items: List<VoiceItem>)
    fun removeReminders()

}
