package com.belronia.android.home

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.belronia.android.R
import com.belronia.android.ui.HangupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The after-call screen sets reminders, and each one's alarm brings its reminder notification. */
@RunWith(RobolectricTestRunner::class)
class AfterCallTest {
    @Test
    fun eachReminderIsStoredAndItsOwnAlarmNotifies() {
        HomeSession.login()
        val app = HomeSession.app
        fun remind(contact: String, callId: String, button: Int) {
            val intent = Intent(app, HangupActivity::class.java).putExtra(Intent.EXTRA_TEXT, "Call you back")
                .putExtra("contact", contact).putExtra("call_id", callId)
            val act = Robolectric.buildActivity(HangupActivity::class.java, intent).setup().get()
            act.findViewById<android.view.View>(button).performClick()
            HomeSession.waitFor { true }
        }
        remind("+15550009999", "CA9", R.id.reminderCoupleOfHours)
        remind("+15550008888", "CA8", R.id.reminderTomorrow)
        val reminders = app.sqlLiteOpenHelper.readRemindersFromDatabase()
        assertEquals(setOf("+15550009999", "+15550008888"), reminders.map { it.address }.toSet())
        assertTrue(reminders.all { it.date > System.currentTimeMillis() })

        // One alarm per reminder, at its own time; each brings its own notification.
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertEquals(reminders.map { it.date }.toSet(), alarms.map { it.triggerAtTime }.toSet())
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        alarms.forEachIndexed { i, alarm ->
            alarm.operation!!.send()
            HomeSession.waitFor { app.sqlLiteOpenHelper.readRemindersFromDatabase().size == 1 - i }
            assertEquals(i + 1, shadowOf(nm).allNotifications.size)
        }
        assertTrue(app.sqlLiteOpenHelper.readRemindersFromDatabase().isEmpty())
        assertTrue(HomeSession.prefs.getBooleanSharedPreference("call_log_needs_update", false))
    }
}
