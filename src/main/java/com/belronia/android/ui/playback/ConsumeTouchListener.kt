/*
 * Swallows every touch on a view by reporting each event as handled.
 */
package com.belronia.android.ui.playback

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = true
}
