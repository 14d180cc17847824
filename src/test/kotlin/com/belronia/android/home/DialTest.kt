package com.belronia.android.home

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.ui.PhoneActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dial a number on the dial pad of the phone screen, typed or handed in. */
@RunWith(RobolectricTestRunner::class)
class DialTest {
    @Test
    fun typedDigitsAreCalledAndAnEmptyFieldOpensTheContactPicker() {
        HomeSession.login()
        val act = Robolectric.buildActivity(PhoneActivity::class.java).setup().get()
        HomeSession.waitFor { true }

        // Harmless mistake: Call with nothing typed opens the contact picker.
        act.findViewById<android.view.View>(R.id.buttonCall).performClick()
        val pick = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)

        val keys = mapOf('0' to R.id.button0, '1' to R.id.button1, '2' to R.id.button2, '3' to R.id.button3,
            '4' to R.id.button4, '5' to R.id.button5, '6' to R.id.button6, '7' to R.id.button7)
        "2025550173".forEach { act.findViewById<android.view.View>(keys.getValue(it)).performClick() }
        act.findViewById<android.view.View>(R.id.buttonCall).performClick()
        HomeSession.waitFor { true }
        val call = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("2025550173", call.data!!.schemeSpecificPart.filter { it.isDigit() }.takeLast(10))
    }

    /** A tel: link goes through the home screen to the dial screen, which shows the number; Call dials it. */
    @Test
    fun aNumberHandedInIsShownAndCalled() {
        HomeSession.login()
        val home = Robolectric.buildActivity(BelroNiaMainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("tel:2025550148"))).setup().get()
        HomeSession.waitFor { true }
        val act = Robolectric.buildActivity(PhoneActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val field = act.findViewById<TextView>(R.id.phoneText)
        assertEquals("2025550148", field.text.filter { it.isDigit() }.toString())
        // A second number (the reminder's tap, the "phone" extra) replaces the first.
        act.onNewIntent(Intent(act, PhoneActivity::class.java).putExtra("number", "3125550199"))
        assertEquals("3125550199", field.text.filter { it.isDigit() }.toString())
        act.findViewById<android.view.View>(R.id.buttonCall).performClick()
        HomeSession.waitFor { true }
        val call = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("3125550199", call.data!!.schemeSpecificPart.filter { it.isDigit() }.takeLast(10))

        // Harmless mistake: DIAL with no number opens nothing.
        home.onNewIntent(Intent(Intent.ACTION_DIAL))
        HomeSession.waitFor { true }
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
