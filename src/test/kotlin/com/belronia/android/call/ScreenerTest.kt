package com.belronia.android.call

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.event.ScreenerTextEvent
import com.belronia.android.ui.call.screener.ScreenerActivity
import com.belronia.android.ui.call.screener.ScreenerController
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** The live screener shows the transcript of a screened call and hangs it up through the backend. */
@RunWith(RobolectricTestRunner::class)
class ScreenerTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun transcriptShowsBothSidesAndHangupEndsTheCall() {
        val device = CallsTestSupport.signIn(
            "screener", ""","calls":[{"type":"incoming","number":"+15554443333","date":${System.currentTimeMillis()},"call_id":"CAs1"}]"""
        )
        // The call the screen push (call_action / screen) registers with the Twilio phone.
        root.twilioPhone.addCallDetails(TwilioCall("act-s1").apply {
            isOnHold = true; isAnswered = true
            parentCallSid = "CAs1"; callSid = "CAs1"; contact = "+15554443333"; conferenceName = "conf-s1"
        })
        val intent = ScreenerActivity.getIntent(
            app, ScreenerController.Params(callSid = "CAs1", textToSpeak = "Hello, who is calling?", number = "+15554443333")
        )
        val activity = Robolectric.buildActivity(ScreenerActivity::class.java, intent).setup().get()
        val transcript = activity.findViewById<View>(R.id.transcriptionLayout)
        assertTrue(texts(transcript).contains("Hello, who is calling?"))
        assertTrue(activity.supportActionBar?.isShowing == false)

        // The caller's words arrive through the screener push.
        // A partial line, replaced at once by the final text with the same id: the final one stays.
        EventBus.getDefault().post(ScreenerTextEvent("sc1", "+15554443333", "en-US", "Dana, ab", true, false))
        EventBus.getDefault().post(ScreenerTextEvent("sc1", "+15554443333", "en-US", "Dana, about your car", false, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(texts(transcript).toString(), texts(transcript).contains("Dana, about your car"))
        assertTrue(texts(transcript).contains(app.getString(R.string.caller_said)))

        activity.findViewById<View>(R.id.screenerHangup).performClick()
        assertTrue(CallsTestSupport.waitFor {
            CallsTestSupport.pushesTo(device).any { it.contains("twilio_hangup") && it.contains("CAs1") }
        })
        assertTrue(CallsTestSupport.waitFor { activity.isFinishing })
    }
}
