/*
 * Keeps an in-memory call log in step with a local database fed by three sources: server calls,
 * the device call log and server voicemails. queryCallLog drives the flow. It pulls new or
 * first-page rows from the sources into the database, links each server call to a matching device
 * call and deletes that device row, and marks calls that match blocked records. It then loads
 * database rows into callLogList and reports an id diff to the listener. Preferences hold the
 * cache version, how many 30-item blocks have been loaded and the device-log start line, while
 * eldestDateInDb and numberBlocksDesiredStored are per-instance state. queryAllLogs refills the
 * database in larger pages and stamps the version that versionUpToDate checks.
 */
package com.belronia.android.ui.main.calllog.data

import android.content.Context
import android.provider.CallLog

import androidx.recyclerview.widget.DiffUtil

import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.data.BlockedCallItem
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.ui.main.calllog.data.access.CallLogDeviceAccess
import com.belronia.android.ui.main.calllog.data.access.CallLogServerAccess
import com.belronia.android.ui.main.calllog.data.log.CallLogList
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import timber.log.Timber

class CallLogQueryControllerImpl(
    private val context: Context,
    private val callLogList: CallLogList,
    private val db: CADbAccess,
    private val contactAccess: ContactAccess,
    private val serverUseCase: CallLogServerAccess,
    private val deviceUseCase: CallLogDeviceAccess,
    private val preferenceUseCase: PreferenceUseCase
) : CallLogQueryController {
    /**
     * Null until numberBlocksDesired is assigned; while null, the stored loaded-block count is
     * used as the desired count.
     */
    private var numberBlocksDesiredStored: Int? = null
    /**
     * Lowest date reached by the paging loaders, which only ever lower it; queryCallLog sets it to
     * 0 before both first-load branches, and the matching steps then scan from that value.
     */
    private var eldestDateInDb: Long = now
    /**
     * Starts true and is only ever set false, when a request for an older block finds no calls in
     * the database; nothing here sets it back.
     */
    override var hasMoreCalls: Boolean = true
        private set
    /**
     * True when the stored version equals CALL_LOG_VERSION_CURRENT; an unset preference reads as
     * 0, and only queryAllLogs writes the value here.
     */
    override val versionUpToDate: Boolean
        get() = getCallLogVersion() == CALL_LOG_VERSION_CURRENT

    override fun deleteAllCallsAndVoicemailsInMemory() {
        callLogList.clear()
    }

    /**
     * Each access is a new clock reading, so queryCallLog captures one instant in acquireBeginTime
     * for its first-load loaders.
     */
    private val now: Long
        private get() = System.currentTimeMillis()
    /**
     * Size asked of callLogList for the listener: with numberBlocksDesired at 2, this is 2 × 30 =
     * 60 items.
     */
    val desiredNumberOfCalls: Int
        get() = numberBlocksDesired * EVENTS_PER_BLOCK
    override var numberBlocksDesired: Int
        get() = if (numberBlocksDesiredStored != null) {
            numberBlocksDesiredStored!!
        } else {
            numberBlocksGotten
        }
        set(numberBlocksDesired) {
            numberBlocksDesiredStored = numberBlocksDesired
        }
    /**
     * Stored as a long preference with default 0 and narrowed to Int.
     */
    private val numberBlocksGotten: Int
        get() = preferenceUseCase.getLongSharedPreference(KEY_NUMBER_BLOCKS_LOADED, 0L)
            .toInt()

    /**
     * Refills the database from all three sources, each in up to 50 pages: up to 50 × 300 server
     * calls, 50 × 300 device calls and 50 × 30 voicemails. Each source starts from its eldest
     * stored row, or from now when there is none. It then stamps the current cache version and
     * does not touch the in-memory list.
     */
    override fun queryAllLogs() {
        Timber.d("queryAllLogs()")

        db.clearCalls()

        Timber.d("queryAllLogs(): starting with DB " + db.countCalls + "/" + db.countVoicemails)
        // Each loader pages backwards from the date given and stops early at the first empty page.
        val eldestCall = db.queryEldestNormalCall()
        loadNormalCallsIntoDb(
            50,
            if (eldestCall != null) eldestCall.date else this.now
        )
        Timber.d("queryAllLogs(): Loaded NORMAL calls into DB " + db.countCalls + "/" + db.countVoicemails)
        val eldestDeviceCall = db.queryEldestDeviceCall()
        loadDeviceCallsIntoDb(
            50,
            if (eldestDeviceCall != null) eldestDeviceCall.date else this.now
        )
        Timber.d("queryAllLogs(): Loading DEVICE calls into DB " + db.countCalls + "/" + db.countVoicemails)
        val eldestVoicemail = db.queryEldestVoiceCall()
        loadVoicemailsIntoDb(
            50,
            if (eldestVoicemail != null) eldestVoicemail.date else this.now
        )
        setCallLogVersion(CALL_LOG_VERSION_CURRENT)
        Timber.d("queryAllLogs(): Complete DB " + db.countCalls + "/" + db.countVoicemails)
    }

    /**
     * Synchronized on this instance, so queryCallLog calls run one at a time; the private loaders
     * it calls take the same reentrant lock.
     */
    @Synchronized
    override fun queryCallLog(listener: CallLogQueryController.AcquireListener) {
        // The newest date in memory and the newest date in the database choose the branch: no
        // database calls, database rows with empty memory, or both present.
        val existingMostRecentItem = callLogList.pullMostRecentCall()
        val existingCallLogDate = if (existingMostRecentItem != null) existingMostRecentItem.date else null
        val mostRecentDbEvent = db.queryMostRecentCall()
        val lastDbCallDate = mostRecentDbEvent?.date
        val acquireBeginTime = now
        Timber.d("queryCallLog() start " + listSize + " elements DB " + db.countCalls + "/" + db.countVoicemails)
        // Id snapshot taken before any change, compared with the one taken afterwards to build the
        // diff.
        val oldInternalLogIds = callLogList.snapshot

        // Collects every item put into memory during this pass, so contact names can be looked up
        // for them at the end.
        val pullFromDbIntoVoicemails = ArrayList<VoiceItem>()
        // Empty database: one page is fetched from each source, ending at acquireBeginTime.
        // Because eldestDateInDb was set to 0 and the loaders only lower it, the matching and
        // cleanup steps cover every normal call since 0.
        if (lastDbCallDate == null) {
            val deviceCallsToAssign: List<CallLogItem>
            eldestDateInDb = 0
            loadNormalCallsIntoDb(1, acquireBeginTime)
            loadDeviceCallsIntoDb(1, acquireBeginTime)
            loadVoicemailsIntoDb(1, acquireBeginTime)
            // Linking must come first, because the collapse step looks up each device row by the
            // deviceId that assignNormalToDeviceCalls has just stored on the normal call.
            deviceCallsToAssign = assignNormalToDeviceCalls(eldestDateInDb)
            collapseItemsAndFixCallTypes(deviceCallsToAssign)
            deleteNormalCallsMatchingVoicemailsInDb(eldestDateInDb)
            // Calls must load before voicemails: eldestDateInMemory then reads the oldest of the
            // up-to-30 calls just added, and voicemails after that date are loaded, so both cover
            // the same span.
            pullFromDbIntoVoicemails.addAll(loadBlockOfCallsFromDbIntoMemory(acquireBeginTime))
            pullFromDbIntoVoicemails.addAll(loadBlockOfVoicemailsFromDbIntoMemory(eldestDateInMemory))

            // Sets the stored and desired block counts to one, so the extra-block step below is
            // skipped on this pass.
            setNumberBlocksGotten(1)
            numberBlocksDesired = 1
        } else if (existingCallLogDate == null) {
            eldestDateInDb = 0
            loadRecentNormalCallsIntoDb(lastDbCallDate)
            loadRecentDeviceCallsIntoDb(lastDbCallDate)
            loadRecentVoicemailCallsIntoDb(lastDbCallDate)
            val deviceCallsToAssign =
                assignNormalToDeviceCalls(eldestDateInDb)
            collapseItemsAndFixCallTypes(deviceCallsToAssign)
            deleteNormalCallsMatchingVoicemailsInDb(eldestDateInDb)
            // Blocked marks are applied only in the two branches that start with an existing
            // database.
            applyRecentBlockedCallsToDb()
            pullFromDbIntoVoicemails.addAll(
                loadBlockOfCallsFromDbIntoMemory(acquireBeginTime)
            )
            pullFromDbIntoVoicemails.addAll(loadBlockOfVoicemailsFromDbIntoMemory(eldestDateInMemory))

            setNumberBlocksGotten(1)
            numberBlocksDesired = 1
        } else {
            // Both present: items since the newest database date are fetched, then only items
            // newer than the newest in-memory item are added to memory.
            loadRecentNormalCallsIntoDb(lastDbCallDate)
            loadRecentDeviceCallsIntoDb(lastDbCallDate)
            loadRecentVoicemailCallsIntoDb(lastDbCallDate)

            // Device rows collapsed into server calls are deleted from the database, so the same
            // rows are removed from the in-memory list as well.
            callLogList.removeItems(
                collapseItemsAndFixCallTypes(assignNormalToDeviceCalls(lastDbCallDate))
            )
            callLogList.removeItems(
                deleteNormalCallsMatchingVoicemailsInDb(lastDbCallDate)
            )

            applyRecentBlockedCallsToDb()

            pullFromDbIntoVoicemails.addAll(loadRecentCallsFromDbIntoMemory(existingCallLogDate))
            pullFromDbIntoVoicemails.addAll(loadRecentVoicemailCallsFromDbIntoMemory(existingCallLogDate))
        }
        // Another block was asked for: load one block older than the eldest item in memory.
        // hasMoreCalls clears when no older calls were found.
        if (numberBlocksDesired > numberBlocksGotten) {
            // Only one 30-call block is loaded per pass, but the stored count is set straight to
            // the desired value; for example, desired 4 with 2 gotten loads one block and records
            // 4.
            val olderCalls = loadBlockOfCallsFromDbIntoMemory(eldestDateInMemory)
            pullFromDbIntoVoicemails.addAll(olderCalls)
            // Voicemails are fetched only when older calls arrived, because their range is bounded
            // by the new eldest call in memory.
            if (olderCalls.isNotEmpty()) {
                pullFromDbIntoVoicemails.addAll(loadBlockOfVoicemailsFromDbIntoMemory(eldestDateInMemory))
            }
            setNumberBlocksGotten(numberBlocksDesired)
            if (olderCalls.isEmpty()) {
                hasMoreCalls = false
            }
        }
        // Reminders are replaced on every pass and are added to the list for name lookup.
        pullFromDbIntoVoicemails.addAll(addReminders())
        Timber.d("Complete with " + listSize + " elements DB " + db.countCalls + "/" + db.countVoicemails)
        val newInternalLogIds = callLogList.snapshot
        // The diff compares ids only; see DiffCallback.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(oldInternalLogIds, newInternalLogIds))
        val queryResult = CallLogQueryResult(
            diffResult,
            CallLogQueryResult.computeWasModified(oldInternalLogIds, newInternalLogIds)
        )

        val desiredCallLogList = callLogList.desiredList(desiredNumberOfCalls)
        // The listener is called twice: the update arrives before the contact lookups run, and the
        // completion arrives after the names are stored.
        listener.onAcquireUpdate(desiredCallLogList, queryResult)
        assignNamesAndStoreInDb(pullFromDbIntoVoicemails)

        listener.onAcquireComplete(desiredCallLogList, queryResult)
    }

    /**
     * Pages backwards from eldestDate, up to `blocks` pages, stopping at the first empty page.
     * With a start line set, only the first (newest) DEVICE_BLOCK_SIZE results are kept; 450
     * results keep entries 0..299.
     */
    @Synchronized
    private fun loadDeviceCallsIntoDb(blocks: Int, eldestDate: Long): List<CallLogItem> {
        val callsLoaded: MutableList<CallLogItem> = ArrayList()
        val startLineBoundary = deviceLogStartLine
        var localEldestDate = eldestDate
        var blocksQueried = blocks
        while (0 < blocksQueried) {
            var callLog: List<CallLogItem>
            // A positive start line bounds the query from below; 0, the preference default, falls
            // back to plain paging by DEVICE_BLOCK_SIZE.
            if (startLineBoundary > 0) {
                callLog = deviceUseCase.queryDeviceCallsBetween(startLineBoundary, localEldestDate)
                // keep only the newest block of entries
                if (callLog.size > DEVICE_BLOCK_SIZE) {
                    callLog = callLog.subList(0, DEVICE_BLOCK_SIZE)
                }
            } else {
                callLog = deviceUseCase.queryDeviceCallsBefore(localEldestDate, DEVICE_BLOCK_SIZE)
            }
            if (callLog.isEmpty()) {
                break
            }
            callsLoaded.addAll(callLog)
            db.insertOrUpdateDeviceCalls(callLog)
            // The next page ends at the oldest item just read, which relies on results being
            // ordered newest first.
            localEldestDate = callLog[callLog.size - 1].date
            blocksQueried--
        }
        // The shared floor only moves down, so a later loader cannot raise it.
        if (localEldestDate < eldestDateInDb) {
            eldestDateInDb = localEldestDate
        }
        return callsLoaded
    }

    /**
     * Pages server voicemails backwards from eldestDate in pages of 30, up to blocks pages,
     * stopping at the first empty page, and lowers eldestDateInDb to the oldest date reached.
     */
    @Synchronized
    private fun loadVoicemailsIntoDb(blocks: Int, eldestDate: Long): List<VoicemailItem> {
        val voicemailsLoaded: MutableList<VoicemailItem> = ArrayList()
        var localEldestDate = eldestDate
        var blocksQueried = blocks
        while (0 < blocksQueried) {
            val voicemailLog: List<VoicemailItem> =
                serverUseCase.queryVoicemailsFromServerBefore(localEldestDate, VOICEMAIL_BLOCK_SIZE)
            if (voicemailLog.isEmpty()) {
                break
            }
            voicemailsLoaded.addAll(voicemailLog)
            db.insertOrUpdateVoicemails(voicemailLog)
            localEldestDate = voicemailLog[voicemailLog.size - 1].date
            blocksQueried--
        }
        if (localEldestDate < eldestDateInDb) {
            eldestDateInDb = localEldestDate
        }
        return voicemailsLoaded
    }

    /**
     * Pages server calls backwards in pages of 300, with the same stop rule and eldestDateInDb
     * update as the voicemail loader.
     */
    @Synchronized
    private fun loadNormalCallsIntoDb(blocks: Int, eldestDate: Long): List<CallLogItem> {
        val callsLoaded: MutableList<CallLogItem> = ArrayList()
        var localEldestDate = eldestDate
        var blocksQueried = blocks
        while (0 < blocksQueried) {
            val callLog: List<CallLogItem> =
                serverUseCase.queryCallsFromServerBefore(localEldestDate, CALL_BLOCK_SIZE)
            if (callLog.isEmpty()) {
                break
            }
            callsLoaded.addAll(callLog)
            db.insertOrUpdateNormalCalls(callLog)
            localEldestDate = callLog[callLog.size - 1].date
            blocksQueried--
        }
        if (localEldestDate < eldestDateInDb) {
            eldestDateInDb = localEldestDate
        }
        return callsLoaded
    }

    /**
     * For each normal call since eldestDate, takes the deviceId of the first near-matching device
     * row that no other normal call holds yet, saves the call, and returns only the calls that got
     * a link. One transaction wraps the loop; an exception is logged and skips transactionSuccess.
     */
    private fun assignNormalToDeviceCalls(eldestDate: Long): List<CallLogItem> {
        val normalCalls = db.queryNormalCallsSince(eldestDate, true)
        val assignedCalls: MutableList<CallLogItem> = ArrayList()
        db.transactionBegin()
        try {
            for (normalItem in normalCalls) {
                val deviceMatchItem = locateBestMatchingDeviceItem(normalItem)
                if (deviceMatchItem != null) {
                    normalItem.deviceId = deviceMatchItem.deviceId
                    db.insertOrUpdateNormalCall(normalItem)
                    assignedCalls.add(normalItem)
                }
            }
            db.transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            db.transactionEnd()
        }
        return assignedCalls
    }

    /**
     * For each linked normal call, reconciles the call type with its device row, saves the call,
     * deletes the device row and returns the deleted rows. For example, an incoming call whose
     * device row is rejected but that went through a screener or hold-on rewrites the device log
     * entry to incoming, while an incoming call whose device row is missed is itself marked
     * missed.
     */
    private fun collapseItemsAndFixCallTypes(callsToAssign: List<CallLogItem>): List<CallLogItem> {
        val collapsedDeviceItems: MutableList<CallLogItem> = ArrayList()
        db.transactionBegin()
        try {
            for (normalItem in callsToAssign) {
                val deviceItem = db.queryDeviceItemWithDeviceId(normalItem.deviceId)
                if (deviceItem != null) {
                    if (normalItem.isIncomingType()) {
                        if (deviceItem.isRejectedType() && normalItem.wasScreenerOrHoldOn()) {
                            deviceUseCase.updateCallType(deviceItem, CallLog.Calls.INCOMING_TYPE)
                        } else if (deviceItem.isMissedType()) {
                            normalItem.callType = CallLog.Calls.MISSED_TYPE
                        }
                    }
                    db.insertOrUpdateNormalCall(normalItem)
                    db.deleteItem(deviceItem)
                    collapsedDeviceItems.add(deviceItem)
                } else {
                    Timber.e("Unexpected missing device item")
                }
            }
            db.transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            db.transactionEnd()
        }
        return collapsedDeviceItems
    }

    /**
     * Returns its argument, so a loader can add and return in one call.
     */
    private fun addItems(items: List<VoiceItem>): List<VoiceItem> {
        callLogList.addItems(items)
        return items
    }

    private fun deleteNormalCallsMatchingVoicemailsInDb(eldestDate: Long): List<CallLogItem> =
        listOf()

    /**
     * Old reminders are removed before the current database set is added, so repeated passes do
     * not stack them.
     */
    private fun addReminders(): List<CallLogItem> {
        val reminders = db.readRemindersFromDatabase()
        callLogList.removeReminders()
        callLogList.addItemReminders(reminders)
        return reminders
    }

    /**
     * Loads calls dated between eldestDate and now into memory; an empty result leaves the list
     * untouched.
     */
    private fun loadRecentCallsFromDbIntoMemory(eldestDate: Long): List<CallLogItem> {
        val calls: List<CallLogItem> = db.queryCallsBetween(eldestDate, now)
        if (calls.isNotEmpty()) {
            addItems(calls)
        }
        return calls
    }

    /**
     * Up to EVENTS_PER_BLOCK (30) calls dated before eldestDate form one memory page.
     */
    private fun loadBlockOfCallsFromDbIntoMemory(eldestDate: Long): MutableList<VoiceItem> {
        val items: MutableList<VoiceItem> =
            db.queryCallsBefore(
                eldestDate, EVENTS_PER_BLOCK
            ).toMutableList()
        addItems(items)
        return items
    }

    private fun loadRecentVoicemailCallsFromDbIntoMemory(eldestDate: Long): List<VoicemailItem> {
        val calls: List<VoicemailItem> = db.queryVoicemailsBetween(eldestDate, now)
        if (calls.isNotEmpty()) {
            addItems(calls)
        }
        return calls
    }

    /**
     * No count limit applies here: every voicemail after eldestDate is loaded.
     */
    private fun loadBlockOfVoicemailsFromDbIntoMemory(eldestDate: Long): MutableList<VoiceItem> {
        val items: MutableList<VoiceItem> =
            db.queryVoicemailsAfter(eldestDate).toMutableList()
        addItems(items)
        return items
    }

    private fun loadRecentDeviceCallsIntoDb(eldestDate: Long): List<CallLogItem> {
        val startLine = deviceLogStartLine
        var date = eldestDate

        // do not scan for device calls outside sync dates
        if (date <= startLine) {
            date = startLine
        }
        val itemsToInsert: List<CallLogItem> =
            deviceUseCase.queryDeviceCallsBetween(date, now)
        if (itemsToInsert.isNotEmpty()) {
            db.insertOrUpdateDeviceCalls(itemsToInsert)
        }
        return itemsToInsert
    }

    private fun loadRecentNormalCallsIntoDb(callLogDate: Long): List<CallLogItem> {
        val itemsToInsert: List<CallLogItem> =
            serverUseCase.queryCallsFromServerBetween(callLogDate, now)
        if (itemsToInsert.isNotEmpty()) {
            db.insertOrUpdateNormalCalls(itemsToInsert)
        }
        return itemsToInsert
    }

    private fun loadRecentVoicemailCallsIntoDb(callLogDate: Long): List<VoicemailItem> {
        val itemsToInsert: List<VoicemailItem> =
            serverUseCase.queryVoicemailsFromServerBetween(callLogDate, now)
        if (itemsToInsert.isNotEmpty()) {
            db.insertOrUpdateVoicemails(itemsToInsert)
        }
        return itemsToInsert
    }

    /**
     * Looks up a contact name for each item that has no name or whose name is a valid phone
     * number, and writes each named item back through the matching table call. Items with no
     * contact match are skipped. A single transaction covers all the writes.
     */
    private fun assignNamesAndStoreInDb(newMessages: List<VoiceItem>): List<VoiceItem> {
        db.transactionBegin()
        try {
            for (newItem in newMessages) {
                if (!newItem.name.isNullOrEmpty() && !Utils.isValidPhoneNumber(
                        context, newItem.name
                    )
                ) {
                    continue  // already named
                }
                val name: String? = contactAccess.queryName(newItem.address)
                if (name == null) {
                    continue
                }
                if (newItem is VoicemailItem) {
                    newItem.setName(name)
                    db.insertOrUpdateVoicemail(newItem)
                } else if (newItem is CallLogItem && newItem !is ReminderItem) {
                    newItem.name = name
                    db.insertOrUpdateNormalCall((newItem))
                } else if (newItem is ReminderItem) {
                    newItem.name = name
                    db.updateOrInsertReminderToDatabase(newItem)
                }
            }
            db.transactionSuccess()
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            db.transactionEnd()
        }
        return newMessages
    }

    /**
     * Returns the first near match, in query order, whose deviceId no normal call holds yet, or
     * null when all are taken.
     */
    private fun locateBestMatchingDeviceItem(item: CallLogItem): CallLogItem? {
        for (deviceItem in db.queryNearMatchingDeviceItems(item)) {
            if (!db.hasNormalItemWithDeviceId(deviceItem.deviceId)) {
                return deviceItem
            }
        }
        return null
    }

    /**
     * Date of the oldest call in memory, or now when memory holds none, so the next block starts
     * at the present.
     */
    private val eldestDateInMemory: Long
        private get() {
            val oldCall = callLogList.pullOldestCall()
            return oldCall?.date
                ?: now
        }

    /**
     * For each recent unwanted-call record, marks as blocked the first near-matching call that no
     * other record already claims. For device items it also changes the type in the device log,
     * and it stores the link in matchingId. Records with no match are logged and stay unlinked.
     */
    private fun applyRecentBlockedCallsToDb() {
        val recentUpdatableBlockedCalls: MutableList<BlockedCallItem> =
            ArrayList()
        for (blockedCall in db.queryRecentUnwantedCalls()) {
            val nearMatchingItems = db.queryNearMatchingItems(blockedCall)
            val mostLikelyNormalItem =
                locateBestMatchingUnwantedCall(
                    nearMatchingItems
                )
            if (mostLikelyNormalItem != null) {
                mostLikelyNormalItem.callType = CallLog.Calls.BLOCKED_TYPE
                if (mostLikelyNormalItem.isDevice) {
                    deviceUseCase.updateCallType(mostLikelyNormalItem, CallLog.Calls.BLOCKED_TYPE)
                }
                db.insertOrUpdateNormalCall(mostLikelyNormalItem)
                blockedCall.matchingId = mostLikelyNormalItem.id
                db.updateBlockedCalls(listOf(blockedCall))
                recentUpdatableBlockedCalls.add(blockedCall)
            } else {
                Timber.e("Could not find matching call to blocked call: $blockedCall")
            }
        }
        db.updateBlockedCalls(recentUpdatableBlockedCalls)
    }

    /**
     * Returns the first item whose id no unwanted-call record references yet.
     */
    private fun locateBestMatchingUnwantedCall(normalItems: List<CallLogItem>): CallLogItem? {
        for (item in normalItems) {
            if (db.queryUnwantedCall(item.id) == null) {
                return item
            }
        }
        return null
    }

    private val listSize: Int
        private get() = callLogList.listSize

    private fun getCallLogVersion(): Int {
        return preferenceUseCase.getLongSharedPreference(
            KEY_CALL_LOG_VERSION, 0
        ).toInt()
    }

    private fun setCallLogVersion(newVersion: Int) {
        preferenceUseCase.setSharedPreference(KEY_CALL_LOG_VERSION, newVersion.toLong())
    }

    private fun setNumberBlocksGotten(newValue: Int) {
        preferenceUseCase.setSharedPreference(KEY_NUMBER_BLOCKS_LOADED, newValue.toLong())
    }

    /**
     * 0 by default, meaning no start line; loadDeviceCallsIntoDb treats only positive values as a
     * boundary.
     */
    private val deviceLogStartLine: Long
        private get() = preferenceUseCase.getLongSharedPreference(
            KEY_LOG_ITEMS_NEW_FROM, 0
        )

    /**
     * Both comparisons use ids only, so an item that keeps its id but changes content produces no
     * change entry.
     */
    private class DiffCallback(
        private val oldList: List<Long>,
        private val newList: List<Long>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].equals(newList[newItemPosition])
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].equals(newList[newItemPosition])
        }
    }

    companion object {
        /**
         * Raising this makes versionUpToDate false for caches stamped with an older value until
         * queryAllLogs runs.
         */
        const val CALL_LOG_VERSION_CURRENT = 3
        /**
         * Server and device page sizes for filling the database; EVENTS_PER_BLOCK is the size of
         * an in-memory page.
         */
        const val CALL_BLOCK_SIZE = 300
        const val DEVICE_BLOCK_SIZE = 300
        const val VOICEMAIL_BLOCK_SIZE = 30
        const val EVENTS_PER_BLOCK = 30

        // version of the stored call log
        const val KEY_CALL_LOG_VERSION = "call_log_version"

        // the number of event blocks loaded into memory
        const val KEY_NUMBER_BLOCKS_LOADED = "call_log_number_blocks_loaded"

        // the timestamp from which device calls are scanned
        const val KEY_LOG_ITEMS_NEW_FROM = "device_log_start_line"
    }
}
