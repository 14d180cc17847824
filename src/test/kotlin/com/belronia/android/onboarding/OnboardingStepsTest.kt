package com.belronia.android.onboarding

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.ui.onboarding.TestFailedActivity
import com.belronia.android.ui.onboarding.how.classic.HowItWorksActivity
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallActivity
import com.belronia.android.ui.onboarding.setup.SetupActivity
import com.belronia.android.ui.onboarding.uninstall.DemoUninstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import android.widget.ListView

/** How it works, the demo call, setup, a failed test call and the demo uninstall. */
@RunWith(RobolectricTestRunner::class)
class OnboardingStepsTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val prefs get() = app.componentRoot.preferenceUseCase

    @Test
    fun howItWorks_continueMarksTheStepDone() {
        val a = Robolectric.buildActivity(HowItWorksActivity::class.java).setup().get()
        a.findViewById<View>(R.id.paywall_bottom_button).performClick()
        assertTrue(prefs.getBooleanSharedPreference("welcome_screen2", false))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun demoCall_doneCloses() {
        val a = Robolectric.buildActivity(DemoCallActivity::class.java).setup().get()
        a.findViewById<View>(R.id.button_done).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun setup_withNothingLeft_finishesOnboarding() {
        prefs.setSharedPreference("should_verify_number", false)
        prefs.setSharedPreference("call_forwarded", true)
        prefs.setSharedPreference("call_forwarding_test", true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        val a = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        a.findViewById<View>(R.id.carrierLayout).performClick()
        val list = shadowOf(app).latestPopupWindow.contentView.let {
            it as ListView }
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        await("setup done") { a.isFinishing }
        assertTrue(prefs.getBooleanSharedPreference("finished_onboarding2", false))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun testFailedTwice_troubleshootOpensSetupWithHelp() {
        prefs.setSharedPreference("tests_failed", 2L)
        val a = Robolectric.buildActivity(TestFailedActivity::class.java).setup().get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tryAgainButton).visibility)
        a.findViewById<View>(R.id.troubleshootButton).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("help", false) && next.getBooleanExtra("reset", false))
        assertTrue(a.isFinishing)
    }

    @Test
    fun demoUninstall_doneMarksTheStepDone() {
        val a = Robolectric.buildActivity(DemoUninstall::class.java).setup().get()
        a.findViewById<View>(R.id.done).performClick()
        assertTrue(prefs.getBooleanSharedPreference("demo_uninstall", false))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }
}
