package com.belronia.android.settings

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.belronia.android.R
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

    /** The app's toasts carry their text in a custom view. */
    private fun toastText(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    private fun confirm() = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * The carrier row stores the picked carrier (an unknown one is refused), Deactivate dials
     * that carrier's code to turn forwarding off and clears the forwarding flags, Terms opens the site.
     */
    @Test
    fun carrierDeactivateAndTerms() {
        val user = LoggedIn()
        user.root.preferenceUseCase.setSharedPreference("call_forwarded", true)
        open()
        val carrier = row("selected_carrier") as ListPreference
        assertFalse(carrier.callChangeListener("No Such Carrier"))
        assertTrue(carrier.callChangeListener("T-Mobile"))
        assertEquals("T-Mobile", carrier.title)

        row("deactivate_call_assistant").performClick()
        confirm()
        val dial = waitFor { shadowOf(activity.application).nextStartedActivity ?: shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertTrue(dial.dataString, dial.dataString!!.startsWith("tel:"))
        assertFalse(user.root.preferenceUseCase.getBooleanSharedPreference("call_forwarded"))

        row("terms_pref").performClick()
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals("https://www.backend.example/terms", terms.dataString)
    }

    @Test
    fun darkModeRowSwitchesTheAppToNight() {
        val user = LoggedIn()
        open()
        row("dark_mode").performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(user.root.preferenceUseCase.getBooleanSharedPreference("dark_mode"))
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun deleteAllCallsEmptiesTheServerLog() {
        val user = LoggedIn()
        user.seed(""""calls":[{"number":"+15550001111","date":1000},{"number":"+15550002222","date":2000}]""")
        open()
        row("delete_all").performClick()
        confirm()
        waitFor { toastText()?.takeIf { it == activity.getString(R.string.calls_deleted) } }
        assertTrue(user.root.preferenceUseCase.getBooleanSharedPreference("call_log_needs_reload"))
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

    /** Six taps on the version row ask for the developer code: an empty or wrong code is refused, the remote one turns it on. */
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
        assertFalse(tryCode("set-in-remote-config"))
        // The code comes only from the remote value, which the shipped defaults leave empty.
        com.belronia.android.money.MoneyTestSupport.remote("developer_mode_code" to "dev-4711")
        assertFalse(tryCode("1234"))
        assertTrue(tryCode("dev-4711"))
    }
}
