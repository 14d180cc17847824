package com.belronia.android.settings

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.ui.logs.LogCaptureActivity
import com.belronia.android.ui.logs.service.LogCollectorService
import com.belronia.android.ui.onboarding.login.LoginWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun nextStarted(): Intent = waitFor { shadowOf(app).nextStartedActivity }

    /** The help icon's dialog opens a new ticket and the chat; the chat turns tracing on, which offers the logs. */
    @Test
    fun helpDialogOpensTicketChatAndLogs() {
        val login = Robolectric.buildActivity(LoginWizardActivity::class.java).setup().get()
        fun help(): View {
            login.findViewById<View>(R.id.feedback).performClick()
            return waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<View>(R.id.chat)?.rootView }
        }
        var dialog = help()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.logs).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tickets).visibility)
        dialog.findViewById<View>(R.id.feedback).performClick()
        assertEquals("zendesk.support.request.RequestActivity", nextStarted().component!!.className)

        dialog = help()
        dialog.findViewById<View>(R.id.chat).performClick()
        assertEquals("zendesk.messaging.MessagingActivity", nextStarted().component!!.className)

        dialog = help()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.logs).visibility)
        dialog.findViewById<View>(R.id.logs).performClick()
        assertEquals(LogCaptureActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    /** The capture screen starts the collector service (foreground) and its ticket carries the zipped log. */
    @Test
    fun logCaptureRunsTheCollectorAndAttachesTheLogToATicket() {
        val activity = Robolectric.buildActivity(LogCaptureActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val start = shadowOf(app).nextStartedService
        assertEquals(LogCollectorService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(LogCollectorService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Call Assistant Logs Collector", notification.extras.getString("android.title"))
        waitFor { activity.findViewById<TextView>(R.id.status).text.takeIf { it.isNotEmpty() } }

        activity.findViewById<View>(R.id.create_ticket).performClick()
        val ticket = nextStarted()
        assertEquals("zendesk.support.request.RequestActivity", ticket.component!!.className)
        val files = ticket.getStringArrayListExtra("zendesk.support.request.extra_files")!!
        assertTrue(files.toString(), files.single().endsWith("belronia.zip"))
    }
}
