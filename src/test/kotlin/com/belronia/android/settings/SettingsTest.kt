package com.belronia.android.settings

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import com.belronia.android.R
import com.belronia.android.ui.paywall.PaywallActivity
import com.belronia.android.ui.preference.SettingsPreferenceFragment
import com.belronia.android.ui.preference.SettingsPreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var activity: SettingsPreferencesActivity

    private fun open(): SettingsPreferencesActivity =
        Robolectric.buildActivity(SettingsPreferencesActivity::class.java).setup().get().also { activity = it }

    private fun row(key: String): Preference =
        (activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as SettingsPreferenceFragment)
            .findPreference<Preference>(key)!!

    private fun confirm() = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** J28: a feature not owned (billing unpaid) is disabled and its unlock row opens the paywall; terms opens the site. */
    @Test
    fun featureRowsOpenThePaywallWhenNotOwned() {
        LoggedIn()
        open()
        waitFor { true }
        assertFalse(row("block_spam_calls").isEnabled)
        assertTrue(row("block_spam_calls_unlock").isVisible)
        row("block_spam_calls_unlock").performClick()
        val paywall = shadowOf(activity).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, paywall.component!!.className)
        assertEquals("block_spam", paywall.getStringExtra("event_name"))

        row("terms_pref").performClick()
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals("https://www.backend.example/terms", terms.dataString)
    }

    @Test
    fun darkModeRowSwitchesTheAppToNight() {
        LoggedIn()
        open()
        row("dark_mode").performClick()
        waitFor { true }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        row("dark_mode").performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun deleteAllCallsEmptiesTheServerLog() {
        val user = LoggedIn()
        user.seed(""""calls":[{"number":"+15550001111","date":1000},{"number":"+15550002222","date":2000}]""")
        open()
        row("delete_all").performClick()
        confirm()
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == activity.getString(R.string.calls_deleted) } }
        assertEquals("true", user.root.preferenceUseCase.getBooleanSharedPreference("call_log_needs_reload").toString())
        assertEquals(0, JSONObject(user.api("GET", "/api/account/calls?limit=10&before=9999999999999")).getJSONArray("calls").length())
    }

    @Test
    fun logoutEndsTheSessionAndClosesSettings() {
        val user = LoggedIn()
        open()
        row("logout_account").performClick()
        confirm()
        waitFor { activity.takeIf { it.isFinishing } }
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().currentUser)
        assertNull(user.pref("login_expiry_date"))
    }

    /** Six taps on the version row ask for the developer code: an empty or wrong code is refused, the right one turns it on. */
    @Test
    fun developerModeStaysBehindItsCode() {
        val user = LoggedIn()
        open()
        fun tryCode(code: String): Boolean {
            repeat(6) { row("version_info").performClick() }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editText)!!.setText(code)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor { true }
            return user.root.preferenceUseCase.getBooleanSharedPreference("backdoor_enabled")
        }
        assertFalse(tryCode(""))
        assertFalse(tryCode("1234"))
        assertTrue(tryCode(user.root.remoteUseCase.getString("developer_mode_code")))
    }
}
