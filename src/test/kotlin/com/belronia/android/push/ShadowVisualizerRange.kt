package com.belronia.android.push

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

/**
 * Robolectric's Visualizer leaves the audio framework's static limits (native calls) unanswered;
 * these are the values Android's audio effect framework reports (capture sizes 128..1024 bytes,
 * at most 20 000 mHz).
 */
@Implements(Visualizer::class)
class ShadowVisualizerRange : ShadowVisualizer() {
    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate(): Int = 20000
    }
}
