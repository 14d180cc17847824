/*
 * Feeds the given raw audio byte buffer to the visualizer for drawing when run.
 */
package com.belronia.android.ui.playback

import com.gauravk.audiovisualizer.base.BaseVisualizer

internal class VisualizerRawBytesRunnable(private val visualizer: BaseVisualizer, private val bData: ByteArray) : Runnable {
    override fun run() {
        visualizer.setRawAudioBytes(bData)
    }
}
