package com.belronia.android.device

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Point
import android.os.PowerManager
import android.view.WindowManager

/**
 * Controller for display and any matters around.
 */
class DisplayControl(private val context: Context) {

    private val windowManager : WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * A missing keyguard service counts as unlocked.
     */
    private fun isKeyguardActive() : Boolean {
        val keyguardManager =
            context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return keyguardManager?.isKeyguardLocked ?: false
    }

    /**
     * @return the screen size.
     */
    fun getScreenSize() : Point {
        // A new Point is made on each call, so callers may modify the result.
        val sizePoint = Point()
        windowManager.defaultDisplay.getSize(sizePoint)
        return sizePoint
    }

    /**
     * @return true if displaying and then doing animation and other activities
     *  will not disturb the user.
     */
    fun isNonIntrusive() : Boolean = isScreenOn() && !isKeyguardActive()

    /**
     * @return true if screen is on.
     */
    fun isScreenOn() : Boolean {
        // A missing power service counts as screen off, which makes isNonIntrusive false.
        return (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isInteractive ?: false
    }
}
