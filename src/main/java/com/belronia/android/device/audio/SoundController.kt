package com.belronia.android.device.audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import timber.log.Timber

/**
 * Plays the app's sounds (raw resources) and the dialpad's DTMF tones. One sound plays at a
 * time: a new sound stops the one before. A tone plays until stopDtmfTone.
 */
class SoundController(private val context: Context) {

    private var player: MediaPlayer? = null
    private var toneGenerator: ToneGenerator? = null

    fun playSound(sound: AudioUseCase.Sound) {
        try {
            releasePlayer()
            player = MediaPlayer.create(context, sound.resource)?.apply {
                setOnCompletionListener { if (player === it) releasePlayer() else it.release() }
                start()
            }
        } catch (e: Exception) {
            Timber.e(e, "playSound(%s)", sound)
        }
    }

    /**
     * Star and pound are the generator's TONE_DTMF_S and TONE_DTMF_P; the digits keep their id.
     */
    fun playDtmfTone(tone: AudioUseCase.Tone) {
        try {
            val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME).also { toneGenerator = it }
            val toneType = when (tone) {
                AudioUseCase.Tone.TONE_STAR -> ToneGenerator.TONE_DTMF_S
                AudioUseCase.Tone.TONE_POUND -> ToneGenerator.TONE_DTMF_P
                else -> tone.id
            }
            generator.startTone(toneType)
        } catch (e: Exception) {
            Timber.e(e, "playDtmfTone(%s)", tone)
        }
    }

    fun stopDtmfTone() {
        toneGenerator?.stopTone()
    }

    fun onDestroy() {
        releasePlayer()
        toneGenerator?.release()
        toneGenerator = null
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    companion object {
        private const val TONE_VOLUME = 80
    }
}
