/*
 * Coordinates call-log loading and deletion across a local database, the device call log, a server
 * and a shared in-memory list. acquire launches a coroutine that takes a shared lock. If the query
 * controller reports an outdated version, it first reloads all logs. It then queries the call log
 * and posts updates to the caller through the handler. Deletions also run on background
 * coroutines. Device calls are removed locally and from the device, while server calls and
 * voicemails are removed locally only after the server confirms, together with a nearby matching
 * item on the other side. Two atomic flags expose whether an acquire or a full reload is in
 * progress.
 */
package com.belronia.android.ui.main.calllog.data

import android.content.Context
import android.os.Handler

import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.data.AggregatedCallsLogEntry
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.data.VoicemailItem
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.ui.main.calllog.data.CallLogUseCase.AcquireListener
import com.belronia.android.ui.main.calllog.data.CallLogUseCase.DeleteListener
import com.belronia.android.storage.pref.PermissionUseCase
import com.belronia.android.ui.main.calllog.data.access.CallLogDeviceAccess
import com.belronia.android.ui.main.calllog.data.access.CallLogServerAccess
import com.belronia.android.ui.main.calllog.data.log.CallLogList
import com.belronia.android.ui.main.calllog.data.log.CallLogListImpl
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class CallLogUseCaseImpl(
    context: Context,
    private val db: CADbAccess,
    private val deviceUseCase: CallLogDeviceAccess,
    private val callLogList: CallLogList,
    private val serverUseCase: CallLogServerAccess,
    private val permissionUseCase: PermissionUseCase,
    private val handler: Handler,
    preferenceUseCase: PreferenceUseCase,
    contactAccess: ContactAccess
) :
    BaseObservableImpl<CallLogUseCase.Listener>(), CallLogUseCase, CallLogDeviceAccess.Listener {

    private val lock = Any()

    /**
     * Listeners hear of a sync failure only when the write-call-log permission is missing; with
     * the permission granted the exception is dropped.
     */
    override fun onFail(ex: Exception) {
        if (!permissionUseCase.getHasWriteCallLogPermission()) {
            for (l in listeners) {
                l.onCallLogSyncFailed() // permission to sync call log not granted permission
            }
        }
    }

    private val callLogQueryController: CallLogQueryController
    private val workingLock = AtomicBoolean()
    /**
     * Removes the device-side twin of a server item, first the nearest device item already in the
     * in-memory list, then the nearest device call in a window ending at the item's date.
     */
    private fun deleteNearestDeviceItem(item: VoiceItem) {
        val oldItem = callLogList.findNearestMatchingDeviceItem(item)
        if (oldItem != null) {
            deviceUseCase.remove(oldItem)
        }

        // also look for a matching device call within the minute before the item's date
        val date = item.date
        // For an item dated at 10:00:30 the window runs from 9:59:30 to 10:00:30, since
        // DATE_FUDGE_MS is one minute.
        val list: List<CallLogItem> = deviceUseCase.queryDeviceCallsBetween(date - DATE_FUDGE_MS, date)
        val nearestMatchingItem = CallLogListImpl.findNearestMatchingItem(list, item)
        if (nearestMatchingItem is CallLogItem) {
            val call = nearestMatchingItem
            // Only a call flagged as a device call is removed from the device.
            if (call.isDevice) {
                deviceUseCase.remove(call)
            }
        }
    }

    /**
     * Removes the local twin of a device call from both the database and the in-memory list; any
     * other item type is ignored.
     */
    private fun deleteNearestNormalItem(item: VoiceItem) {
        if (item is CallLogItem) {
            val deleteItem = callLogList.findNearestMatchingItem(item)
            if (deleteItem != null) {
                db.deleteItem(deleteItem)
                callLogList.remove(deleteItem)
            }
        }
    }

    /**
     * True from the moment acquire is called until the query controller reports completion.
     */
    override val isWorking: Boolean
        get() = working
    private val working: Boolean
        get() = workingLock.get()
    override val isLoadingAll: Boolean
        get() = loadingAllLock.get()
    private val loadingAllLock = AtomicBoolean()
    fun setLoadingAll(b: Boolean) {
        loadingAllLock.set(b)
    }

    internal fun setWorking(value: Boolean) {
        workingLock.set(value)
    }

    override fun acquire(listener: AcquireListener): Job {
        // Set before the coroutine starts, so isWorking is already true when acquire returns.
        setWorking(true)
        return GlobalScope.launch {
            // The shared lock makes concurrent acquire coroutines run one at a time, so queries
            // never overlap.
            synchronized(lock) {
                if (callLogQueryController.versionUpToDate) {
                    onAcquireContinue(listener)
                } else {
                    if (!isLoadingAll) {
                        // While queryAllLogs runs, isLoadingAll reports true to callers.
                        setLoadingAll(true)
                        callLogQueryController.queryAllLogs()
                        setLoadingAll(false)
                        onAcquireContinue(listener)
                    }
                }
            }
        }
    }

    override fun acquireMore(listener: AcquireListener): Job {
        // Asks for one more block than before, then runs a normal acquire so the larger block
        // count is used.
        callLogQueryController.numberBlocksDesired = callLogQueryController.numberBlocksDesired + 1
        return acquire(listener)
    }

    private fun onAcquireContinue(listener: AcquireListener) {
        callLogQueryController.queryCallLog(object : CallLogQueryController.AcquireListener {
            override fun onAcquireUpdate(items: List<VoiceItem>, result: CallLogQueryResult?) {
                // Results are posted through the handler so the caller's listener runs on the
                // handler's thread, not the coroutine's.
                handler.post {
                    listener.onAcquireUpdate(items, result)
                }
            }

            override fun onAcquireComplete(items: List<VoiceItem>, result: CallLogQueryResult?) {
                handler.post {
                    listener.onAcquireComplete(items, result)
                }
                // Cleared on the background thread right after posting, without waiting for the
                // listener to run.
                setWorking(false)
            }
        })
    }

    override val hasMoreCalls: Boolean
        get() = callLogQueryController.hasMoreCalls

    override fun clear() {
        // The list is left untouched while an acquire is working.
        if (!this.working) {
            callLogList.clear()
        } // cant if were loading
    }

    override val firstTodayDate: Long?
        get() {
            return callLogList.firstTodayDate
        }

    override val firstYesterdayDate: Long?
        get() = callLogList.firstYesterdayDate

    override val firstOlderDate: Long?
        get() = callLogList.firstOlderDate

    override val firstItemWithHeaderDate: Long?
        get() = callLogList.firstItemWithHeaderDate

    /**
     * Deletion runs on a background coroutine and the outcome is reported through the handler. An
     * exception thrown by the listener is logged rather than propagated.
     */
    override fun deleteItem(item: VoiceItem, listener: DeleteListener): Job {
        return GlobalScope.launch {
            val actual = deleteItem(item)
            handler.post {
                try {
                    if (actual) {
                        listener.onSuccess(listOf<VoiceItem>(item))
                    } else {
                        listener.onFailure()
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * Items are deleted one by one. Success reports only the ones actually deleted, and failure is
     * reported only when none were. With three items where the server refuses one, onSuccess
     * receives the other two.
     */
    override fun deleteItems(items: List<VoiceItem>, listener: DeleteListener): Job {
        return GlobalScope.launch {
            val deleted: MutableList<VoiceItem> = ArrayList<VoiceItem>()
            for (item in items) {
                if (deleteItem(item)) {
                    deleted.add(item)
                }
            }
            handler.post {
                try {
                    if (deleted.isEmpty()) {
                        listener.onFailure()
                    } else {
                        listener.onSuccess(deleted)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    override fun deleteAllCallsAndVoicemailsInMemory() {
        callLogQueryController.deleteAllCallsAndVoicemailsInMemory()
    }

    /**
     * Returns true when the item was removed. A device call is always removed locally and from the
     * device. Server calls and voicemails depend on the server's answer, and any unrecognised type
     * returns false.
     */
    private fun deleteItem(item: VoiceItem): Boolean {
        if (item is CallLogItem) {
            if (item.isFromDevice) {
                db.deleteItem(item)
                callLogList.remove(item)
                deviceUseCase.remove(item)
                deleteNearestNormalItem(item)
                return true
            } else {
                // The local copy stays in place unless the server reports the delete succeeded; a
                // refusal falls through to false.
                val deleted: Boolean = serverUseCase.deleteCall(item)
                if (deleted) {
                    db.deleteItem(item)
                    callLogList.remove(item)
                    deleteNearestDeviceItem(item)
                    return true
                }
            }
        } else {
            if (item is VoicemailItem) {
                val deleted: Boolean = serverUseCase.deleteCall(item)
                if (deleted) {
                    db.deleteItem(item)
                    callLogList.remove(item)
                    deleteNearestDeviceItem(item)
                    return true
                }
            } else if (item is AggregatedCallsLogEntry) {
                // Each grouped call is deleted recursively, and deletion continues after a
                // failure. The result is true only if every call succeeded, which includes an
                // empty group.
                var allDeleted = true
                for (filtered in item.calls) {
                    if (!deleteItem(filtered)) {
                        allDeleted = false
                    }
                }
                return allDeleted
            }
        }
        return false
    }

    override fun filteredList(filter: String): List<CallLogItem> {
        return db.queryCallsFilteredBy(filter)
    }

    override val hasSpam: Boolean
        get() = db.hasSpam

    override fun filteredBlockedOnly(): List<CallLogItem> {
        return db.queryBlockedCalls()
    }

    override val hasBlocked: Boolean
        get() = db.hasBlocked

    companion object {
        /**
         * Matching window of 60000 ms used when looking for a device call just before a deleted
         * item.
         */
        private val DATE_FUDGE_MS: Long = TimeUnit.MINUTES.toMillis(1)
    }

    /**
     * The controller shares this object's list, database and accessors, so its queries see the
     * deletions made here.
     */
    init {
        callLogQueryController = CallLogQueryControllerImpl(
            context,
            callLogList,
            db,
            contactAccess,
            serverUseCase,
            deviceUseCase,
            preferenceUseCase
        )
        // Registering as the device listener routes device failures to onFail.
        deviceUseCase.registerListener(this)
    }
}
