/*
 * Decides from the remaining grace time which grace-period alert to schedule or show, and records
 * each step in GracePeriodDataUseCase so that none repeats. With more than the warning lead time
 * left, it schedules a warning alarm. Inside the lead time, it shows the status notification and
 * schedules an end alarm. At zero or less, it shows the status once more. Alarms fire
 * BelroNiaService's grace intent, and each alarm posting is logged as an event.
 */
package com.belronia.android.grace

import android.content.Context
import com.belronia.android.common.DateUtil
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.notification.NotificationUseCase
import java.util.concurrent.TimeUnit

class GracePeriodHandlingUseCaseImpl(
    private val context: Context,
    private val gracePeriodDataUseCase: GracePeriodDataUseCase,
    private val notificationUseCase: NotificationUseCase,
    private val featureUseCase: FeatureUseCase,
    private val alarmUseCase: AlarmUseCase,
    private val events: EventsUseCase
) : GracePeriodHandlingUseCase {
    companion object {
        /**
         * Warning lead time: three days normally, three minutes when the subscription is forced.
         */
        private val gracePeriodWarningEta = TimeUnit.DAYS.toMillis(3)
        private val gracePeriodWarningEtaForced = TimeUnit.MINUTES.toMillis(3)
    }

    /* functions */

    private fun handleGracePost(triggerAfterMs: Long) {
        // Absolute wall-clock time for the alarm; the logged minutes are truncated, so 90000 ms
        // logs as 1.
        val alertTime = System.currentTimeMillis() + triggerAfterMs
        events.logEvent(
            "grace_warning_posted",
            "in_minutes", TimeUnit.MILLISECONDS.toMinutes(triggerAfterMs),
            "at_time", DateUtil.getDateString(alertTime)
        )
        alarmUseCase.notifyAt(
            BelroNiaService.getIntentShowGraceNotification(context),
            alertTime,
            0
        )
    }

    private fun showGracePeriodStatus() {
        notificationUseCase.showGracePeriodStatus()
    }

    /* user callable functions */

    override fun handleGraceNotification() {
        // Asynchronous: the callback runs the decision with freshly queried subscription details.
        featureUseCase.querySubscriptionDetails {
            handleGraceNotification(it)
        }
    }

    override fun handleGraceNotification(info: FeatureUseCase.SubscriptionInfo) {
        // we already handled the final verdict (grace period expired), so we can skip notifying user here
        if (gracePeriodDataUseCase.gracePeriodStarted && gracePeriodDataUseCase.displayedGracePeriodEndedNotification)
            return

        val graceTimeLeft = info.graceTimeLeftMs

        // we still have time to react
        if (graceTimeLeft > 0) {
            // Example: with 4 days left and not forced, the warning alarm comes in 1 day; with 2
            // days left the value is negative, so the code enters the warning window.
            val triggerAfterEta =
                graceTimeLeft - if (info.isForced) gracePeriodWarningEtaForced else gracePeriodWarningEta

            // warn user that we are running out of time
            if (triggerAfterEta > 0) {
                // The flag is set before scheduling, so later calls do not post a second warning
                // alarm.
                if (!gracePeriodDataUseCase.scheduledGracePeriodWarning) {
                    gracePeriodDataUseCase.scheduledGracePeriodWarning = true
                    handleGracePost(triggerAfterEta)
                }
            }
            // already inside the warning window
            else {
                // warn
                if (!gracePeriodDataUseCase.displayedGracePeriodWarningNotification) {
                    gracePeriodDataUseCase.displayedGracePeriodWarningNotification = true
                    showGracePeriodStatus()
                }
                // finalize
                if (!gracePeriodDataUseCase.scheduledGracePeriodEnded) {
                    gracePeriodDataUseCase.scheduledGracePeriodEnded = true
                    // The end alarm is set for the moment the grace time runs out.
                    handleGracePost(graceTimeLeft)
                }
            }
        }
        // final verdict - time ran out
        else if (!gracePeriodDataUseCase.displayedGracePeriodEndedNotification) {
            gracePeriodDataUseCase.displayedGracePeriodEndedNotification = true
            showGracePeriodStatus()
        }
    }

    override fun clear() {
        gracePeriodDataUseCase.clear()
    }
}
