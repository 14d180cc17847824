/*
 * Contract for a screen-side handler that shows a call's live audio controls.
 */
package com.belronia.android.ui.call.stream

import android.media.AudioTrack

interface AudioStreamHandler {

    fun updateAudio()
    fun onStreamStarted(audioTrack: AudioTrack)
    fun toggleAudio(callId: String)

    fun stop(callId: String)

}
