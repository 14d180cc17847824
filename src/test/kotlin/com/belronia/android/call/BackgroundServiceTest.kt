package com.belronia.android.call

import android.Manifest
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.server.BelroNiaService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The background service's "online" notification, as the main screen's setting starts it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {

    @Test
    fun onlineNotificationFollowsTheSetting() {
        CallsTestSupport.signIn("service")
        CallsTestSupport.grant(Manifest.permission.FOREGROUND_SERVICE)

        root.preferenceUseCase.setSharedPreference("show_notification", false)
        val off = Robolectric.buildService(BelroNiaService::class.java, BelroNiaService.getIntentNotification(app))
            .create().startCommand(0, 1).get()
        assertNull(shadowOf(off).lastForegroundNotification)

        root.preferenceUseCase.setSharedPreference("show_notification", true)
        val on = Robolectric.buildService(BelroNiaService::class.java, BelroNiaService.getIntentNotification(app))
            .create().startCommand(0, 1).get()
        assertEquals(1, shadowOf(on).lastForegroundNotificationId)
        val text = shadowOf(on).lastForegroundNotification.extras.getCharSequence("android.text").toString()
        // Twilio is not registered here (its cloud is out of reach): the phone shows as offline.
        assertEquals("${app.getString(R.string.yelo_disconnected)}, ${app.getString(R.string.voicemail_not_active)}", text)
    }
}
