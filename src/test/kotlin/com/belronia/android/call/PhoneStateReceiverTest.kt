package com.belronia.android.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.server.BelroNiaService
import org.robolectric.Robolectric
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.ui.wheel.WheelDisplayService
import com.belronia.android.event.PhoneCallEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

/**
 * The android.intent.action.PHONE_STATE broadcasts reach CAPhoneStateReceiver (manifest) and its
 * controller; a ringing call from a stranger brings up the wheel (past the wheel's checks), idle resets it.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneStateReceiverTest {
    private val events = mutableListOf<PhoneCallEvent>()

    @Subscribe
    fun onEvent(event: PhoneCallEvent) { events += event }

    @Before
    fun setUp() {
        CallsTestSupport.signIn("phone-state", ""","verified_numbers":[{"number":"+15550009999"}]""")
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE)
        root.preferenceUseCase.setSharedPreference("call_forwarded", true)
        root.preferenceUseCase.setSharedPreference("call_forwarding_test", true)
        ShadowSettings.setCanDrawOverlays(true)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() = EventBus.getDefault().unregister(this)

    private fun phoneState(state: String, number: String?) {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        app.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    /** Waits for a start of WheelDisplayService that [show]s or hides the wheel. */
    private fun wheelStarted(show: Boolean) = CallsTestSupport.waitFor {
        generateSequence { shadowOf(app as Application).nextStartedService }.any {
            it.component?.className == WheelDisplayService::class.java.name && it.getBooleanExtra("show", !show) == show
        }
    }

    private fun prefs(key: String) = root.preferenceUseCase.getBooleanSharedPreference(key, false)

    @Test
    fun ringingShowsTheWheelAndIdleResetsTheState() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551112222")
        assertTrue(prefs("call_is_ringing"))
        assertTrue(wheelStarted(show = true))
        assertTrue(prefs("is_showing_overlay"))

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+15551112222")
        assertFalse(prefs("call_is_ringing"))
        assertFalse(prefs("is_showing_overlay"))
        assertTrue(wheelStarted(show = false))
        assertEquals(PhoneCallEvent.Type.END, events.single().type)

        // The same caller rings again after idle: screened again, the wheel comes back.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551112222")
        assertTrue(wheelStarted(show = true))
    }

    @Test
    fun broadcastWithoutNumberIsIgnored() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, null)
        assertFalse(prefs("call_is_ringing"))
        assertNull(root.preferenceUseCase.getSharedPreference("call_state_string"))
        assertNull(nextWheelStartQuick())
    }

    @Test
    fun withoutOverlayPermissionASetupNotificationInsteadOfTheWheel() {
        ShadowSettings.setCanDrawOverlays(false)
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551113333")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        assertTrue(CallsTestSupport.waitFor { nm.getNotification(27) != null })
        assertNull(nextWheelStartQuick())

        // Its "don't ask again" action goes through BelroNiaService.
        val dontAsk = nm.getNotification(27).actions.single { it.title == app.getString(R.string.dont_ask_again) }
        Robolectric.buildService(BelroNiaService::class.java, shadowOf(dontAsk.actionIntent).savedIntent).create().startCommand(0, 1)
        assertTrue(prefs("dont_ask_config"))
    }

    private fun nextWheelStartQuick(): Intent? {
        ShadowLooper.idleMainLooper()
        return generateSequence { shadowOf(app as Application).nextStartedService }
            .firstOrNull { it.component?.className == WheelDisplayService::class.java.name }
    }
}
