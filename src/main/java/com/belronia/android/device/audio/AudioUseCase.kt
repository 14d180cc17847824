package com.belronia.android.device.audio

import androidx.annotation.IdRes
import androidx.annotation.RawRes
import com.belronia.android.R

/**
 * The Audio UseCase provides a facade for the main audio tools of the device.
 */
interface AudioUseCase {

    /**
     * @see AudioManager#generateAudioSessionId
     */
    fun getGenerateAudioSessionId(): Int

    /**
     * @return true if bluetooth is used for audio.
     */
    fun isBluetoothScoOn(): Boolean

    /** @return true if microphon is muted. */
    fun isMicrophonMuteOn(): Boolean

    /**
     * @return true when the audio is not play to ear.
     */
    fun isSpeakerOn(): Boolean

    /**
     * Call this when audio usecase is not needed any more.
     */
    fun onDestroy()

    /**
     * Plays sound of dtmf tone.
     */
    fun playDtmfTone(tone: Tone)

    /**
     * Plays the given sound.
     */
    fun playSound(sound: Sound)

    /**
     * Sets bluetooth sco on.
     */
    fun setBluetoothScoOn(on: Boolean)

    /**
     * Sets focus on audio.
     * @param hasFocus pass true to gain the audio focus, false - to lose.
     */
    fun setHasAudioFocus(hasFocus: Boolean)

    /**
     * Sets that the user is in call or not.
     */
    fun setInCall(inCall: Boolean)

    /** Sets microphone mute. */
    fun setMicrophonMuteOn(on: Boolean)

    /**
     * Sets speaker on or off.
     */
    fun setSpeakerOn(on: Boolean)

    /**
     * Starts bluetooth sco.
     * This function should be called together with
     * setBluetoothScoOn(true).
     */
    fun startBluetoothSco()

    /**
     * Stops using bluetooth sco.
     * @see startBluetoothSco
     */
    fun stopBluetoothSco()

    /**
     * Stops playing dtmf tone.
     */
    fun stopDtmfTone()

    /**
     * Defines sounds available as raw resources.
     */
    enum class Sound(@RawRes val resource: Int) {
        // Each constant binds a raw resource id, so renaming or removing the raw file breaks
        // compilation here.
        BEEP(R.raw.beep1),

        END(R.raw.end),

        ERROR(R.raw.error),

        INCOMING(R.raw.new_incoming),

        SONAR(R.raw.sonar),

        START(R.raw.start)
    }

    /**
     * Ids are not ordinals: TONE_STAR is 11, not 10, so never derive an id from ordinal(). The id
     * is passed to SoundController, which decides how it is played.
     */
    enum class Tone(@IdRes internal val id: Int) {
        TONE_ZERO(0),
        TONE_ONE(1),
        TONE_TWO(2),
        TONE_THREE(3),
        TONE_FOUR(4),
        TONE_FIVE(5),
        TONE_SIX(6),
        TONE_SEVEN(7),
        TONE_EIGHT(8),
        TONE_NINE(9),
        TONE_STAR(11),
        TONE_POUND(12),
    }
}
