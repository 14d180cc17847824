package com.belronia.android.push

import com.belronia.android.R
import com.belronia.android.party.firebase.gcm.FirebaseMessagePushNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.app.NotificationManager
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class AccountAndSettingsPushTest {
    private val rig = PushRig()

    @Test
    fun deviceVerifyStatusTokenTestCallAndResetPushesActOnTheAccount() {
        rig.push("device", "date" to 5L)
        assertTrue(rig.prefs.getBooleanSharedPreference("devices_updated", false))
        assertEquals(rig.app.getString(R.string.new_device), ShadowToast.getTextOfLatestToast())
        val nm = rig.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(nm).getNotification(1011))

        rig.push("verify_number", "status" to "success", "number" to "+15550001111")
        assertEquals("+15550001111", rig.prefs.getSharedPreference("phone_number", null))

        rig.push("voicemail_test", "success" to true)
        assertTrue(rig.prefs.getBooleanSharedPreference("voicemail_test_successful", false))
        assertTrue(rig.prefs.getBooleanSharedPreference("call_forwarded", false))

        rig.push("status", "client_id" to rig.webDevice)
        val status = rig.broadcastsToWeb().single()
        assertEquals("status", status.getString("broadcast"))
        assertEquals(rig.prefs.getSharedPreference("device_id", null), status.getJSONObject("status").getString("device_id"))

        // The FCM token refresh registers this device with the backend.
        Robolectric.buildService(FirebaseMessagePushNotificationService::class.java).create().get().onNewToken("fcm-new")
        assertEquals("fcm-new", rig.prefs.getSharedPreference("registration_id", null))
        val deviceId = rig.prefs.getSharedPreference("device_id", null)!!
        assertTrue(rig.await {
            java.net.URL(rig.server.baseUrl() + "/api/account/devices").openConnection()
                .apply { setRequestProperty("Authorization", "Bearer " + rig.token) }.getInputStream().reader().readText().contains(deviceId)
        })

        rig.push("subscription_deleted")
        assertNotNull(shadowOf(nm).getNotification(27))
        rig.push("number_deleted", "number" to "+15550001111")
        assertNotNull(shadowOf(nm).getNotification(25))
        rig.push("update")
        assertTrue(shadowOf(nm).allNotifications.any {
            it.extras.getString(android.app.Notification.EXTRA_TEXT) == rig.app.getString(R.string.update_message)
        })

        rig.push("reset")
        assertNull(rig.prefs.getSharedPreference("account_token", null))
    }
}
