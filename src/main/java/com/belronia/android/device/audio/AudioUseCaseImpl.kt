/*
 * Passes audio control calls to the system AudioManager and hands sound and DTMF playback to
 * SoundController. Speakerphone, microphone mute, Bluetooth SCO and call mode map one to one onto
 * AudioManager properties. The only state kept here is the last audio focus request, so a gain can
 * abandon the previous request before asking again and a loss can release it.
 */
package com.belronia.android.device.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import timber.log.Timber

/**
 * Implementation of [AudioUseCase].
 */
class AudioUseCaseImpl(
    private val context: Context,
    private val soundController: SoundController
) : AudioUseCase {
    //region private
    private val audioManager : AudioManager by lazy {
        // Resolved on first use, not at construction; the non-null cast throws if getSystemService
        // returns null.
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    //endregion

    //region AudioUseCase implementation
    override fun getGenerateAudioSessionId(): Int = audioManager.generateAudioSessionId()

    override fun isBluetoothScoOn(): Boolean = audioManager.isBluetoothScoOn

    override fun isMicrophonMuteOn(): Boolean = audioManager.isMicrophoneMute

    override fun isSpeakerOn(): Boolean = audioManager.isSpeakerphoneOn

    override fun onDestroy() {
        soundController.onDestroy()
    }

    override fun playDtmfTone(tone: AudioUseCase.Tone) {
        soundController.playDtmfTone(tone)
    }

    override fun playSound(sound: AudioUseCase.Sound) {
        soundController.playSound(sound)
    }

    override fun setBluetoothScoOn(on: Boolean) {
        audioManager.isBluetoothScoOn = on
    }

    /**
     * Null while no focus is held; the exact request object is kept because
     * abandonAudioFocusRequest takes the instance that was requested.
     */
    private var currentAudioFocus : AudioFocusRequest? = null

    override fun setHasAudioFocus(hasFocus: Boolean) {
        try {
            if (hasFocus) {
                // Abandoning first means repeated gains do not leave earlier requests outstanding.
                currentAudioFocus?.let { audioManager.abandonAudioFocusRequest(it) }
                val focus = AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                            .build())
                    .build()
                // The result of the request is ignored, so currentAudioFocus is set whatever the
                // system answered.
                audioManager.requestAudioFocus(focus)
                currentAudioFocus = focus
            } else {
                currentAudioFocus?.let { audioManager.abandonAudioFocusRequest(it) }
                currentAudioFocus = null
            }
        } catch (th : Throwable) {
            // Any Throwable is logged and swallowed, leaving currentAudioFocus as it was before
            // the failing step.
            Timber.e(th, "setAudioFocus")
        }
    }

    /**
     * Switches between MODE_IN_CALL and MODE_NORMAL; no other mode is ever set here.
     */
    override fun setInCall(inCall: Boolean) {
        audioManager.mode =
            if (inCall) AudioManager.MODE_IN_CALL
            else AudioManager.MODE_NORMAL
    }

    override fun setMicrophonMuteOn(on: Boolean) {
        audioManager.isMicrophoneMute = on
    }

    override fun setSpeakerOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    override fun startBluetoothSco() {
        audioManager.startBluetoothSco()
    }

    override fun stopBluetoothSco() {
        audioManager.stopBluetoothSco()
    }
    override fun stopDtmfTone() {
        soundController.stopDtmfTone()
    }

    //endregion
}
