/*
 * Decides whether an incoming call should be hung up by combining a duplicate guard, a call log
 * permission check, a one-time test-number decline and a blocked-number lookup. screenCall stores
 * the number being screened as a preference, so a repeat of the same number returns
 * ALREADY_SCREENING until onIdle clears it. An AtomicBoolean also rejects overlapping calls while
 * a screening is running. Blocked calls are hung up, recorded locally and reported to the server
 * in the background. detectSpam runs separately: it delegates to the spam use case and, when the
 * number is spam, shows a toast and records the number before answering the listener.
 */
package com.belronia.android.call.detect

import android.Manifest
import android.content.Context
import com.belronia.android.R
import com.belronia.android.call.detect.CACallScreeningHandler.Result
import com.belronia.android.call.detect.data.BlockData
import com.belronia.android.call.support.SpamDetectUseCase
import com.belronia.android.common.GlobalUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.ServePhoneStateUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class CACallScreeningHandlerImpl(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase,
    private val events: EventsUseCase,
    private val CADbAccess: CADbAccess,
    private val spamDetectUseCase: SpamDetectUseCase,
    private val globalUseCase: GlobalUseCase,
    private val servePhoneStateUseCase: ServePhoneStateUseCase,
    private val notificationUseCase: NotificationUseCase,
    private val schedulerPlan: SchedulerPlan
) : CACallScreeningHandler {
    /**
     * Collects the server block-report subscriptions so they stay tracked after
     * informServerOfBlocked returns.
     */
    private val disposables = RxDisposables()

    /**
     * True only while a screenCall body runs; the finally block resets it on every exit path,
     * including the early returns.
     */
    private val screeningCall = AtomicBoolean(false)
    /**
     * Wall-clock time in ms of the last failed permission check; the initial 0 makes the first
     * failure notify, because elapsed is then the whole epoch time.
     */
    private var lastNotification : Long = 0

    /**
     * Clears the stored number, so the next call from the same number is screened again instead of
     * returning ALREADY_SCREENING.
     */
    override fun onIdle() {
        setScreeningCallPhoneNumber(null)
    }

    /**
     * A null number skips the spam check and reports PROCEED with the wheel shown by default;
     * otherwise the answer comes whenever hangupIfSpam invokes its callback.
     */
    override fun detectSpam(phoneNumber: String?, listener: (Result) -> Unit) {
        if (phoneNumber != null) {
            spamDetectUseCase.hangupIfSpam(phoneNumber) { spam ->
                if (spam) {
                    val message = context.getString(
                        R.string.spam_call_blocked,
                        phoneNumber
                    )
                    UI.showLongToast(context, message)
                    CADbAccess.addRecentSpamCall(phoneNumber)
                    listener(Result.HANGUP)
                } else {
                    listener(Result.PROCEED())
                }
            }
        } else {
            listener(Result.PROCEED())
        }
    }

    override fun screenCall(phoneNumber: String?): Result {
        Timber.d("handleCall($phoneNumber)")

        try {
            // Don't react on the same number multiple times in a row.
            if (screeningCall.get()) {
                return Result.ALREADY_SCREENING
            } else if (phoneNumber != null && getScreeningCallPhoneNumber() == phoneNumber) {
                return Result.ALREADY_SCREENING
            }

            // Marking and storing happen before the permission check, so even a call that proceeds
            // unchecked is remembered as screened.
            screeningCall.set(true)
            setScreeningCallPhoneNumber(phoneNumber)

            // Without the read call log permission the block / decline handling is skipped
            if (!checkPermission()) {
                return Result.PROCEED(false)
            }

            if (phoneNumber != null) {
                // The test-number check runs first, so a first test call is declined even if that
                // number is also blocked.
                if (handleAutoDeclineTestCall(phoneNumber)) {
                    return Result.HANGUP
                }
                if (handleBlockedCall(phoneNumber)) {
                    return Result.HANGUP
                }
            }
        } finally {
            screeningCall.set(false)
        }

        return Result.PROCEED()
    }

    /**
     * On each denial it asks getNotifiedAboutPermissions, so the event and the notification fire
     * at most once per interval.
     */
    private fun checkPermission(): Boolean {
        if (!Utils.hasPermissionGranted(context, Manifest.permission.READ_CALL_LOG)) {
            if (getNotifiedAboutPermissions()) {
                events.logEvent("call_no_permissions")
                notificationUseCase.showPermissionNotification()
            }
            return false
        }
        return true
    }

    // Notifies max one a minute
    private fun getNotifiedAboutPermissions(): Boolean {
        // Example: failures at 0 s and 30 s give an elapsed time of 30000 ms, below 60000, so no
        // notice is sent; a third failure at 100 s gives 70000 ms and notifies. The timestamp
        // updates even without a notice, so failures less than a minute apart keep suppressing it.
        val elapsed = System.currentTimeMillis() - lastNotification
        lastNotification = System.currentTimeMillis()
        return (elapsed >= PERMISSION_NOTIFY_INTERVAL)
    }

    /**
     * Read and written through preferenceUseCase under the key screening_call; onIdle writes null
     * to clear it.
     */
    private fun getScreeningCallPhoneNumber(): String? = preferenceUseCase.getSharedPreference("screening_call")

    private fun setScreeningCallPhoneNumber(phoneNumber: String?) = preferenceUseCase.setSharedPreference("screening_call", phoneNumber)

    /**
     * Declines the first call coming from our test number.
     *
     * @param phoneNumber
     */
    private fun handleAutoDeclineTestCall(phoneNumber: String): Boolean {
        // Defaults to false, and the first matching test call sets it to true, so later test calls
        // proceed normally.
        val autoDeclined = preferenceUseCase.getBooleanSharedPreference("test_call_auto_decline", false)

        Timber.i("handleAutoDeclineTestCall($phoneNumber): autoDeclined=$autoDeclined comparewith=${preferenceUseCase.getSharedPreference("test_number", "our number")}")

        if (!autoDeclined && globalUseCase.isOurTestNumber(phoneNumber)) {
            // Only yield true for the first test call; after that the test number is no longer declined
            preferenceUseCase.setSharedPreference("test_call_auto_decline", true)
            return true
        }

        return false
    }

    private fun handleBlockedCall(phoneNumber: String): Boolean {
        Timber.d("handleBlockedCall($phoneNumber)")

        // On a match the call is hung up here directly and HANGUP is also returned, so the caller
        // can reject it as well.
        if (CADbAccess.hasBlockedNumber(phoneNumber)) {
            events.logEvent("call_blocked", "number", EventsUseCase.terse(phoneNumber))
            UI.showLongToast(context, R.string.call_blocked)
            Utils.hangupCall(context)

            // The report is sent asynchronously and does not delay the HANGUP result.
            informServerOfBlocked(BlockData(phoneNumber))

            // Store that we blocked it because the number is in the black list
            CADbAccess.addRecentBlockedCall(phoneNumber)

            return true
        }
        return false
    }

    /**
     * Subscribes on schedulerPlan.subscribeWith and observes on observeWith; success and error are
     * both ignored, so a failed report leaves only the local record.
     */
    private fun informServerOfBlocked(blockData: BlockData) {
        // Store on server
        disposables.add(
            servePhoneStateUseCase.declareBlockRx(blockData)
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe({ }, { }) // Ignore any errors
        )
    }

    companion object {
        /**
         * 60000 ms, the minimum gap between permission notifications.
         */
        private val PERMISSION_NOTIFY_INTERVAL = TimeUnit.MINUTES.toMillis(1)
    }

}
