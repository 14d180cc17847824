/*
 * Gives the app one access object for its call, voicemail, blocked-number, reminder and
 * verified-number storage, and passes most reads and single writes straight to the SQLite helper.
 * It adds its own logic in a few places: blocked-number matching, date-window searches that pair a
 * call with stored calls from another source, and batch writes. Each batch write begins a
 * transaction, writes every item, marks success and ends the transaction in a finally block. If an
 * item throws, success is never marked and the error is logged instead of thrown. Batch and
 * replace-all writes are @Synchronized, so they share one instance lock.
 */
package com.belronia.android.storage.db

import android.provider.CallLog
import com.belronia.android.common.support.WorkerThread
import com.belronia.android.data.BlockedCallItem
import com.belronia.android.data.BlockedNumberItem
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.NumberItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.storage.db.sql.ReadParams
import com.belronia.android.utils.PhoneUtils
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class CADbAccessImpl(
    private val db: BelroNiaSQLLiteOpenHelper
) : CADbAccess {

    private val workerThread = WorkerThread("workerThread")
    /**
     * The thread is started as soon as the object is built, so each instance owns one running
     * worker thread.
     */
    init {
        workerThread.start()
    }

    override val countCalls: Int
        get() = db.getCountOfCalls()

    override val countVoicemails: Int
        get() = db.getCountOfVoicemails()

    /**
     * Only CallLogItem and VoicemailItem are removed; any other VoiceItem subtype is silently
     * ignored.
     */
    override fun deleteItem(item: VoiceItem) {
        if (item is CallLogItem) {
            db.deleteCall(item)
        } else if (item is VoicemailItem) {
            db.deleteVoicemail(item)
        }
    }

    override fun addRecentSpamCall(number: String) {
        // The row is stamped with the current wall-clock time rather than the call's own time.
        db.insertRecentUnwantedCall(number, System.currentTimeMillis(), BlockedCallItem.Type.SPAM)
    }

    override fun addRecentBlockedCall(number: String) {
        db.insertRecentUnwantedCall(number, System.currentTimeMillis(), BlockedCallItem.Type.BLOCKED)
    }

    override fun addBlockedNumber(number: String) {
        db.insertBlockedNumber(BlockedNumberItem(number))
    }

    override fun removeBlockedNumber(number: String) {
        db.deleteBlockedNumber(BlockedNumberItem(number))
    }

    override fun hasBlockedNumber(number: String): Boolean {
        // Every blocked number is read on every call, so the cost grows linearly with the size of
        // the block list.
        val blockedNumbers = db.readBlockedNumbersFromDatabase()
        for (blockedNumber in blockedNumbers) {
            if (PhoneUtils.match(blockedNumber.getNumber(), number)) {
                return true
            } else if (blockedNumber.getNumber()
                    ?.let { number.indexOf(it) }
                    ?.takeIf { it >= 0 && it <= 2 } != null
            ) {
                return true
            }
        }
        return false
    }

    override fun hasNormalItemWithDeviceId(deviceId: Long): Boolean {
        return db.hasNormalCallWithDeviceId(deviceId)
    }

    override val hasSpam: Boolean
        get() = queryNumberOfUnwanted(BlockedCallItem.Type.SPAM) > 0

    override val hasBlocked: Boolean
        get() = db.hasBlocked()

    override fun queryUnwantedCall(id: Long): BlockedCallItem? {
        return db.queryUnwantedCall(id)
    }

    override fun queryCallsBefore(
        before: Long,
        limit: Int
    ): List<CallLogItem> {
        return db.readCallsFromDatabaseBefore(before, limit)
    }

    override fun queryCallsBetween(
        from: Long,
        to: Long
    ): List<CallLogItem> {
        return db.readCallsFromDatabaseBetween(from, to, null)
    }

    override fun queryDeviceItemWithDeviceId(deviceId: Long): CallLogItem? {
        val results = db.readDeviceCallsWithDeviceId(deviceId)
        // The first row is returned, so which one wins depends on the helper's query order.
        return if (results.isEmpty()) { null } else results[0]
    }

    override fun queryEldestDeviceCall(): CallLogItem? {
        return db.queryEldestCall(CallLogItem.InternalType.DEVICE)
    }

    override fun queryEldestNormalCall(): CallLogItem? {
        return db.queryEldestCall(CallLogItem.InternalType.NORMAL)
    }

    override fun queryEldestVoiceCall(): VoicemailItem? {
        return db.queryEldestVoicemailCall()
    }

    override fun queryMissedCallsSince(minDate: Long): List<CallLogItem> {
        return db.readCallsFromDatabaseSince(
            minDate,
            ReadParams(
                callType = CallLog.Calls.MISSED_TYPE
            )
        )
    }

    override fun queryMostRecentCall(): CallLogItem? {
        return db.queryMostRecentCall(null)
    }

    override fun queryNearMatchingDeviceItems(item: CallLogItem): List<CallLogItem> {
        // The window reaches 35,000 ms on each side, so for date 100,000 it covers 65,000 to
        // 135,000, and only DEVICE calls are included.
        val calls = db.readCallsFromDatabaseBetween(
            item.date - DATE_FUDGE_MS,
            item.date + DATE_FUDGE_MS,
            CallLogItem.InternalType.DEVICE
        )
        // Keeps calls to the same address and sorts them with the closest in time first, so index
        // 0 is the best match.
        return calls.filter { call: CallLogItem ->
            call.address == item.address
        }.sortedBy { call: CallLogItem -> abs(call.date - item.date) }
    }

    override fun queryNearMatchingItems(item: BlockedCallItem): List<CallLogItem> {
        // With the fudge at 35,000 ms, the window starts 7,000 ms before the blocked call's date
        // and ends 35,000 ms after it.
        val calls = db.readCallsFromDatabaseBetween(
            item.date - DATE_FUDGE_MS / 5, // narrower margin before the call than after it
            item.date + DATE_FUDGE_MS,
            null
        ).filter {
            // This is an exact string comparison, not the looser PhoneUtils.match used for blocked
            // numbers.
            it.address == item.number
        }.sortedBy { call: CallLogItem ->
            abs(call.date - item.date)
        }
        return calls
    }

    override fun queryNormalCallsSince(minDate: Long, checkNoDeviceId: Boolean): List<CallLogItem> {
        return db.readCallsFromDatabaseSince(
            minDate,
            ReadParams(
                internalType = CallLogItem.InternalType.NORMAL,
                checkNoDeviceId = checkNoDeviceId
            )
        )
    }

    override fun queryNumberOfUnwanted(type: BlockedCallItem.Type): Int {
        return db.queryNumberOf(type)
    }

    override fun queryRecentUnwantedCalls(): List<BlockedCallItem> {
        return db.readRecentUnwantedCalls()
    }

    override fun queryVoicemailsAfter(
        since: Long,
        limit: Int
    ): List<VoicemailItem> {
        return db.readVoicemailsFromDatabaseAfter(since, limit)
    }

    override fun queryVoicemailsBetween(
        from: Long,
        to: Long
    ): List<VoicemailItem> {
        return db.readVoicemailsFromDatabaseBetween(from, to)
    }

    override fun queryBlockedCalls(): List<CallLogItem> {
        return db.queryBlockedCalls()
    }

    override fun updateBlockedCalls(items: List<BlockedCallItem>) {
        return db.updateBlockedCalls(items)
    }

    override fun queryCallsFilteredBy(filter: String): List<CallLogItem> {
        return db.queryCallsFromDatabase(filter)
    }

    override fun updateNormalCall(item: CallLogItem) {
        db.updateCallToDatabase(item)
    }

    /**
     * These three must be called in this order, begin, then success only if all writes worked,
     * then end, and end must run even after a failure.
     */
    override fun transactionBegin() {
        db.transactionBegin()
    }

    override fun transactionSuccess() {
        db.transactionSuccess()
    }

    override fun transactionEnd() {
        db.transactionEnd()
    }

    override fun clearCalls() {
        // The two deletes are separate calls with no transaction here, so if the second fails the
        // calls are already gone.
        db.deleteCallsFromDatabase()
        db.deleteVoicemailsFromDatabase()
    }

    @Synchronized
    override fun insertOrUpdateDeviceCalls(items: List<CallLogItem>) {
        transactionBegin()
        try {
            for (item in items) {
                db.updateOrInsertCallToDatabase(item)
            }
            transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            transactionEnd()
        }
    }

    /**
     * A single write with no transaction of its own; insertOrUpdateNormalCalls wraps many of these
     * in one.
     */
    override fun insertOrUpdateNormalCall(item: CallLogItem) {
        db.updateOrInsertCallToDatabase(item)
    }

    @Synchronized
    override fun insertOrUpdateNormalCalls(items: List<CallLogItem>) {
        db.transactionBegin()
        try {
            for (item in items) {
                insertOrUpdateNormalCall(item)
            }
            db.transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            db.transactionEnd()
        }
    }

    override fun insertOrUpdateVoicemail(item: VoicemailItem) {
        // The lookup is done by call id, but the value returned is the existing row's id. It is
        // copied onto the item so that the update targets that row; null means no stored row yet,
        // so the item is inserted.
        val callId = db.getVoicemailByCallId(item.callId)
        if (callId != null) {
            item.setId(callId)
            db.updateVoicemailToDatabase(item)
        } else {
            db.insertVoicemailToDatabase(item)
        }
    }

    @Synchronized
    override fun insertOrUpdateVoicemails(items: List<VoicemailItem>) {
        db.transactionBegin()
        try {
            for (item in items) {
                insertOrUpdateVoicemail(item)
            }
            db.transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            db.transactionEnd()
        }
    }

    override fun readRemindersFromDatabase(): List<ReminderItem> {
        return db.readRemindersFromDatabase()
    }

    override fun readVerifiedNumbers(): List<NumberItem> {
        return db.readNumbersFromDatabase()
    }

    override fun updateOrInsertReminderToDatabase(item: ReminderItem) {
        db.insertReminderToDatabase(item)
    }

    @Synchronized
    override fun storeBlockedNumbers(item: List<BlockedNumberItem>) {
        // The table is emptied first, so afterwards the stored list equals the given list exactly,
        // duplicates included. These writes are not in a transaction here, so a failure partway
        // leaves only part of the list stored.
        db.deleteAllBlockedEntries()
        for (blockedNumber in item) {
            db.insertBlockedNumber(blockedNumber)
        }
    }

    @Synchronized
    override fun storeVerifiedNumbers(items: List<NumberItem>) {
        // delete all and add the given ones
        db.deleteNumbersFromDatabase()
        for (verifiedNumber in items) {
            db.insertNumberToDatabase(verifiedNumber)
        }
    }

    /**
     * DATE_FUDGE_MS comes to 35,000 ms, and queryNearMatchingItems uses a fifth of it, 7,000 ms,
     * before the call.
     */
    companion object {
        // The max error in milliseconds when identifying calls from two sources by date
        private val DATE_FUDGE_MS = TimeUnit.SECONDS.toMillis(35)
    }
}
