/*
 * Hides the given audio visualizer entirely, removing it from layout, when run.
 */
package com.belronia.android.ui.playback

import android.view.View
import com.gauravk.audiovisualizer.base.BaseVisualizer

internal class HideVisualizerRunnable(private val visualizer: BaseVisualizer) : Runnable {
    override fun run() {
        visualizer.visibility = View.GONE
    }
}
