package com.belronia.android.push

import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnknownPushTest {
    private val rig = PushRig()

    @Test
    fun pushWithoutOrWithUnknownActionIsIgnored() {
        rig.push(JSONObject().put("number", "+15551234567"))
        rig.push("launch_rockets", "number" to "+15551234567")
        rig.push(null, "other" to "x")

        assertNull(shadowOf(rig.app).nextStartedActivity)
        val nm = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        // The service still handles the next command.
        rig.push("device", "date" to 1L)
        assertTrue(rig.prefs.getBooleanSharedPreference("devices_updated", false))
    }
}
