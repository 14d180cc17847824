/*
 * Declines each drag event by returning false, so the view accepts no drop.
 */
package com.belronia.android.ui.playback

import android.view.DragEvent
import android.view.View

internal object NoDragListener : View.OnDragListener {
    override fun onDrag(v: View, event: DragEvent): Boolean {
        return false
    }
}
