/*
 * Reports call duration in whole seconds. start restarts the clock and schedules a task that first
 * fires after one second, then every second, and posts the elapsed seconds to the activity's UI
 * thread. end cancels the timer, and start calls end first, so a restart drops the earlier
 * schedule.
 */
package com.belronia.android.ui.call.common.timer

import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class DurationTimer(
        private val activity: AppCompatActivity
) {
    private var timer: Timer? = null
    private var startTime: Long = 0

    /**
     * The result is truncated, so 1999 ms elapsed gives 1.
     */
    private fun getElapsedSeconds(): Int =
            TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime).toInt()

    fun start(action: (seconds: Int) -> Unit) {
        end()
        if (timer == null)
            timer = Timer()
        startTime = System.currentTimeMillis()
        timer?.schedule(
                DurationTimerTask(action),
                TimeUnit.SECONDS.toMillis(1),
                TimeUnit.SECONDS.toMillis(1)
        )
    }

    fun end() {
        timer?.cancel()
        timer = null
    }

    inner class DurationTimerTask(private val action: (seconds: Int) -> Unit) : TimerTask() {
        override fun run() {
            activity.runOnUiThread { action.invoke(getElapsedSeconds()) }
        }
    }

}
