package com.belronia.android.editors

import android.content.Intent
import android.widget.EditText
import com.belronia.android.R
import com.belronia.android.ui.playback.RecordWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordWizardTest {

    /** The typed greeting is loaded, an empty one is refused, a new text is saved on the backend. */
    @Test
    fun typedGreetingIsSavedAsText() {
        val account = SignedIn("greeting", ""","greetings":{"":{"text":"Hello","language":"en-US"}}""")
        val app = RuntimeEnvironment.getApplication()
        // As RecordWizardActivity.newInstance(context) starts it from the voicemail tab.
        val intent = Intent(app, RecordWizardActivity::class.java).putExtra("default", true)
        // On a phone the wizard's pages are laid out before the backend answers: the stand-in's
        // answer waits for them.
        val activity = synchronized(account.server) {
            Robolectric.buildActivity(RecordWizardActivity::class.java, intent).setup().get()
                .also { waitFor("the wizard's pages") { it.greetingText != null } }
        }
        val text = activity.findViewById<EditText>(R.id.greetingText)
        waitFor("the current greeting") { text.text.toString() == "Hello" }

        text.setText("")
        activity.findViewById<android.view.View>(R.id.saveGreetingTextButton).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.please_type_greeting_text), ShadowToast.getTextOfLatestToast())

        text.setText("Hi there")
        activity.findViewById<android.view.View>(R.id.saveGreetingTextButton).performClick()
        waitFor("the greeting saved") { activity.isFinishing }
        val greeting = account.api("GET", "/api/account/greeting").getJSONObject("greeting")
        assertEquals("Hi there", greeting.getString("text"))
        assertEquals(activity.getString(R.string.voicemail_updated), ShadowToast.getTextOfLatestToast())
        assert(account.prefs.getSharedPreference("has_greeting")!!.isNotEmpty())
    }
}
