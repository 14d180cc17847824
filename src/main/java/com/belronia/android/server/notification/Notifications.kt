/*
 * Stateless helpers that create notification channels and build, post and cancel notifications.
 * The string-resource and content overloads of showNotification fill in the app name as the title
 * and pass through to the full overload. That overload checks the user's "notifications"
 * preference, builds an auto-cancelling notification, adds vibrate (and optionally sound) defaults
 * and posts it. Every builder ends up in the five-argument getNotificationBuilder, which uses the
 * "default" channel unless told otherwise. On Android O and later a notification posted to a
 * channel that does not exist is not shown, so init has to run before anything is posted.
 */
package com.belronia.android.server.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.belronia.android.R
import com.belronia.android.utils.Utils
import timber.log.Timber
import kotlin.math.abs

@Suppress("unused", "DEPRECATION")
object Notifications {
    /**
     * Simple notification (only notification bar)
     */
    fun showNotification(
            to: Int, context: Context, stringId: Int, fromActivity: Intent?
    ): Notification? {
        // Resolves the resource to text and uses the content overload, so the title becomes the
        // app name.
        val from = context.resources.getString(stringId)
        return showNotification(to, context, from, fromActivity)
    }

    /**
     * Simple notification (only notification bar)
     */
    fun showNotification(
            to: Int, context: Context, content: String, fromActivity: Intent?
    ): Notification? {
        // The title here is always the app name, whatever the content says.
        val resources = context.resources
        val textId = R.string.app_name
        val text = resources.getString(textId)
        return showNotification(to, context, text, content, fromActivity)
    }

    private fun showNotification(
            to: Int, context: Context, title: String?, content: String, intent: Intent?
    ): Notification? {
        // Auto-cancel is fixed to true, and playSound takes its default of false.
        return showNotification(to, context, title, content, intent, true)
    }

    fun showNotification(
            notificationId: Int, context: Context,
            title: String?, content: String, intent: Intent?, autocancel: Boolean, playSound: Boolean = false
    ): Notification? {
        // A missing key counts as enabled. When the user has switched it off, null is returned and
        // nothing is posted, so callers must accept null.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val notificationsEnabled =
                sharedPref.getBoolean("notifications", true)
        if (!notificationsEnabled) {
            Timber.w("Notifications not enabled!")
            return null
        }
        val notification =
                getNotification(context, title, content, intent, autocancel)
        // Flags are OR-ed into defaults: vibrate is always added and sound only on request. On
        // Android O and later the channel's own sound and vibration settings take precedence.
        if (playSound) {
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        }
        notification.defaults = notification.defaults or Notification.DEFAULT_VIBRATE
        // Posting again with the same id replaces the notification already shown under that id.
        showNotification(context, notification, notificationId)
        return notification
    }

    /**
     * The hard cast throws if the service is not a NotificationManager, unlike cancel, which
     * catches failures.
     */
    fun clearNotification(context: Context, cancelId: Int) {
        val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(cancelId)
    }

    /**
     * Both arguments must be non-null; a null one throws NullPointerException from the !! checks.
     */
    fun showNotification(context: Context?, notification: Notification?, id: Int) {
        val notificationManager = NotificationManagerCompat.from(context!!)
        notificationManager.notify(id, notification!!)
    }

    /**
     * Skips the preference check and the vibrate default that the full overload applies, so it
     * posts even when the user disabled notifications.
     */
    fun showNotification(context: Context, notification: Notification, id: Int, playSound: Boolean) {
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (playSound) {
            notification.defaults = notification.defaults or Notification.DEFAULT_SOUND
        }
        mNotificationManager.notify(id, notification)
    }

    fun cancel(context: Context, id: Int) {
        // Any exception is logged and swallowed, so callers never see a failed cancel.
        try {
            val notificationManager = context.getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(id)
        } catch (e: Exception) {
            Timber.e(e, "notification cancel")
        }
    }

    /**
     * Gets the app-name title and the "default" channel through the builder chain. Auto-cancel is
     * not set here.
     */
    fun getNotification(context: Context, stringId: Int, intent: Intent): Notification {
        val text = context.resources.getString(stringId)
        return getNotification(context, text, intent)
    }

    private fun getNotification(
            context: Context, content: String,
            intent: Intent?
    ): Notification {
        return getNotificationBuilder(context, content, intent).build()
    }

