package com.belronia.android.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoicemailAndCallLogPushTest {
    private val rig = PushRig(""","voicemails":[{"id":"vm-1","from":"+15558880000","url":"https://x/vm-1.wav"}]""")
    private val db get() = rig.root.sqlLiteOpenHelper

    @Test
    fun voicemailTranscriptionReadAndCallLogPushesUpdateTheDevice() {
        rig.push("voicemail", "voicemail" to org.json.JSONObject(
            """{"id":"vm-1","from":"+15558880000","to":"+15550000000","url":"https://x/vm-1.wav","date":1000,"duration":7,"read":false}"""))
        assertTrue(rig.prefs.getBooleanSharedPreference("voicemails_needs_update", false))
        // Stored once the backend has acknowledged it.
        assertTrue(rig.await { db.getVoicemailByNameId("vm-1") != null })

        rig.push("transcription", "voicemail" to org.json.JSONObject("""{"id":"vm-1","text":"Call me back","read":false}"""))
        assertEquals("Call me back", db.getVoicemailByNameId("vm-1").text)

        rig.push("read_voicemail", "id" to "vm-1")
        assertTrue(db.getVoicemailByNameId("vm-1").read)

        // The host's own notification, opening the voicemail list.
        rig.push("notification", "title" to "Voicemail", "message" to "You have a new voicemail", "voicemail" to true)
        val nm = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val shown = shadowOf(nm).allNotifications.single { it.extras.getString(Notification.EXTRA_TEXT) == "You have a new voicemail" }
        assertTrue(shadowOf(shown.contentIntent).savedIntent.getBooleanExtra("voicemail", false))

        rig.push("call_log", "address" to "+15558880000", "call_type" to "missed", "forwarded_from" to "+15550000000")
        assertTrue(rig.prefs.getBooleanSharedPreference("call_log_needs_update", false))
        assertTrue(rig.prefs.getBooleanSharedPreference("call_forwarded", false))
    }
}
