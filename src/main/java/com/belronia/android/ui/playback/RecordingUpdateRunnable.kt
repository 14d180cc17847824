/*
 * Per-tick recording update: bumps the activity's elapsed-time counter and shows it in the status
 * text. It then either force-stops recording once the counter exceeds 100, or pulses the record
 * image with a fade-out followed by a fade-in. Any exception is logged through the activity's
 * event logger rather than thrown.
 */
package com.belronia.android.ui.playback

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.belronia.android.R
import com.belronia.android.common.anim.AnimationUtils

internal class RecordingUpdateRunnable(val update: RecordWizardActivity.RecordingUpdate) : Runnable {
    override fun run() {
        try {
            // The counter advances only while the status text view exists; the tick that makes it
            // 101 takes the stop branch.
            update.activity.recordStatusText?.let { statusText ->
                update.activity.time++
                statusText.text = update.activity.getString(R.string.record_time_secs, update.activity.time)
            }
            // Once the count passes 100, recording stops and the timer is dropped, so no further
            // ticks run.
            if (update.activity.time > 100) {
                // Force stop
                update.activity.stopRec()
                update.activity.timer?.cancel()
                update.activity.timer = null
            } else {
                // Each pulse lasts 1000 ms: 500 ms fading out, then 500 ms fading back in.
                val fadeIn = AlphaAnimation(0.0f, 1.0f)
                fadeIn.duration = 500

                val fadeOut = AlphaAnimation(1.0f, 0.0f)
                fadeOut.duration = 500

                // The fade-in starts only when the fade-out ends, so the two animations never
                // overlap on the image.
                fadeOut.setAnimationListener(object : AnimationUtils.AnimationListenerAdapter() {
                    override fun onAnimationEnd(animation: Animation) {
                        update.activity.findViewById<View>(R.id.startRecordImage).startAnimation(fadeIn)
                    }
                })
                update.activity.findViewById<View>(R.id.startRecordImage).startAnimation(fadeOut)
            }
        } catch (ex: Exception) {
            update.activity.events.logError("Record", "Record update task", ex)
        }
    }
}