    private fun getNotification(
            context: Context, title: String?, content: String,
            intent: Intent?, autoCancel: Boolean
    ): Notification {
        // With autoCancel true the notification is removed when the user taps it.
        val builder = getNotificationBuilder(context, title, content, intent)
                .setAutoCancel(autoCancel)
        return builder.build()
    }

    private fun getNotificationBuilder(
            context: Context,
            content: String,
            fromContacts: Intent?
    ): NotificationCompat.Builder {
        val title = context.resources.getString(R.string.app_name)
        return getNotificationBuilder(context, title, content, fromContacts)
    }

    fun getNotificationBuilder(
            context: Context,
            title: String?,
            content: String,
            fromContacts: Intent?
    ): NotificationCompat.Builder {
        // Every builder that is not given a channel posts to "default", which init creates.
        return getNotificationBuilder(context, title, content, fromContacts, "default")
    }

    fun getNotificationBuilder(
            context: Context,
            title: String?,
            content: String,
            fromContacts: Intent?,
            notificationChannelId: String?
    ): NotificationCompat.Builder {
        // A null intent gives no content intent, so tapping does nothing. FLAG_UPDATE_CURRENT
        // replaces extras on a matching PendingIntent. FLAG_IMMUTABLE satisfies the Android 12
        // requirement to declare mutability.
        val pendingIntent = fromContacts?.let {
            PendingIntent.getActivity(
                    context, Utils.getNewIntentId(), it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        // A null channel id throws here. A null title falls back to the app name, so the ticker
        // for content "Login failed" reads "<app name> - Login failed". BigTextStyle lets long
        // content expand past one line.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(
                context, notificationChannelId!!
        )
                .setContentTitle(title ?: context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_call_assistant_icon_notification)
                .setTicker((title ?: context.getString(R.string.app_name)) + " - " + content)
                .setContentIntent(pendingIntent)
                .setColor(context.resources.getColor(R.color.call_assistant))
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
        return builder
    }

    fun init(context: Context) {
        // Channels exist only from Android O on; below that nothing is created. A missing
        // NotificationManager also ends the method early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

            // Each channel is created only when absent, so settings the user changed on an
            // existing channel are left alone.
            if (mNotificationManager.getNotificationChannel("default") == null) {
                // The user-visible name of the channel.
                val name: CharSequence = "Call Assistant"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel("default", name, importance)
                mChannel.enableLights(true)
                mChannel.enableVibration(false)
                // A null sound makes this channel silent, and vibration is also off, so the
                // DEFAULT_SOUND and DEFAULT_VIBRATE flags added above have no effect on it.
                mChannel.setSound(null, null)
                mChannel.canBypassDnd()
                mNotificationManager.createNotificationChannel(mChannel)
            }

            if (mNotificationManager.getNotificationChannel("service") == null) {
                // The user-visible name of the channel.
                val name: CharSequence = "Call Assistant Service"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val mChannel = NotificationChannel("service", name, importance)
                // The service channel shows no lights, sound or vibration.
                mChannel.enableLights(false)
                mChannel.setSound(null, null)
                mChannel.enableVibration(false)
                mChannel.canBypassDnd()
                mNotificationManager.createNotificationChannel(mChannel)
            }

            if (mNotificationManager.getNotificationChannel("screener") == null) {
                // The user-visible name of the channel.
                val name: CharSequence = "Call Assistant Screener"
                // High importance with lights and vibration. setSound is not called, so the
                // channel keeps the system default notification sound.
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel("screener", name, importance)
                mChannel.enableLights(true)
                mChannel.enableVibration(true)
                mNotificationManager.createNotificationChannel(mChannel)
            }

            if (mNotificationManager.getNotificationChannel("reminders") == null) {
                // The user-visible name of the channel.
                val name: CharSequence = "Call Assistant Reminders"
                // Same high importance, lights and vibration as the screener channel, again with
                // the default sound.
                val importance = NotificationManager.IMPORTANCE_HIGH
                val mChannel = NotificationChannel("reminders", name, importance)
                mChannel.enableLights(true)
                mChannel.enableVibration(true)
                mChannel.canBypassDnd()
                mNotificationManager.createNotificationChannel(mChannel)
            }
        }
    }

    fun getVoicemailNotificationId(address: String): Int {
        // An empty address maps to id 0. Otherwise hashCode % 1000 lies in -999..999, and abs
        // brings it to 0..999, giving ids 60000..60999. For example, a hash of -123456 gives -456,
        // then 456, then 60456. Different addresses can share an id.
        return if (Utils.isEmpty(address)) 0 else 60000 + abs(address.hashCode() % 1000)
    }
}
