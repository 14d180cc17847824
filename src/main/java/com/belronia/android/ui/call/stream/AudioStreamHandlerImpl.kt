/*
 * Reflects the state of AudioStreamUseCase on the screener view. The use case calls
 * onStreamStarted when a track exists for the call and calls updateAudio after the audio setting
 * changes. The handler reads currentAudioSetting back to choose the toggle icon and whether the
 * visualizer or the text is shown. User actions (toggleAudio, stop) are passed to the use case,
 * which then calls back into updateAudio.
 */
package com.belronia.android.ui.call.stream

import android.media.AudioTrack
import com.belronia.android.R
import com.belronia.android.ui.call.screener.ScreenerViewMvc
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import timber.log.Timber

class AudioStreamHandlerImpl(
    private val viewMvc: ScreenerViewMvc,
    private val audioStreamUseCase: AudioStreamUseCase
) : AudioStreamHandler {

    companion object {
        private val _tag: String? = AudioStreamHandlerImpl::class.simpleName
    }

    /**
     * Posted to the main thread so the view calls run there whichever thread started the stream.
     * The visualizer gets the track's session id.
     */
    override fun onStreamStarted(audioTrack: AudioTrack) {
        AndroidSchedulers.mainThread().scheduleDirect {
            viewMvc.setLiveVisualizerId(audioTrack.audioSessionId)
            updateAudio()
        }
    }

    fun onStreamStopped() {
        viewMvc.setLiveContainerVisible(false)
    }

    /**
     * The use case clears this handler from the stream while stopping, so the container is hidden
     * here instead of through updateAudio.
     */
    override fun stop(callId: String) {
        audioStreamUseCase.stop(callId)
        this.onStreamStopped()
    }

    override fun toggleAudio(callId: String) {
        audioStreamUseCase.toggleAudio(callId)
    }

    /**
     * Setting 0 (muted) shows the phone icon with text in place of the visualizer. Setting 1 shows
     * the speaker icon and setting 2 the phone icon, both with the visualizer. Any other value
     * leaves the toggle views as they were.
     */
    override fun updateAudio() {
        if (!audioStreamUseCase.getAudioStreamsEnabled()) {
            Timber.d("updateAudio(): AUDIO STREAM disabled")
            viewMvc.setLiveContainerVisible(false)
            return
        }
        Timber.d("updateAudio(): AUDIO STREAM enabled")
        viewMvc.setLiveContainerVisible(true)

        if (audioStreamUseCase.currentAudioSetting == 0) {
            viewMvc.setLiveToggleImage(R.drawable.ic_streamer_phone)
            viewMvc.setLiveVisualizerVisible(false)
            viewMvc.setLiveTextVisible(true)
        }
        if (audioStreamUseCase.currentAudioSetting == 1) {
            viewMvc.setLiveToggleImage(R.drawable.ic_streamer_speaker)
            viewMvc.setLiveVisualizerVisible(true)
            viewMvc.setLiveTextVisible(false)
        }
        if (audioStreamUseCase.currentAudioSetting == 2) {
            viewMvc.setLiveToggleImage(R.drawable.ic_streamer_phone)
            viewMvc.setLiveVisualizerVisible(true)
            viewMvc.setLiveTextVisible(false)
        }
    }
}
