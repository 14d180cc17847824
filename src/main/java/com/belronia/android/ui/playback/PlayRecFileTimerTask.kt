/*
 * Periodic timer tick that mirrors media player playback into the UI. While playing, it shows
 * elapsed whole seconds and sets the progress bar to the current position in milliseconds. Once
 * playback stops, or the player throws, it resets progress to zero and cancels itself.
 */
package com.belronia.android.ui.playback

import java.util.Locale
import java.util.TimerTask

class PlayRecFileTimerTask(private val activity: RecordWizardActivity) : TimerTask() {
    override fun run() {
        var playing: Boolean
        try {
            playing = activity.mediaPlayer?.isPlaying ?: false
        } catch (ex: Exception) {
            // Media player not yet started or released
            playing = false
        }
        if (!playing) {
            activity.progressBarVoicemail?.progress = 0
            cancel()
        } else {
            // The text view is updated through runOnUiThread because TimerTask runs on the timer's
            // own thread; a position of 4500 ms shows "4s".
            activity.runOnUiThread {
                activity.mediaPlayer?.let { mp ->
                    activity.playingTime?.let { playingTime ->
                        playingTime.text = String.format(Locale.US, "%ds", mp.currentPosition / 1000)
                    }
                }
            }
            activity.progressBarVoicemail?.progress = activity.mediaPlayer?.currentPosition ?: 0
        }
    }
}
