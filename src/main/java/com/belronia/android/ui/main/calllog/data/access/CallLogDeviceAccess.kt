/*
 * Declares a call log source that reads, deletes and retypes device call entries and reports
 * failures to registered listeners through onFail.
 */
package com.belronia.android.ui.main.calllog.data.access

import com.belronia.android.data.CallLogItem
import com.belronia.libs.recover.common.observable.BaseObservable

interface CallLogDeviceAccess: BaseObservable<CallLogDeviceAccess.Listener> {

    interface Listener {
        fun onFail(e: Exception)
    }

    fun queryDeviceCallsBefore(date: Long, limit: Int): List<CallLogItem>
    fun queryDeviceCallsBetween(from: Long, to: Long): List<CallLogItem>
    fun remove(item: CallLogItem)
    fun updateCallType(item: CallLogItem, type: Int)
}
