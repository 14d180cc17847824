package com.belronia.android.call

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.ui.call.connected.ConnectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator
import java.util.concurrent.TimeUnit

/** The held/connected call screen: mute, speaker, dial-pad keys. */
@RunWith(RobolectricTestRunner::class)
class ConnectedTest {

    @Test
    fun muteSpeakerAndDialpadKeys() {
        CallsTestSupport.signIn("connected")
        // The call the hold push (call_action / hold) registers with the Twilio phone.
        root.twilioPhone.addCallDetails(TwilioCall("act-c1").apply {
            isOnHold = true; isAnswered = true
            callSid = "CAc1"; contact = "+15556667777"; conferenceName = "conf-c1"
        })
        val activity = Robolectric.buildActivity(
            ConnectedActivity::class.java, ConnectedActivity.getIntent(app, "act-c1", "+15556667777")
        ).setup().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        activity.findViewById<View>(R.id.buttonMute).performClick()
        assertTrue(audio.isMicrophoneMute)
        assertTrue(activity.findViewById<View>(R.id.buttonMute).isSelected)

        activity.findViewById<View>(R.id.buttonSound).performClick()
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(activity.findViewById<View>(R.id.buttonSound).isSelected)

        // On hold the dial pad is not offered; its keys play the DTMF tone and show the digit.
        assertFalse(activity.findViewById<View>(R.id.buttonDialpad).isEnabled)
        activity.findViewById<View>(R.id.button5).performClick()
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().last().type())
        assertEquals("5", activity.findViewById<TextView>(R.id.textDialpadInput).text.toString())
    }

    @Test
    fun answeredCallOffersHoldAndHangUpAfterTheDialpad() {
        CallsTestSupport.signIn("connected-live")
        root.twilioPhone.addCallDetails(TwilioCall("act-c2").apply {
            isAnswered = true
            callSid = "CAc2"; contact = "+15556668888"; conferenceName = "conf-c2"
        })
        val activity = Robolectric.buildActivity(
            ConnectedActivity::class.java, ConnectedActivity.getIntent(app, "act-c2", "+15556668888")
        ).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.buttonHold).visibility)

        // The dial pad opens over the hang-up button; closed again, the button is back. The sheet
        // starts collapsed at no height, so the first tap only hides it.
        val hangUp = activity.findViewById<View>(R.id.buttonHangup)
        val toggle = { activity.findViewById<View>(R.id.buttonDialpad).performClick(); ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) }
        toggle()
        toggle()
        assertEquals(View.GONE, hangUp.visibility)
        toggle()
        assertEquals(View.VISIBLE, hangUp.visibility)
    }
}
