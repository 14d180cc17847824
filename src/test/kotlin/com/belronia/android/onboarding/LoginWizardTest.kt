package com.belronia.android.onboarding

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.storage.pref.BoundPermissionUseCaseImpl
import com.belronia.android.ui.onboarding.login.LoginWizardActivity
import com.firebase.ui.auth.KickoffActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** "Get started" → sign-in screen → account created and logged in on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginWizardTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    private val prefs get() = app.componentRoot.preferenceUseCase

    @Test
    fun getStarted_signsUp_andLogsIn() {
        onDevice(app)
        shadowOf(app).grantPermissions(*BoundPermissionUseCaseImpl.PERMISSIONS)
        prefs.setSharedPreference("welcome_slides", true)

        val wizard = Robolectric.buildActivity(LoginWizardActivity::class.java).setup().get()
        wizard.findViewById<View>(R.id.welcome_get_started).performClick()
        ShadowLooper.idleMainLooper()
        var signIn = shadowOf(wizard).nextStartedActivityForResult
        while (signIn != null && signIn.intent.component?.className != KickoffActivity::class.java.name) {
            shadowOf(wizard).receiveResult(signIn.intent, Activity.RESULT_OK, null)
            ShadowLooper.idleMainLooper()
            signIn = shadowOf(wizard).nextStartedActivityForResult
        }
        assertNotNull("sign-in screen", signIn)
        val kickoff = Robolectric.buildActivity(KickoffActivity::class.java, signIn.intent).setup().get()
        val root = (kickoff.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val views = (0 until root.childCount).map { root.getChildAt(it) }
        views.filterIsInstance<EditText>().first().setText("+15553007777")
        views.filterIsInstance<Button>().first().performClick()
        shadowOf(wizard).receiveResult(signIn.intent, shadowOf(kickoff).resultCode, shadowOf(kickoff).resultIntent)

        await("login") { wizard.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        val token = prefs.getSharedPreference("account_token", null as String?)!!
        assertTrue(TestBackend.api(token, "GET", "/api/account/devices").has("devices"))
        assertNotNull(prefs.getSharedPreference("account_id", null as String?))
    }
}
