package com.belronia.android.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.server.BelroNiaService
import com.android.internal.telephony.GsmAlphabet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The missed-call notification and its "Call back" action, and the SMS verification code. */
@RunWith(RobolectricTestRunner::class)
class PhoneReceiversTest {
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test
    fun missedCallPostsANotificationWhoseCallBackDialsTheCaller() {
        val now = System.currentTimeMillis()
        CallsTestSupport.signIn("missed")
        // The phone's call log holds an unread missed call.
        DeviceCallLog.missed = listOf("+15557770000" to now - 1000)
        Robolectric.setupContentProvider(DeviceCallLog::class.java, "call_log")
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        root.preferenceUseCase.setSharedPreference("missed_call_line", now - 60_000)

        app.sendBroadcast(Intent("android.telecom.action.SHOW_MISSED_CALLS_NOTIFICATION"))
        assertTrue(CallsTestSupport.waitFor { nm.allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == app.getString(R.string.new_missed_call) } })
        val notification = nm.allNotifications.first { it.extras.getString(NotificationCompat.EXTRA_TITLE) == app.getString(R.string.new_missed_call) }
        val callBack = notification.actions.single { it.title == app.getString(R.string.call_back) }

        // The action starts BelroNiaService, which dials the caller's number.
        val serviceIntent = shadowOf(callBack.actionIntent).savedIntent
        assertEquals("+15557770000", serviceIntent.getStringExtra("number"))
        Robolectric.buildService(BelroNiaService::class.java, serviceIntent).create().startCommand(0, 1)
        val dial = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertTrue(dial.data.toString(), dial.data!!.schemeSpecificPart.startsWith("+15557770000"))
    }

    /** Stands in for the phone's call log provider (content://call_log/calls), which a device has. */
    class DeviceCallLog : ContentProvider() {
        companion object { var missed: List<Pair<String, Long>> = emptyList() }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_id", "number", "name", "date", "duration", "type", "is_read"))
            val bounds = a.orEmpty().map { it.toLong() }
            missed.forEachIndexed { i, (number, date) ->
                val inRange = if (bounds.size == 2) date > bounds[0] && date < bounds[1] else bounds.isEmpty() || date < bounds[0]
                if (inRange) cursor.addRow(arrayOf<Any?>(i + 1L, number, null, date, 0, CallLog.Calls.MISSED_TYPE, 0))
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /** An SMS_RECEIVED broadcast carrying one GSM deliver PDU from [from] with [text]. */
    private fun sms(from: String, text: String): Intent {
        val digits = from.trimStart('+')
        val padded = if (digits.length % 2 == 1) digits + "F" else digits
        val address = padded.chunked(2).map { (it[1].toString() + it[0]).toInt(16).toByte() }
        val pdu = byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + address +
            byteArrayOf(0x00, 0x00) + ByteArray(7) { 0x11 } + GsmAlphabet.stringToGsm7BitPacked(text)
        return Intent("android.provider.Telephony.SMS_RECEIVED")
            .putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }

    @Test
    fun smsWithTheAssistantCodeVerifiesTheNumber() {
        val device = CallsTestSupport.signIn("sms")
        // The setup screen asks the backend to text a code and keeps the request id.
        root.serviceUseCase.verifyNumberSMS("+15553334444", "req-sms") {}
        assertTrue(CallsTestSupport.waitFor { TestBackend.server.outbox().any { it.contains("15553334444") && it.contains("assistant code") } })
        val code = Regex("assistant code: (\\d{4})").find(TestBackend.server.outbox().last { it.contains("15553334444") })!!.groupValues[1]
        root.preferenceUseCase.setSharedPreference("sms_verify_req_id", "req-sms")

        // Capitalised prefix: not ours, ignored.
        app.sendBroadcast(sms("+15553334444", "Assistant code: $code"))
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals("req-sms", root.preferenceUseCase.getSharedPreference("sms_verify_req_id"))

        app.sendBroadcast(sms("+15553334444", "assistant code: $code"))
        assertTrue(CallsTestSupport.waitFor { root.preferenceUseCase.getSharedPreference("sms_verify_req_id") == null })
        assertTrue(CallsTestSupport.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sms_verification_success) })
        assertTrue(CallsTestSupport.pushesTo(device).any { it.contains("verify_number") && it.contains("15553334444") })
    }
}
