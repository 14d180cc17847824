package com.belronia.android.home

import android.content.Intent
import android.provider.ContactsContract
import com.belronia.android.R
import com.belronia.android.ui.PhoneActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J15: dial a number on the dial pad of the phone screen. */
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
}
