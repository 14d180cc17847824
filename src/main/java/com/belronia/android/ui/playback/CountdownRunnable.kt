/*
 * One countdown tick: shows the current count and decrements it, and once it drops below zero
 * hides the countdown, clears the counting flag, starts recording unless already recording, and
 * cancels the task.
 */
package com.belronia.android.ui.playback

import android.view.View
import timber.log.Timber

internal class CountdownRunnable(val task: RecordWizardActivity.StarClickListener.CountdownTimerTask) : Runnable {
    override fun run() {
        task.activity.countdownText?.text = task.countdown.toString()
        task.countdown -= 1
        // Counting from 3 shows 3, 2, 1, 0; the tick that shows 0 leaves -1, which ends the
        // countdown.
        if (task.countdown < 0) {
            task.activity.countdownText?.visibility = View.GONE
            task.activity.countingDown = false
            try {
                if (!task.activity.recording) {
                    task.activity.startRecord()
                }
            } catch (e: Exception) {
                Timber.e(e, "play error")
            }
            task.cancel()
        }
    }
}
