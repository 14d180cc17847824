/*
 * Shared base for call-log screens: getCallLogDate turns a ConversationItem's millisecond date
 * into display text, and handleCallLogDateHeader shows or hides a row's group header and its
 * blocked/spam tag. Both rely on callLogUseCase, which onCreate takes from componentRoot. Its
 * first-of-group timestamps and its hasBlocked and hasSpam flags decide which rows carry headers.
 * A non-empty filter string adds a "filtered" header to the first row, and subclasses override
 * applyBlockedOnly to react when the tag is tapped.
 */
package com.belronia.android.ui.main

import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView

import com.belronia.android.R
import com.belronia.android.data.ConversationItem
import com.belronia.android.data.ReminderItem
import com.belronia.android.ui.FilteredContent
import com.belronia.android.ui.base.BaseFragment
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.android.utils.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

open class CallLogBaseFragment: BaseFragment() {

    /**
     * Assigned in onCreate, so calling handleCallLogDateHeader before onCreate throws because this
     * lateinit is still unset.
     */
    protected lateinit var callLogUseCase: CallLogUseCase

    /**
     * Returns "---" for a null item. Reminders get a relative label from the calendar-day
     * difference, and other items get a format chosen by elapsed time and year.
     */
    protected fun getCallLogDate(item: ConversationItem?): String {
        var date = "---"

        if(item != null) {
            val timestamp = item.date
            val now = Calendar.getInstance()
            val itemCalendar = Calendar.getInstance()
            itemCalendar.time = Date(item.date)

            if(item is ReminderItem) {
                val reminderHour = itemCalendar.get(Calendar.HOUR_OF_DAY)
                val reminderDayOfYear = itemCalendar.get(Calendar.DAY_OF_YEAR)
                val currentDayOfYear = now.get(Calendar.DAY_OF_YEAR)

                // On the same day, before 12:00 is morning, 12:00 to 18:59 is afternoon and 19:00
                // onward is evening, so a reminder at 18:30 gets the afternoon string.
                if(reminderDayOfYear - currentDayOfYear == 0) {
                    date = if(reminderHour < 12) {
                        resources.getString(R.string.reminder_set_this_morning)
                    } else if(reminderHour < 19) {
                        resources.getString(R.string.reminder_set_this_afternoon)
                    } else {
                        resources.getString(R.string.reminder_set_this_evening)
                    }
                } else if(reminderDayOfYear - currentDayOfYear == 1) {
                    date = resources.getString(R.string.reminder_set_tomorrow)
                } else {
                    date = resources.getString(R.string.reminder_set_later)
                }

            } else {
                val durationInMillis = now.timeInMillis - timestamp

                // Less than 24 hours elapsed shows only the short time, so a call 23 hours ago
                // shows just a time even if it was yesterday.
                if (TimeUnit.MILLISECONDS.toDays(durationInMillis) < 1) {
                    date = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(timestamp)
                } else if (itemCalendar.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
                    date = SimpleDateFormat.getDateTimeInstance().format(timestamp)
                } else {
                    date = if (DateFormat.is24HourFormat(context)) {
                        SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()).format(timestamp)
                    } else {
                        SimpleDateFormat("MMM dd hh:mm aa", Locale.getDefault()).format(timestamp)
                    }
                }
            }
        }

        return date
    }

    /**
     * Hook run when the header tag is tapped; it does nothing here.
     */
    protected open fun applyBlockedOnly() {}

    /**
     * Headers are matched by exact timestamp equality with the use case's first-of-group dates, so
     * any item whose millisecond date equals one of them shows that header.
     */
    protected fun handleCallLogDateHeader(callLogView: View, item: ConversationItem, pos: Int) {
        val headerName: TextView = callLogView.findViewById(R.id.headerName)
        var headerText: String? = null
        val timestamp: Long = item.date

        if (item is ReminderItem) {
            // Only the reminder at position 0 or below carries the reminders header.
            if(pos <= 0) {
                headerName.visibility = View.VISIBLE
                headerName.text = act.getText(R.string.reminders)
            } else {
                headerName.visibility = View.GONE
            }
        } else {
            if (timestamp == callLogUseCase.firstTodayDate) {
                headerText = act.getString(R.string.today)
            } else if (timestamp == callLogUseCase.firstYesterdayDate) {
                headerText = act.getString(R.string.yesterday)
            } else if (timestamp == callLogUseCase.firstOlderDate) {
                headerText = act.getString(R.string.older)
            }

            if (headerText != null) {
                headerName.visibility = View.VISIBLE
                headerName.text = headerText
                headerName.isAllCaps = false
            } else {
                headerName.visibility = View.GONE
            }
        }

        var showHeader: Boolean = false
        // The blocked/spam tag goes on the item matching firstItemWithHeaderDate, or on the
        // filtered header set just below.
        if (timestamp == callLogUseCase.firstItemWithHeaderDate) {
            showHeader = true
        }

        // The first item of a filtered list gets a "filtered" header and the blocked/spam tag
        if (headerName.visibility == View.GONE && pos <= 0 && isFilterEnabled) {
            headerName.visibility = View.VISIBLE
            headerName.text = act.getString(R.string.filtered)
            showHeader = true
        }

        val headerTag: TextView = callLogView.findViewById(R.id.headerTagHasBlocked)

        if (showHeader) {
            val callLogHasBlocked: Boolean = callLogUseCase.hasBlocked
            val callLogHasSpam: Boolean = callLogUseCase.hasSpam

            if (callLogHasBlocked && callLogHasSpam) {
                headerTag.visibility = View.VISIBLE
                headerTag.text = act.getString(R.string.has_blocked_and_spam)
            } else if (callLogHasBlocked) {
                headerTag.visibility = View.VISIBLE
                headerTag.text = act.getString(R.string.has_blocked)
            } else if (callLogHasSpam) {
                headerTag.visibility = View.VISIBLE
                headerTag.text = act.getString(R.string.has_spam)
            } else {
                headerTag.visibility = View.GONE
            }

            // A tap on the tag calls applyBlockedOnly, which subclasses supply.
            headerTag.setOnClickListener { applyBlockedOnly() }

        } else {
            headerTag.visibility = View.GONE
        }
    }

    /**
     * True when filter holds text by Utils.isEmpty's test.
     */
    protected val isFilterEnabled: Boolean
        get() {
            return !Utils.isEmpty(filter)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        callLogUseCase = componentRoot.callLogUseCase
    }

    protected var filter: String? = null

    protected var filterdListener: FilteredContent.Listener? = null

}
