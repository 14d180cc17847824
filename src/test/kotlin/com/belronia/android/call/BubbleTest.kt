package com.belronia.android.call

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.ui.bubble.FloatingBubbleService
import com.belronia.android.ui.call.screener.ScreenerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** A floating bubble over the screen shows what the caller of a screened call said. */
@RunWith(RobolectricTestRunner::class)
class BubbleTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs in and shows the bubble of an answered call from [number], with no call action. */
    private fun showBubble(user: String, number: String): ServiceController<FloatingBubbleService> {
        CallsTestSupport.signIn(user)
        ShadowSettings.setCanDrawOverlays(true)
        root.twilioPhone.addCallDetails(TwilioCall("act-$user").apply {
            isOnHold = true; isAnswered = true; callSid = "CA-$user"; contact = number
        })
        val start = Intent(app, FloatingBubbleService::class.java).putExtra("show", true).putExtra("contact", number)
        return Robolectric.buildService(FloatingBubbleService::class.java, start).create().startCommand(0, 1)
    }

    private fun windows(service: FloatingBubbleService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    @Test
    fun bubbleShowsTheCallersLine() {
        val controller = showBubble("bubble", "+15558889999")
        controller.withIntent(
            Intent(app, FloatingBubbleService::class.java).putExtra("contact", "+15558889999")
                .putExtra("message", "Hi, it's Da").putExtra("message_id", "m1").putExtra("caller", true)
        ).startCommand(0, 2)
        // The final text of the same line replaces the partial one.
        controller.withIntent(
            Intent(app, FloatingBubbleService::class.java).putExtra("contact", "+15558889999")
                .putExtra("message", "Hi, it's Dana").putExtra("message_id", "m1").putExtra("caller", true)
        ).startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))   // the typewriter finishes

        val shown = windows(controller.get()).flatMap { texts(it) }
        assertTrue(shown.toString(), shown.contains("Hi, it's Dana"))
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.caller_said)))
    }

    private fun find(view: View, tag: String): View? = when {
        view.tag == tag -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), tag) }
        else -> null
    }

    @Test
    fun doubleTapOnABubbleWithoutCallActionOpensTheScreener() {
        // The live-call bubble is shown for the number alone, with no call action.
        val service = showBubble("bubble-tap", "+15558887777").get()
        shadowOf(Looper.getMainLooper()).idle()
        val images = windows(service).firstNotNullOf { it.findViewById<ViewGroup>(R.id.bubblesImagesLayout) }
        val bubble = find(images, "+15558887777")!!

        repeat(2) {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, 100f, 0))
            }
        }

        val started = shadowOf(service).nextStartedActivity
        assertEquals(ScreenerActivity::class.java.name, started?.component?.className)
    }
}
