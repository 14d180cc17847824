/*
 * A bound service that can promote itself to the foreground with an ongoing notification saying
 * screen capture is running. Clients bind, reach the instance through LocalBinder.service, then
 * call startForeground and later endForeground.
 */
package com.belronia.android.ui.call.video

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.belronia.android.R

class ScreenCapturerService : Service() {
    private val binder: IBinder = LocalBinder()

    inner class LocalBinder : Binder() {
        val service: ScreenCapturerService
            get() = this@ScreenCapturerService
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int,
    ): Int {
        // If the system kills the service, it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY
    }

    fun startForeground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The current time is truncated to Int, so the id changes on each call and can be
        // negative.
        val notificationId = System.currentTimeMillis().toInt()
        val mNotificationBuilder =
            NotificationCompat.Builder(this, "service")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_mobile_screen_share_24)
                .setContentTitle("Call Assistant Screen Capture Service is running")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
        val notification = mNotificationBuilder.build()
        startForeground(notificationId, notification)
    }

    fun endForeground() {
        // Passing true also removes the notification.
        stopForeground(true)
    }
}
