package com.belronia.android.call

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.call.ui.wheel.WheelDisplayService
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.ui.call.screener.ScreenerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The wheel over a ringing call; its "screen" action goes to the backend and opens the screener. */
@RunWith(RobolectricTestRunner::class)
class WheelTest {

    private fun menuIn(view: View): CircleMenuView? = when (view) {
        is CircleMenuView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { menuIn(view.getChildAt(it)) }
        else -> null
    }

    private lateinit var device: String

    /** A pushed call_action for "screen", as it stands (escaped) in the stand-in's outbox. */
    private val SCREEN_ACTION = "call_action\\\":\\\"screen"

    /** The wheel as the ringing call brings it up; returns its circle menu, opened. */
    private fun showWheel(id: String): CircleMenuView {
        val now = System.currentTimeMillis()
        device = CallsTestSupport.signIn(
            id, ""","calls":[{"type":"incoming","number":"+15551112222","date":$now,"call_id":"CA-$id"}]"""
        )
        CallsTestSupport.billing(BillingType.LITE)
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS)
        root.preferenceUseCase.setSharedPreference("call_forwarded", true)
        root.preferenceUseCase.setSharedPreference("call_forwarding_test", true)
        root.preferenceUseCase.setSharedPreference("call_is_ringing", true)
        ShadowSettings.setCanDrawOverlays(true)

        // What WheelControlUseCase.showBelroNiaWheelIfNotShowing hands the service.
        val show = Intent(app, WheelDisplayService::class.java).setAction("show_popup")
            .putExtra("show", true).putExtra("number", "+15551112222")
        val service = Robolectric.buildService(WheelDisplayService::class.java, show).create().startCommand(0, 1).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        var menu: CircleMenuView? = null
        assertTrue(CallsTestSupport.waitFor { windows.views.firstNotNullOfOrNull { menuIn(it) }?.takeIf { it.labels.isNotEmpty() }?.also { menu = it } != null })
        assertEquals(2, windows.views.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // the wheel opens 200 ms after posting
        return menu!!
    }

    private fun tapScreen(menu: CircleMenuView) =
        menu.buttons[menu.labels.indexOfFirst { it.text == app.getString(R.string.screen_call) }].performClick()

    @Test
    fun screenActionSendsTheCallActionAndOpensTheScreener() {
        val menu = showWheel("wheel")
        tapScreen(menu)

        assertTrue(CallsTestSupport.waitFor {
            CallsTestSupport.pushesTo(device).any { it.contains(SCREEN_ACTION) && it.contains("CA-wheel") }
        })
        var started: Intent? = null
        assertTrue(CallsTestSupport.waitFor {
            generateSequence { shadowOf(app as Application).nextStartedActivity }
                .firstOrNull { it.component?.className == ScreenerActivity::class.java.name }?.also { started = it } != null
        })
        assertEquals("+15551112222", started!!.getStringExtra("screener_contact"))
    }

    /** A slow line measured while ringing (bit_rate under min_bit_rate) stops screen and hold. */
    @Test
    fun slowConnectionStopsTheScreenAction() {
        val menu = showWheel("wheel-slow")
        root.preferenceUseCase.setSharedPreference("bit_rate", 30_000L)
        tapScreen(menu)
        assertTrue(CallsTestSupport.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.check_connection) })
        assertTrue(CallsTestSupport.pushesTo(device).none { it.contains(SCREEN_ACTION) })
    }
}
