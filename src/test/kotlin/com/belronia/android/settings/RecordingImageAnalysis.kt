package com.belronia.android.settings

import androidx.camera.core.ImageAnalysis
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor

/**
 * Keeps the analyzer a screen sets on its CameraX ImageAnalysis: this host has no camera to feed
 * it frames (nor ML Kit's native detector), so a test hands the analyzer's result in itself.
 */
@Implements(ImageAnalysis::class)
class RecordingImageAnalysis {
    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        last = analyzer
    }

    companion object {
        var last: ImageAnalysis.Analyzer? = null
    }
}
