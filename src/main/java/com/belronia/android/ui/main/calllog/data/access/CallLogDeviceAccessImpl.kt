/*
 * Reads, deletes and retypes entries of the device call log through the ContentResolver, turning
 * each cursor row into a CallLogItem marked DEVICE. Both query methods build a selection and sort
 * order and hand them to queryCalls, which opens the cursor, maps rows with processCall and
 * filters them by call type. Every caught exception goes through fail, which logs it and calls
 * onFail on each registered listener, so methods return an empty or partial result instead of
 * throwing.
 */
package com.belronia.android.ui.main.calllog.data.access

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.CallLog
import android.telephony.TelephonyManager

import com.belronia.android.data.CallLogItem
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl

import timber.log.Timber

class CallLogDeviceAccessImpl(
    private val context: Context
) : BaseObservableImpl<CallLogDeviceAccess.Listener>(), CallLogDeviceAccess {

    companion object {
        private val uri: Uri = Uri.parse("content://call_log/calls")
        private val columns = arrayOf(
            CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DURATION, CallLog.Calls.TYPE, "is_read", "new"
        )
    }

    private val telephonyManager: TelephonyManager by lazy {
        context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    private val contentResolver: ContentResolver by lazy {
        context.contentResolver
    }

    private fun fail(e: Exception) {
        Timber.e(e)
        listeners.forEach { it.onFail(e) }
    }

    /**
     * Maps the row the cursor is currently on; the caller positions the cursor. The raw fields are
     * read before the try, so an error there reaches the caller. If number formatting fails, that
     * error is reported through fail and the item is returned with none of its fields set.
     */
    private fun processCall(cursor: Cursor, roaming: Boolean): CallLogItem {

        val call = CallLogItem()

        val number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))
        val cachedName = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME))
        val date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE))
        val callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION))
        val callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE))
        // Inverts the read flag: is_read 0 gives unread 1, any other value gives 0, and a read
        // that throws also counts as read.
        val unread = try {
            if (cursor.getInt(cursor.getColumnIndex("is_read")) == 0) 1 else 0
        } catch (e: Exception) {
            0
        }
        val deviceId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID))

        try {

            // While roaming, incoming and missed numbers are formatted with true as the last
            // argument; outgoing and rejected ones, and every number when not roaming, use false.
            val formattedNumber: String? = if (roaming && (callType == CallLog.Calls.INCOMING_TYPE || callType == CallLog.Calls.MISSED_TYPE)) {
                Utils.getInternationalNumber(context, number, true)
            } else {
                Utils.getInternationalNumber(context, number, false)
            }

            call.address = formattedNumber ?: "Unknown"

            // The formatted number stands in for a missing cached contact name, and may itself be
            // null.
            if (cachedName == null) {
                call.name = formattedNumber
            } else {
                call.name = cachedName
            }

            call.duration = callDuration
            call.date = date
            call.callType = callType
            call.deviceId = deviceId
            call.unread = unread

            call.internalType = CallLogItem.InternalType.DEVICE

        } catch (e: java.lang.Exception) {
            fail(e)
        }

        return call
    }

    private fun queryCalls(selection: String?, selectionArgs: Array<String>?, sortOrder: String?): List<CallLogItem> {

        val callList = ArrayList<CallLogItem>()
        var cursor: Cursor? = null

        try {
            cursor = contentResolver.query(uri, columns, selection, selectionArgs, sortOrder)

            if (cursor == null) {
                return callList
            }

            // Roaming is read once per query and applied to every row.
            val roaming = telephonyManager.isNetworkRoaming

            if (cursor.count <= 0) {
                return callList
            }

            while (cursor.moveToNext()) {

                val call = processCall(cursor, roaming)

                // Incoming calls without any duration are skipped
                when (call.callType) {
                    // Types outside these four are dropped. For example, a missed call of duration
                    // 0 is kept, but an incoming one of duration 0 is not.
                    CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.MISSED_TYPE,
                    CallLog.Calls.REJECTED_TYPE -> if (call.callType != CallLog.Calls.INCOMING_TYPE || call.duration > 0) {
                        try {
                            callList.add(call)
                        } catch (e: Exception) {
                            Timber.e(e, "SMS Error")
                        }
                    }
                    else -> {}
                }
            }

        } catch (e: Exception) {
            // A query failure is logged and sent to listeners; callers still get the rows
            // collected so far, possibly none.
            fail(e)
        } finally {
            cursor?.close()
        }

        return callList
    }

    override fun queryDeviceCallsBefore(date: Long, limit: Int): List<CallLogItem> {

        // The limit is spliced into the sort order: date 5000 and limit 20 give rows with date
        // below 5000, newest first, at most 20 of them.
        return queryCalls("${CallLog.Calls.DATE} < ?", arrayOf(date.toString()),
            "${CallLog.Calls.DATE} DESC LIMIT $limit")
    }

    override fun queryDeviceCallsBetween(from: Long, to: Long): List<CallLogItem> {

        // Both bounds are exclusive, so a call dated exactly at from or to is not returned.
        return queryCalls("${CallLog.Calls.DATE} > ? AND ${CallLog.Calls.DATE} < ?", arrayOf(from.toString(), to.toString()),
                "${CallLog.Calls.DATE} DESC")
    }

    override fun remove(item: CallLogItem) {

        // Items not marked DEVICE are ignored without reporting a failure.
        if (item.internalType != CallLogItem.InternalType.DEVICE) {
            return
        }

        val selectionArgs = arrayOf(item.deviceId.toString())

        try {
            // Rows are matched on the device row id. A delete count of zero is only logged and not
            // reported to listeners.
            val count = contentResolver.delete(uri, "${CallLog.Calls._ID} = ?", selectionArgs)
            if (count == 0) {
                Timber.d("Could not find device item")
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    override fun updateCallType(item: CallLogItem, type: Int) {

        if (item.internalType != CallLogItem.InternalType.DEVICE) {
            return
        }

        val selectionArgs = arrayOf(item.deviceId.toString())

        val values = ContentValues()
        values.put(CallLog.Calls.TYPE, type)

        try {
            // The number of updated rows is not checked, unlike in remove.
            contentResolver.update(uri, values, "${CallLog.Calls._ID} = ?", selectionArgs)
        } catch (e: Exception) {
            fail(e)
        }

    }
}
