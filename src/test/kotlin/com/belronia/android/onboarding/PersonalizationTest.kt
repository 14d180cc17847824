package com.belronia.android.onboarding

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.ui.onboarding.personalize.PersonalizationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The name, gender and assistant voice picked on the personalization step reach the backend. */
@RunWith(RobolectricTestRunner::class)
class PersonalizationTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val prefs get() = app.componentRoot.preferenceUseCase

    @Test
    fun next_savesNameGenderAndVoice() {
        onDevice(app)
        TestBackend.server.seed("""{"accounts":[{"uid":"+15553008888","account_id":"acc-p","number":"+15553008888",
            "name":"Ann","token":"tok-p"}]}""")
        prefs.setSharedPreference("account_token", "tok-p")
        prefs.setSharedPreference("account_id", "acc-p")

        val a = Robolectric.buildActivity(PersonalizationActivity::class.java).setup().get()
        assertTrue(com.belronia.android.home.HomeSession.barMenu(a).findItem(R.id.action_cancel)!!.isVisible)
        a.findViewById<EditText>(R.id.nameText).setText("Bo")
        a.findViewById<View>(R.id.assistantGenderMale).performClick()
        a.findViewById<View>(R.id.genderFemale).performClick()
        a.findViewById<View>(R.id.nextButton).performClick()

        await("the settings saved") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(prefs.getBooleanSharedPreference("personalization_completed2", false))
        val settings = TestBackend.api("tok-p", "POST", "/api/account/settings", "{}").getJSONObject("settings")
        assertEquals("Bo", settings.getString("name"))
        assertEquals("M", settings.getString("assistant_voice"))
        assertEquals("F", settings.getString("gender"))
    }
}
