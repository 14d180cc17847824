/*
 * Declares every notification operation the server layer can ask for, on top of the base contract
 * it extends. Some methods post a notification directly. Others return a Notification? for the
 * caller to post or use itself; those take prepared Intents such as hangup, answer or connected
 * actions. Nullable number, nickname and title parameters leave the handling of missing contact
 * data to the implementation.
 */
package com.belronia.android.server.notification

import android.app.Notification
import android.content.Intent
import com.belronia.android.data.VoicemailItem
import java.io.Serializable

/**
 * Implementations also have to provide the bubble flag and the call, paywall and login-error
 * actions inherited from NotificationBaseUseCase.
 */
interface NotificationUseCase : NotificationBaseUseCase {
    fun showLoginNotification(showNotificationText: Boolean, ongoingNotification: Boolean)

    fun getOnlineNotification(showNotificationText: Boolean): Notification?

    fun showOngoingCallNotification(contactNumber: String?, contactNickname: String?)

    fun showReminderNotification(text: String)

    fun showPermissionNotification()

    /**
     * The title and both intents are required, while the contact number and nickname may be null.
     * The result is nullable, so callers must handle a missing notification.
     */
    fun getOngoingCallNotification(contactNumber: String?, nickname: String?, title: String, normalIntent: Intent, hangupIntent: Intent): Notification?

    fun showMissedCallNotification(callId: Int, number: String, name: String, date: Long)

    fun showVoicemailNotification(callRecord: VoicemailItem)

    fun clearCallNotifications(contact: String?)

    fun clearCallNotification(callId: String)

    fun cancel(notificationId: Int)

    fun clear(notificationId: Int)

    fun getIncomingCallNotification(contact: String, contactNickname: String?, isRinging: Boolean, connectedIntent: Intent, hangupIntent: Intent, answerIntent: Intent): Notification?

    fun showSetupBelroNiaNotification()

    fun showMessageReceivedNotification(messageId: Int, title: String?, body: String)

    fun showGcmNotification(messageId: Int, title: String?, msg: String, i: Intent)

    fun showActivateBelroNiaNotification()

    fun showDeviceNotification(messageType: Long)

    fun showTestCallFailedNotification()

    fun showGracePeriodStatus()

    fun showNumberDeletedNotification(number: String)

    fun showPaywallNotificationOutOfCredits()

    /**
     * The icon is passed as a String rather than a resource id. autoCancel and showPopup are left
     * to the implementation to apply.
     */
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
     * All fields are nullable, so any of them may be absent. Implementing Serializable lets the
     * whole parameter set travel as a single Intent extra or Bundle value.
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
