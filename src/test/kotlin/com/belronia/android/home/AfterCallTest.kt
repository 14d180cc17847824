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

/** J21: the after-call screen sets a reminder, and its alarm brings the reminder notification. */
@RunWith(RobolectricTestRunner::class)
class AfterCallTest {
    @Test
    fun aQuickReminderIsStoredAndItsAlarmNotifies() {
        HomeSession.login()
        val app = HomeSession.app
        val intent = Intent(app, HangupActivity::class.java).putExtra(Intent.EXTRA_TEXT, "Call you back")
            .putExtra("contact", "+15550009999").putExtra("call_id", "CA9")
        val act = Robolectric.buildActivity(HangupActivity::class.java, intent).setup().get()
        act.findViewById<android.view.View>(R.id.reminderTomorrow).performClick()
        HomeSession.waitFor { true }
        val reminders = app.sqlLiteOpenHelper.readRemindersFromDatabase()
        assertEquals(listOf("+15550009999"), reminders.map { it.address })
        assertTrue(reminders[0].date > System.currentTimeMillis())

        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        alarm!!.operation!!.send()
        HomeSession.waitFor { app.sqlLiteOpenHelper.readRemindersFromDatabase().isEmpty() }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.isNotEmpty())
        assertTrue(HomeSession.prefs.getBooleanSharedPreference("call_log_needs_update", false))
    }
}
