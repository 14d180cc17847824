/*
 * Declares what a call-log source offers its callers: loading the log and more pages through
 * two-step listeners, each returning an optional coroutine Job, and dates that mark where header
 * groups begin. It also covers filtered views by type or blocked calls, and deletion with success
 * or failure callbacks. Observers registered through BaseObservable are told when a sync fails.
 */
package com.belronia.android.ui.main.calllog.data

import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoiceItem
import com.belronia.libs.recover.common.observable.BaseObservable

import kotlinx.coroutines.Job

interface CallLogUseCase : BaseObservable<CallLogUseCase.Listener> {
    interface Listener {
        fun onCallLogSyncFailed()
    }

    /**
     * The result is nullable in both callbacks, so receivers must handle a missing result.
     */
    interface AcquireListener {
        fun onAcquireUpdate(items: List<VoiceItem>, result: CallLogQueryResult?)
        fun onAcquireComplete(items: List<VoiceItem>, result: CallLogQueryResult?)
    }

    interface DeleteListener {
        fun onFailure()

        /**
         * @param items The items that have been deleted
         */
        fun onSuccess(items: List<VoiceItem>)
    }

    /**
     * A non-null Job can be used to cancel or await the work through kotlinx.coroutines.
     */
    fun acquire(listener: AcquireListener): Job?
    fun acquireMore(listener: AcquireListener): Job?
    val hasMoreCalls: Boolean
    val firstTodayDate: Long?
    val firstYesterdayDate: Long?
    val firstOlderDate: Long?
    val firstItemWithHeaderDate: Long?
    val hasBlocked: Boolean
    val hasSpam: Boolean

    fun filteredList(viewType: String): List<CallLogItem>

    fun filteredBlockedOnly(): List<CallLogItem>

    /**
     * Is query or sync work ongoing
     */
    val isWorking: Boolean

    /**
     * Whether all logs are being loaded
     */
    val isLoadingAll: Boolean
    /**
     * Deletion results arrive through the listener, not through the returned Job.
     */
    fun deleteItem(item: VoiceItem, listener: DeleteListener): Job?
    fun deleteItems(items: List<VoiceItem>, listener: DeleteListener): Job?
    fun clear()
    fun deleteAllCallsAndVoicemailsInMemory()
}
