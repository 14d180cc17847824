/*
 * Turns missed calls recorded since a stored time mark into notifications. A request first
 * acquires the call log, and only when that completes does it read missed calls since
 * "missed_call_line", notify and mark each unread one, then move the mark to now. Each
 * notification also bumps a stored counter and the app badge.
 */
package com.belronia.android.phone.missedcall

import android.content.Context
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.data.CallLogItem
import com.belronia.android.data.VoiceItem
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.ui.main.calllog.data.CallLogQueryResult
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.android.utils.PhoneUtils
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

/**
 * Converts accumulated missed calls into notifications.
 */
class MissedCallUseCaseImpl(private val context: Context,
                            private val contactAccess: ContactAccess,
                            private val preferenceUseCase: PreferenceUseCase,
                            private val dbAccess: CADbAccess,
                            private val callLogUseCase: CallLogUseCase,
                            private val notificationUseCase: NotificationUseCase,
                            private val events: EventsUseCase
) : MissedCallUseCase {

    /**
     * Read on every access; with no stored value it falls back to the current time, so a first run
     * only sees calls from that moment on.
     */
    private val missedCallLine: Long
        get() = preferenceUseCase.getLongSharedPreference("missed_call_line",
                DEFAULT_SINCE)

    private fun getMissedCallNotificationId(number: String?): Int {
        val offset = 50000
        if (number != null) {
            // Adds the hash remainder to 50000, e.g. hash 123456 gives 50456; the same number
            // always maps to the same id, different numbers can collide, and null gets 50000.
            return offset + Math.abs(number.hashCode()) % 1000
        }
        return offset
    }

    private fun issueMissedCallNotification(number: String?, since: Long) {
        events.logTrace("issueMissedCallNotifications(" + number + ")")
        val trimmedNumber = if (number != null) PhoneUtils.trim(number) else null
        // A number that is null, or trims to null, produces no notification, no counter increment
        // and no badge update.
        if (trimmedNumber != null) {
            val id = getMissedCallNotificationId(trimmedNumber)
            var title = Utils.getPrettyNumber(context, trimmedNumber) ?: "Unknown"
            var name: String? = null
            val contactDetails = contactAccess.queryContactDetails(trimmedNumber)
            if (contactDetails == null) {
                name = BelroNiaClient.getInstance().cachedLookupNumber(trimmedNumber)
            } else {
                name = contactDetails.name
            }
            // Falls back to a second contact query when neither the contact details nor the cached
            // lookup gave a non-empty name.
            if (name == null || Utils.isEmpty(name)) {
                name = contactAccess.queryName(trimmedNumber)
            }
            if (!Utils.isEmpty(name)) {
                // The title becomes "name   number", or only the formatted number (or "Unknown")
                // when no name was found.
                title = name + "   " + title
            }
            notificationUseCase.showMissedCallNotification(id, trimmedNumber, title, since)
            preferenceUseCase.incLongSharedPreference("missed_calls_count")
            Utils.updateBadge(context)
        }
    }

    private fun issueMissedCallNotifications() {
        val calls = dbAccess.queryMissedCallsSince(missedCallLine)
        events.logTrace("issueMissedCallNotifications(): " + summary(calls))
        for (call in calls) {
            if (!call.isRead) {
                issueMissedCallNotification(call.address, call.date)
                // Saving the call as read keeps a later query over an overlapping range from
                // notifying it again.
                call.isRead = true
                dbAccess.updateNormalCall(call)
            }
        }
        // Advanced even when no calls were found, so the next query starts from this run.
        setMissedCallLine(System.currentTimeMillis())
    }

    override fun queryAndIssueMissedCallNotifications() {
        events.logTrace("queryAndIssueMissedCallNotifications()")
        callLogUseCase.acquire(object : CallLogUseCase.AcquireListener {
            override fun onAcquireComplete(items: List<VoiceItem>,
                                           queryResult: CallLogQueryResult?) {
                // Notifications are issued only once acquisition completes; intermediate updates
                // are ignored.
                issueMissedCallNotifications()
            }

            override fun onAcquireUpdate(items: List<VoiceItem>,
                                         queryResult: CallLogQueryResult?) {
            }

        })
    }

    private fun setMissedCallLine(line: Long) {
        preferenceUseCase.setSharedPreference("missed_call_line", line)
    }

    private fun summary(calls: List<CallLogItem>): String {
        var readNum = 0
        for (call in calls) {
            if (call.isRead) {
                readNum++
            }
        }
        return readNum.toString() + " / " + calls.size + " read"
    }

    companion object {

        /**
         * A missed call occurred before this time is considered outdated.
         */
        private val DEFAULT_SINCE: Long
            get() {
                return System.currentTimeMillis()
            }
    }
}
