/*
 * Contract for base notification actions: bubble availability, clearing call and paywall
 * notifications, login errors.
 */
package com.belronia.android.server.notification

interface NotificationBaseUseCase {
    val areSystemBubbleNotificationsAvailable: Boolean

    fun clearCallNotification()

    fun clearPaywallNotification()

    fun showLoginError()
}
