/*
 * Declares persisted flags that track which grace-period alerts were scheduled or shown, plus
 * clear() to reset all of them.
 */
package com.belronia.android.grace

interface GracePeriodDataUseCase {
    /* properties */

    var scheduledGracePeriodWarning: Boolean

    var scheduledGracePeriodEnded: Boolean

    var gracePeriodStarted: Boolean

    var displayedGracePeriodStartedDialog: Boolean

    var displayedGracePeriodWarningNotification: Boolean

    var displayedGracePeriodEndedNotification: Boolean

    var displayedGracePeriodEndedDialog: Boolean


    /* functions */

    fun clear()
}
