package com.belronia.android.onboarding

import android.app.Activity
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.ui.onboarding.StartupActivity
import com.belronia.android.ui.onboarding.welcome.WelcomeSlidesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher start and the welcome slides. */
@RunWith(RobolectricTestRunner::class)
class StartAndWelcomeTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val prefs get() = app.componentRoot.preferenceUseCase

    @Test
    fun launcherOpensStartup_whichOpensTheFirstStep() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartupActivity::class.java.name, launch.component!!.className)
        val startup = Robolectric.buildActivity(StartupActivity::class.java, launch).setup().get()
        val next = shadowOf(startup).nextStartedActivityForResult
        assertEquals(WelcomeSlidesActivity::class.java.name, next.intent.component!!.className)
        assertEquals(1, next.requestCode)
    }

    @Test
    fun lastSlideHostsTheLogin_andBackClosesStartup() {
        val startup = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        val started = shadowOf(startup).nextStartedActivityForResult.intent
        val slides = Robolectric.buildActivity(WelcomeSlidesActivity::class.java, started).setup().get()
        slides.findViewById<ViewPager>(R.id.welcome_slides_view_pager).currentItem = 5
        assertEquals(View.GONE, slides.findViewById<View>(R.id.dots_indicator).visibility)
        assertNotNull(slides.findViewById<View>(R.id.getStartedRoot).findViewById<View>(R.id.welcome_get_started))
        assertTrue(prefs.getBooleanSharedPreference("welcome_slides", false))

        slides.onBackPressed()
        assertFalse(prefs.getBooleanSharedPreference("welcome_slides", true))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(slides).resultCode)
        assertEquals(0, shadowOf(slides).resultIntent.getIntExtra("extra_screen", -1))
        shadowOf(startup).receiveResult(started, shadowOf(slides).resultCode, shadowOf(slides).resultIntent)
        assertTrue(startup.isFinishing)
    }
}
