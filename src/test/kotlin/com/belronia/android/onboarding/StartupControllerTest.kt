package com.belronia.android.onboarding

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.storage.pref.BoundPermissionUseCaseImpl
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.onboarding.StartupActivity
import com.belronia.android.ui.onboarding.how.classic.HowItWorksActivity
import com.belronia.android.ui.onboarding.login.LoginWizardActivity
import com.belronia.android.ui.onboarding.personalize.PersonalizationActivity
import com.belronia.android.ui.onboarding.setup.SetupActivity
import com.belronia.android.ui.onboarding.uninstall.DemoUninstall
import com.belronia.android.ui.onboarding.welcome.WelcomeSlidesActivity
import com.belronia.android.ui.playback.RecordWizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** StartupActivity's controller: each pref combination opens its step; a cancel resets the step before. */
@RunWith(RobolectricTestRunner::class)
class StartupControllerTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val prefs get() = app.componentRoot.preferenceUseCase

    private fun set(vararg flags: String) = flags.forEach { prefs.setSharedPreference(it, true) }

    private fun opened(): Intent? {
        val a = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        return shadowOf(a).nextStartedActivityForResult?.intent
    }

    @Test
    fun eachPrefCombinationOpensItsStep_andCancelGoesBack() {
        assertEquals(WelcomeSlidesActivity::class.java.name, opened()!!.component!!.className)
        set("welcome_slides")
        assertEquals(LoginWizardActivity::class.java.name, opened()!!.component!!.className)
        shadowOf(app).grantPermissions(*BoundPermissionUseCaseImpl.PERMISSIONS)
        assertEquals(LoginWizardActivity::class.java.name, opened()!!.component!!.className)
        prefs.setSharedPreference("account_id", "acc-1")
        assertEquals(PersonalizationActivity::class.java.name, opened()!!.component!!.className)
        set("personalization_completed2")
        assertEquals(HowItWorksActivity::class.java.name, opened()!!.component!!.className)
        set("welcome_screen2")
        assertEquals(SetupActivity::class.java.name, opened()!!.component!!.className)
        set("finished_onboarding2")
        assertEquals(DemoUninstall::class.java.name, opened()!!.component!!.className)
        set("demo_uninstall")
        assertEquals(RecordWizardActivity::class.java.name, opened()!!.component!!.className)

        // Past setup and voicemail: the demo uninstall is marked done on create, and home opens.
        prefs.setSharedPreference("demo_uninstall", false)
        set("voicemail_will_done_later")
        prefs.setSharedPreference("login_expiry_date", System.currentTimeMillis() + 86_400_000L)
        val home = Robolectric.buildActivity(StartupActivity::class.java).setup()
        assertEquals(BelroNiaMainActivity::class.java.name, shadowOf(home.get()).nextStartedActivity.component!!.className)
        assertTrue(home.get().isFinishing)
        assertTrue(prefs.getBooleanSharedPreference("demo_uninstall", false))

        // Cancelling Setup (screen 3) resets "how it works", which the next resume opens.
        prefs.setSharedPreference("finished_onboarding2", false)
        val c = Robolectric.buildActivity(StartupActivity::class.java).setup()
        val setup = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(SetupActivity::class.java.name, setup.component!!.className)
        shadowOf(c.get()).receiveResult(setup, Activity.RESULT_CANCELED, Intent().putExtra("extra_screen", 3))
        assertFalse(prefs.getBooleanSharedPreference("welcome_screen2", true))
        c.pause().resume()
        assertEquals(HowItWorksActivity::class.java.name, shadowOf(c.get()).nextStartedActivityForResult.intent.component!!.className)

        // A cancel with no screen extra closes startup.
        val how = Robolectric.buildActivity(StartupActivity::class.java).setup()
        shadowOf(how.get()).receiveResult(shadowOf(how.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(how.get().isFinishing)
    }
}
