package com.belronia.android.push

import android.content.Intent
import com.belronia.android.ui.HangupActivity
import com.belronia.android.ui.call.screener.ScreenerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallAndScreenerPushTest {
    private val rig = PushRig()
    private val caller = "+15557770000"

    @Test
    fun screenScreenerTextReplyHangupAndRemoteCallPushes() {
        rig.push("call_action", "call_action" to "screen", "from" to caller, "call_id" to "CA1", "id" to "act-1",
            "text" to "Hello, I'm the assistant", "lang" to "en-US")
        assertTrue(rig.prefs.getBooleanSharedPreference("call_forwarded", false))
        assertEquals(ScreenerActivity::class.java.name, shadowOf(rig.app).nextStartedActivity.component!!.className)
        val call = rig.root.twilioPhone.getCallDetailsByCallSid("CA1")!!
        assertEquals(call, rig.root.twilioPhone.getCallDetailsByContact(caller))

        rig.push("screener", "from" to caller, "call_id" to "CA1", "screener_id" to "s-1", "text" to "Is Dana there?", "lang" to "en-US")
        rig.push("screener_reply", "from" to caller, "call_id" to "CA1", "screener_id" to "r-1", "text" to "Dana is busy")
        assertEquals(listOf("Hello, I'm the assistant", "Is Dana there?", "Dana is busy"), call.messages.map { it.text })
        assertEquals(listOf(true, false, true), call.messages.map { it.isAssistant })

        rig.push("twilio_hangup", "call_id" to "CA1")
        assertNull(rig.root.twilioPhone.getCallDetailsByContact(caller))

        rig.push("call_action", "call_action" to "hangup", "from" to caller, "call_id" to "CA2", "text" to "Call me later")
        assertEquals(HangupActivity::class.java.name, shadowOf(rig.app).nextStartedActivity.component!!.className)

        rig.push("call", "number" to "+15551234567")
        val dial = shadowOf(rig.app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:%2B15551234567", dial.data.toString())
    }
}
