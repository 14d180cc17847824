/*
 * Plays a call's inbound 8 kHz mono 16-bit PCM audio through an AudioTrack, one AudioStream per
 * call sid. Callers register a handler with updateStreamHandler. streamStarted creates the track
 * only once the feature is live and a handler is present. streamData then writes packets in
 * sequence order, and streamStopped releases the track. currentAudioSetting is shared by all
 * calls. update applies it to a stream's volume and the device speaker, and handlers read it back
 * through updateAudio. Only streamData is synchronized; the map and the setting are otherwise read
 * and written without locking.
 */
package com.belronia.android.ui.call.stream

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.belronia.android.device.audio.AudioUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventsUseCase
import timber.log.Timber

class AudioStreamUseCaseImpl(
    private val featureUseCase: FeatureUseCase,
    private val events: EventsUseCase,
    private val audioUseCase: AudioUseCase,
) : AudioStreamUseCase {

    /**
     * Entries are added by streamStarted or updateStreamHandler. streamStopped releases the track
     * but leaves the entry in the map.
     */
    override val audioStreams: HashMap<String, AudioStream> = HashMap()
    /**
     * 0 mutes, 1 plays at full volume through the earpiece, and 2 plays through the speakerphone;
     * any other value makes update do nothing.
     */
    override var currentAudioSetting = 0

    /**
     * Silences every stream's track and refreshes each handler without changing
     * currentAudioSetting or the speaker.
     */
    private fun mute() {
        events.logTrace("AudioStreamUseCase.mute()")
        currentAudioSetting

        audioStreams.values.forEach { stream ->
            stream.screenerAudioTrackInbound?.setVolume(0f)
            stream.handler?.updateAudio()
        }
    }

    /**
     * A null stream still switches the device speaker, because only the volume call is
     * null-guarded.
     */
    private fun update(stream: AudioStream?) {

        //MUTE
        if (currentAudioSetting == 0) {
            events.logTrace("AudioStreamUseCase.update()->MUTE")
            stream?.screenerAudioTrackInbound?.setVolume(0f)
            audioUseCase.setSpeakerOn(false)
        }

        //SPEAKER OFF
        if (currentAudioSetting == 1) {
            events.logTrace("AudioStreamUseCase.update()->SPEAKER OFF")
            stream?.screenerAudioTrackInbound?.setVolume(1f)
            audioUseCase.setSpeakerOn(false)
        }

        //SPEAKER ON
        if (currentAudioSetting == 2) {
            events.logTrace("AudioStreamUseCase.update()->SPEAKER ON")
            stream?.screenerAudioTrackInbound?.setVolume(1f)
            audioUseCase.setSpeakerOn(true)
        }
    }

    /**
     * With calls A and B both playing at setting 1, currentStream(B) first mutes both, then update
     * restores volume 1 on B only, so only B stays audible.
     */
    override fun currentStream(callSid: String) {
        mute()

        // update the current stream
        val stream = audioStreams[callSid]
        update(stream)

        stream?.handler?.updateAudio()
    }

    override fun getAudioStreamsEnabled() = featureUseCase.isLive(Feature.AUDIO_STREAM)

    override fun hasAudioTrack(callSid: String?): Boolean {
        // This is true only between a successful streamStarted and streamStopped; an unknown or
        // null sid gives false.
        return audioStreams[callSid]?.hasAudioTrack ?: false
    }

    override fun removeStreamHandler(callSid: String?, streamHandler: AudioStreamHandler) {
        val stream = audioStreams[callSid]
        // The handler is cleared only if it is the registered one, so an older handler leaving
        // cannot detach a newer one. The audio then returns to muted.
        if (stream != null && stream.handler == streamHandler) {
            stream.handler = null
            currentAudioSetting = 0
            update(stream)
        }
    }

    override fun stop(callSid: String) {
        streamStopped(callSid)
    }

    /**
     * Synchronized so that checking and advancing current happen as one step when packets arrive
     * on several threads.
     */
    @Synchronized
    override fun streamData(callSid: String, streamSid: String?, data: ByteArray?, sequence: Int) {
        if (data == null) return
        val stream = audioStreams[callSid] ?: return

        // out of sequence packets are dropped
        if (sequence > stream.current) {
            stream.screenerAudioTrackInbound?.write(data, 0, data.size)
            stream.current = sequence
        }
    }

    override fun streamStarted(callSid: String) {

        if (!getAudioStreamsEnabled()) {
            Timber.d("streamStarted(): AUDIO STREAM disabled")
            return
        }

        //create the stream if we don't have it yet
        val stream = audioStreams.getOrPut(callSid) {
            AudioStream()
        }

        // Without a handler the entry is kept but no track is built; a later streamStarted call
        // after updateStreamHandler can build it.
        if (stream.handler == null) {
            // no handler to handle audio, yet
            Timber.d("streamStarted(): AUDIO STREAM enabled yet no handler")
            return
        }

        // the track is only created once per stream
        if (stream.hasAudioTrack) {
            Timber.d("streamStarted(): AUDIO STREAM enabled called when track already established for $callSid")
            return
        }

        Timber.d("streamStarted(): AUDIO STREAM enabled for $callSid")
        // This resets the baseline so the new stream's packets are accepted from sequence 1.
        stream.current = 0

        try {

            this.events.logEvent("stream_start")

            // The same session id reaches the handler through onStreamStarted, where it drives the
            // visualizer.
            val audioSessionId = audioUseCase.getGenerateAudioSessionId()

            val attributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

            //TODO is there a more "secure" audio format? maybe in & out can be different so call is loud and people are quiet?

            val format = AudioFormat.Builder()
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(8000)
                    .build()

            // The size is in bytes: at 16,000 bytes per second for 8 kHz mono 16-bit, 4096 bytes
            // holds 256 ms.
            val bufferSize = 4096

            //should i be using a AudioTrack.Builder?
            val screenerAudioTrackInbound = AudioTrack(
                    attributes,
                    format,
                    bufferSize,
                    AudioTrack.MODE_STREAM,
                    audioSessionId
            )

            try {
                screenerAudioTrackInbound.play()
            } catch (ex: Exception) {
                // The track is released before rethrowing so that a failed play does not keep it.
                // The outer catch then logs the error, and the stream stays without a track so a
                // later start can retry.
                screenerAudioTrackInbound.release()
                throw ex
            }

            stream.screenerAudioTrackInbound = screenerAudioTrackInbound

            // Each new track starts muted, so the user must toggle to hear it.
            currentAudioSetting = 0
            update(stream)

            stream.handler?.onStreamStarted(screenerAudioTrackInbound)

        } catch (ex: Exception) {
            Timber.e(ex, "Error starting screener audio stream")
        }
    }

    override fun streamStopped(callSid: String) {
        events.logEvent("stream_stop")
        Timber.d("streamStopped($callSid)")

        val stream = audioStreams[callSid]

        // Stop and release are wrapped separately, so release still runs if stop throws. The
        // finally block always clears the track and the handler, which makes hasAudioTrack false.
        stream?.screenerAudioTrackInbound?.apply {
            try {
                try {
                    this.stop()
                    Timber.d("stream has successfully been stopped")
                } catch (ex: Exception) {
                    Timber.w(ex, "Error stopping inbound Stream")
                }

                try {
                    this.release()
                } catch (ex: Exception) {
                    Timber.w(ex, "Error releasing inbound Stream")
                }
            } finally {
                stream.screenerAudioTrackInbound = null
                stream.handler = null
            }
        }

        stream?.current = 0
    }

    override fun toggleAudio(callSid: String) {
        events.logEvent("screener_audio_toggle")
        Timber.d("toggleAudio($callSid)")

        // Nothing happens without a live track. The cycle is 0 to 1 to 2 and back to 0, and
        // because the setting is shared, the new value also applies to later updates of other
        // calls.
        audioStreams[callSid]?.let { stream ->
            if (stream.screenerAudioTrackInbound != null) {

                // cycle mute -> speaker off -> speaker on
                currentAudioSetting = when (currentAudioSetting) {
                    0 -> 1
                    1 -> 2
                    else -> 0
                }

                update(stream)

                stream.handler?.updateAudio()
            }
        }
    }

    override fun updateStreamHandler(callSid: String?, streamHandler: AudioStreamHandler) {

        // A null sid is ignored. A handler attached after the track exists gets onStreamStarted at
        // once, so it still receives the session id.
        callSid?.let {
            val stream = audioStreams.getOrPut(it) {
                AudioStream()
            }

            stream.handler = streamHandler
            stream.screenerAudioTrackInbound?.let { audioTrack ->
                streamHandler.onStreamStarted(audioTrack)
            }
        }
    }

    /**
     * Per-call state, where current holds the last accepted packet sequence.
     */
    class AudioStream {
        var handler: AudioStreamHandler? = null
        var screenerAudioTrackInbound: AudioTrack? = null
        var current: Int = 0

        val hasAudioTrack: kotlin.Boolean
            get() = screenerAudioTrackInbound != null
    }

}
