package com.belronia.android.server.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.belronia.android.R
import com.belronia.android.server.BelroNiaService
import com.belronia.android.ui.main.BelroNiaMainActivity

class NotificationBaseUseCaseImpl(private val context: Context) : NotificationBaseUseCase {
    /**
     * Evaluated once on first read and then cached for the life of this instance.
     */
    override val areSystemBubbleNotificationsAvailable by lazy { isSystemBubbleNotificationsAvailable() }

    /**
     * areBubblesAllowed exists only from API 29, so the version check must come first. A missing
     * manager also yields false.
     */
    private fun isSystemBubbleNotificationsAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                    ?.areBubblesAllowed() == true

    override fun clearCallNotification() {
        BelroNiaService.clearCallNotification(context)
    }

    /**
     * Failures while cancelling are logged by Notifications.cancel, not thrown.
     */
    override fun clearPaywallNotification() {
        // Id under which the paywall notification is shown
        Notifications.cancel(context, 2172020)
    }

    override fun showLoginError() {
        val notificationIntent = Intent(context, BelroNiaMainActivity::class.java)
        // Fixed id 2, apart from the online notification's id 1: a new login error replaces the
        // previous one. Nothing is posted when the "notifications" preference is off.
        Notifications.showNotification(
            2, context, R.string.login_error, notificationIntent
        )
    }
}
