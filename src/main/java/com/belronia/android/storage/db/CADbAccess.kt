package com.belronia.android.storage.db

import com.belronia.android.data.BlockedCallItem
import com.belronia.android.data.BlockedNumberItem
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.NumberItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.data.VoicemailItem

/**
 * Voicemails, normal calls, device calls and blocked (unwanted) calls each have their own insert
 * and query methods. Reminders, verified numbers, blocked numbers and spam have their own store
 * and read methods.
 */
interface CADbAccess {

    /**
     * Method call in the beginning of transaction
     */
    fun transactionBegin()

    /**
     * Mark all operation inside transaction as successful
     */
    fun transactionSuccess()

    /**
     * Method call in the end of transaction
     */
    fun transactionEnd()

    /**
     * delete all call
     */
    fun clearCalls()

    /**
     * Delete a single item
     */
    fun deleteItem(item: VoiceItem)

    /**
     * Store voicemail item
     *
     * @param item a VoicemailItem to store
     */
    fun insertOrUpdateVoicemail(item: VoicemailItem)

    /**
     * Store a list of voicemails
     *
     * @param items a list of VoicemailItems to store
     */
    fun insertOrUpdateVoicemails(items: List<VoicemailItem>)

    /**
     * Store a normal call
     */
    fun insertOrUpdateNormalCall(item: CallLogItem)

    /**
     * Store a list of normal calls
     */
    fun insertOrUpdateNormalCalls(items: List<CallLogItem>)

    /**
     * Store a list of device calls
     *
     * @param calls a list of CallLogItems to store
     */
    fun insertOrUpdateDeviceCalls(calls: List<CallLogItem>)

    /**
     * Update a call detail
     */
    fun updateNormalCall(call: CallLogItem)

    /**
     * Store and update a list of blocked calls
     *
     * @param items a list of BlockedCallItems to update
     */
    fun updateBlockedCalls(items: List<BlockedCallItem>)

    /**
     * Get the number of voicemails
     *
     * @return the number of voicemails
     */
    val countVoicemails: Int

    /**
     * Retrieve most recent call item
     *
     * @return most current call item
     */
    fun queryMostRecentCall(): CallLogItem?

    /**
     * Retrieve eldest voicemail item
     *
     * @return the eldest voicemail item
     */
    fun queryEldestVoiceCall(): VoicemailItem?

    /**
     * Get most eldest normal call detail
     */
    fun queryEldestNormalCall(): CallLogItem?

    /**
     * Get eldest device call detail
     */
    fun queryEldestDeviceCall(): CallLogItem?

    /**
     * Retrieve the voicemail items that lie in a certain time range
     *
     * @param beginTime the start time of time range
     * @param endTime   the end time of time range
     * @return a list of voicemail items within time range
     */
    fun queryVoicemailsBetween(beginTime: Long, endTime: Long): List<VoicemailItem>

    /**
     * Get voicemails with limit
     */
    fun queryVoicemailsAfter(beginTime: Long, limit: Int = 0): List<VoicemailItem>


    /**
     * Get near matching call details
     */
    fun queryNearMatchingItems(item: BlockedCallItem): List<CallLogItem>

    /**
     * Device-call counterpart of queryNearMatchingItems. It matches against a CallLogItem instead
     * of a BlockedCallItem.
     */
    fun queryNearMatchingDeviceItems(item: CallLogItem): List<CallLogItem>

    /**
     * Get unwanted call with id
     */
    fun queryUnwantedCall(id: Long): BlockedCallItem?

    /**
     * Get the number of unwanted calls
     *
     * @return the number of unwanted calls of the given type
     */
    fun queryNumberOfUnwanted(callType: BlockedCallItem.Type): Int

    /**
     * Retrieve a list of most recently received unwanted calls
     */
    fun queryRecentUnwantedCalls(): List<BlockedCallItem>

    /**
     * Return a list of blocked calls
     */
    fun queryBlockedCalls(): List<CallLogItem>

    /**
     * Return a list of missed calls after input time
     */
    fun queryMissedCallsSince(sinceTime: Long): List<CallLogItem>

    /**
     * Return a list of normal calls after input time
     */
    fun queryNormalCallsSince(sinceTime: Long, newCallsOnly: Boolean): List<CallLogItem>

    /**
     * Call-log counterpart of queryVoicemailsBetween, taking a start and an end time.
     */
    fun queryCallsBetween(startTime: Long, endTime: Long): List<CallLogItem>

    /**
     * 双向 API - Pagination 调用
     */
    fun queryCallsBefore(beginTime: Long, limit: Int): List<CallLogItem>

    /**
     * Selects by a free-form filter string, unlike the other queries, which select by time or id.
     */
    fun queryCallsFilteredBy(filter: String): List<CallLogItem>

    /**
     * Call-log counterpart of getCountVoicemails.
     */
    val countCalls: Int

    /**
     * 查看是否已经有这个来电了. 不需要去输入再次更新
     */
    fun queryDeviceItemWithDeviceId(id: Long): CallLogItem?

    fun hasNormalItemWithDeviceId(id: Long): Boolean

    /**
     * One method covers insert and update, so callers need not check first whether the reminder is
     * already stored.
     */
    fun updateOrInsertReminderToDatabase(item: ReminderItem)

    fun readRemindersFromDatabase(): List<ReminderItem>

    /**
     * Verified numbers are written as a list and read back as a list with readVerifiedNumbers.
     */
    fun storeVerifiedNumbers(numberItems: List<NumberItem>)

    fun readVerifiedNumbers(): List<NumberItem>

    /**
     * Method for blocked numbers management
     */

    fun storeBlockedNumbers(numbers: List<BlockedNumberItem>)

    /**
     * Takes a bare number string, while storeBlockedNumbers takes BlockedNumberItem entries.
     */
    fun addBlockedNumber(blockedNumber: String)

    /**
     * Uses the same plain number string as addBlockedNumber and hasBlockedNumber.
     */
    fun removeBlockedNumber(number: String)

    fun hasBlockedNumber(number: String): Boolean

    /**
     * Methods for spam numbers management
     */

    val hasSpam: Boolean

    /**
     * The call id is a String here, unlike the Long ids taken by the query methods.
     */
    fun addRecentSpamCall(recentSpamCallId: String)

    /**
     * Method for blocked calls management
     */

    val hasBlocked: Boolean

    /**
     * The call id is a String here, as in addRecentSpamCall, not a Long as in queryUnwantedCall.
     */
    fun addRecentBlockedCall(blockedCallId: String)
}
