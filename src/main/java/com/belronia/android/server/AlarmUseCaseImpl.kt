/*
 * Schedules Intents through the system AlarmManager as RTC_WAKEUP alarms, wrapping each in an
 * immutable PendingIntent. broadcastAt wraps it as a broadcast and the notify methods as a service
 * start. The request code is the id, so building an equal PendingIntent again reaches the same
 * alarm, which is how cancel removes it. cancel builds both kinds because it does not know which
 * one was scheduled. The delay-based methods add the delay to the current wall-clock time.
 */
package com.belronia.android.server

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

class AlarmUseCaseImpl(private val context: Context): AlarmUseCase {

    /**
     * Resolved on first use, so constructing this class does not touch the system service.
     */
    private val alarmManager by lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    override fun broadcastAt(type: Intent, timeInMilli: Long, id: Int) {
        val pintent = PendingIntent.getBroadcast(context, id, type, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            timeInMilli,
            pintent
        )
    }

    override fun notifyAt(type: Intent, timeInMilli: Long, id: Int) {
        val pintent = PendingIntent.getService(context, id, type, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            timeInMilli,
            pintent
        )
    }

    @SuppressLint("MissingPermission")
    fun notifyAtEvenWhileIdle(type: Intent, timeInMilli: Long, id: Int) {
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with this intent's.
        val pintent = PendingIntent.getService(context, id, type, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // ensure we get woken up
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            timeInMilli,
            pintent
        )
    }

    override fun notifyIn(type: Intent, timeInMilli: Int, id: Int) {
        val pintent = PendingIntent.getService(context, id, type, PendingIntent.FLAG_IMMUTABLE)
        // Example: a delay of 60000 fires one minute after now; the Int delay is widened to Long
        // in the addition.
        alarmManager.set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + timeInMilli,
            pintent
        )
    }

    override fun notifyInEvenWhileIdle(type: Intent, timeInMilli: Int, id: Int) {
        notifyAtEvenWhileIdle(type, System.currentTimeMillis() + timeInMilli, id)
    }

    override fun cancel(type: Intent, id: Int) {
        // Cancels only alarms whose PendingIntent matches one of these: same broadcast or service
        // kind, same id and an equal intent, as broadcastAt and the notify methods build.
        val pintent = PendingIntent.getBroadcast(context, id, type, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pintent)
        val sintent = PendingIntent.getService(context, id, type, PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(sintent)
    }
}
