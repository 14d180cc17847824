/*
 * Feeds waveform bytes from an Android Visualizer attached to an audio session into the inherited
 * wave view, redrawing on each capture. setAudioSessionId creates, configures and enables the
 * capture. reset only disables it and keeps the instance, so a later setAudioSessionId call
 * releases it and builds a new one.
 */
package com.belronia.android.ui.call.stream;

import android.content.Context;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;

import com.gauravk.audiovisualizer.visualizer.WaveVisualizer;

import timber.log.Timber;

public class StreamVisualizer extends WaveVisualizer {

    public StreamVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until setAudioSessionId has created a capture; a failure while disabling is
     * logged, not thrown.
     */
    public void reset() {
        if (mVisualizer == null) return;
        try {
            mVisualizer.setEnabled(false);
        } catch (Exception ex) {
            Timber.w(ex, "Error on reset");
        }
    }

    @Override
    public void setAudioSessionId(int id) {
        // An existing capture is released before a new one is created for the given session id.
        if (mVisualizer != null) release();
        mVisualizer = new Visualizer(id);
        // Disabling the visualizer when capture size is updated
        try {
            mVisualizer.setEnabled(false);
        } catch (Exception ex) {
            Timber.w(ex, "Stream Visualizer Error");
        }
        // The capture size can only be changed while the visualizer is disabled, hence the disable
        // above; index 1 of the range is the largest supported size.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Only waveform data is requested (the trailing true, false flags), at half the maximum
        // capture rate, so onFftDataCapture stays empty.
        mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                               public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                                                 int samplingRate) {
                                                   // Each capture replaces the bytes the parent view
                                                   // draws from, and invalidate schedules a redraw with
                                                   // them.
                                                   mRawAudioBytes = bytes;
                                                   invalidate();
                                               }

                                               public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                                               }
                                           }, Visualizer.getMaxCaptureRate() / 2, true, false
        );
        // Enabling the visualizer again
        mVisualizer.setEnabled(true);
    }
}
