/*
 * Contract for turning newly logged missed calls into notifications.
 */
package com.belronia.android.phone.missedcall

interface MissedCallUseCase {

    fun queryAndIssueMissedCallNotifications()
}
