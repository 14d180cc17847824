/*
 * Per-call audio stream registry keyed by call sid: it receives stream lifecycle and data events,
 * attaches view handlers, and exposes one audio setting shared by every call.
 */
package com.belronia.android.ui.call.stream

interface AudioStreamUseCase {

    val audioStreams: Map<String, AudioStreamUseCaseImpl.AudioStream>

    fun streamStarted(callSid: String)

    fun streamData(callSid: String, streamSid: String?, data: ByteArray?, sequence: Int)

    fun streamStopped(callSid: String)

    fun toggleAudio(callSid: String)

    fun updateStreamHandler(callSid: String?, streamHandler: AudioStreamHandler)

    fun removeStreamHandler(callSid: String?, streamHandler: AudioStreamHandler)

    fun hasAudioTrack(callSid: String?): Boolean

    fun currentStream(callSid: String)

    fun stop(callSid: String)

    val currentAudioSetting: Int

    fun getAudioStreamsEnabled(): Boolean

    companion object {
        internal const val begin = true
    }

}
