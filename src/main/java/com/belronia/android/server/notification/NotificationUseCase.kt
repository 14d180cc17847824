package com.belronia.android.server.notification

import android.app.Notification
import android.content.Intent
import com.belronia.android.data.VoicemailItem
import java.io.Serializable

/**
 * Implementations also provide the base operations: bubble availability, call and paywall
 * clearing, and the login error.
 */
interface NotificationUseCase : NotificationBaseUseCase {
    fun showLoginNotification(showNotificationText: Boolean, ongoingNotification: Boolean)

    fun getOnlineNotification(showNotificationText: Boolean): Notification?

    fun showOngoingCallNotification(title: String, text: String)

    fun showReminderNotification(text: String)

    fun showPermissionNotification()

    fun getOngoingCallNotification(callId: String?, title: String, text: String, hangupIntent: Intent, mainActivityIntent: Intent): Notification?

    fun showMissedCallNotification(callId: Int, number: String, name: String, date: Long)

    fun showVoicemailNotification(callRecord: VoicemailItem)

    fun clearCallNotifications(callId: String)

    fun clearCallNotification(callId: String)

    fun cancel(notificationId: Int)

    fun clear(notificationId: Int)

    fun getIncomingCallNotification(callId: String?, callerDisplayName: String, isCallStatusIncoming: Boolean, answerIntent: Intent, declineIntent: Intent, contentIntent: Intent): Notification?

    fun showSetupBelroNiaNotification()

    fun showMessageReceivedNotification(id: Int, title: String, message: String)

    fun showGcmNotification(id: Int, content: String, title: String, intent: Intent)

    fun showActivateBelroNiaNotification()

    fun showDeviceNotification(messageType: Long)

    fun showTestCallFailedNotification()

    fun showGracePeriodStatus()

    fun showNumberDeletedNotification(number: String)

    fun showPaywallNotificationOutOfCredits()

    fun showBubbleNotification(
        pendingIntent: Intent,
        title: String,
        message: String,
        icon: String,
        autoCancel: Boolean,
        showPopup: Boolean
    )

    fun showScreenerCallNotification(text: ScreenerParams)

    /**
     * Serializable, so the whole parameter set can be passed as a single Intent or Bundle extra.
     * Every field may be null.
     */
    data class ScreenerParams(
        val callId: String?,
        val url: String?,
        val text: String?,
        val language: String?,
        val contactNumber: String?,
        val contactName: String?,
    ) : Serializable
}
