/*
 * Stores each grace-period flag as a boolean shared preference through PreferenceUseCase, so every
 * getter reads the store and every setter writes it. Each property maps to one key and reads false
 * when that key is absent. clear() writes false to all seven flags instead of removing the keys,
 * which reads the same as never set.
 */
package com.belronia.android.grace

import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class GracePeriodDataUseCaseImpl(private val preferenceUseCase: PreferenceUseCase) : GracePeriodDataUseCase {
    companion object {
        private const val PREF_GRACE_PERIOD_WARNING_SCHEDULED = "grace_period_warning_scheduled"
        private const val PREF_GRACE_PERIOD_ENDED_SCHEDULED = "grace_period_ended_scheduled"
        /**
         * This key backs gracePeriodStarted even though its name differs.
         */
        private const val PREF_ENJOYED_GRACE_PERIOD = "enjoyed_grace_period"

        private const val PREF_GRACE_PERIOD_START_DIALOG = "grace_period_start_dialog"
        /**
         * This key backs displayedGracePeriodWarningNotification, despite the dialog wording in
         * its name.
         */
        private const val PREF_GRACE_PERIOD_WARNING_DIALOG = "grace_period_warning_dialog"
        private const val PREF_GRACE_PERIOD_ENDED_NOTIFICATION = "grace_period_ended_notification"
        private const val PREF_GRACE_PERIOD_ENDED_DIALOG = "grace_period_ended_dialog"
    }

    /* properties */

    override var scheduledGracePeriodWarning: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_WARNING_SCHEDULED, false)
        set(value) {
            // Writes straight through to the preference store; no field here caches the value.
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_WARNING_SCHEDULED, value)
        }

    override var scheduledGracePeriodEnded: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_ENDED_SCHEDULED, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_ENDED_SCHEDULED, value)
        }

    override var gracePeriodStarted: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_ENJOYED_GRACE_PERIOD, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_ENJOYED_GRACE_PERIOD, value)
        }

    override var displayedGracePeriodStartedDialog: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_START_DIALOG, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_START_DIALOG, value)
        }

    override var displayedGracePeriodWarningNotification: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_WARNING_DIALOG, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_WARNING_DIALOG, value)
        }

    override var displayedGracePeriodEndedNotification: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_ENDED_NOTIFICATION, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_ENDED_NOTIFICATION, value)
        }

    override var displayedGracePeriodEndedDialog: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference(PREF_GRACE_PERIOD_ENDED_DIALOG, false)
        set(value) {
            preferenceUseCase.setSharedPreference(PREF_GRACE_PERIOD_ENDED_DIALOG, value)
        }

    /* functions */

    override fun clear() {
        // Each flag is written separately through its own setter, one preference write per flag.
        scheduledGracePeriodWarning = false
        scheduledGracePeriodEnded = false
        gracePeriodStarted = false

        // Shown flags are reset too, so handleGraceNotification will post every alert again in a
        // later grace period.
        displayedGracePeriodStartedDialog = false
        displayedGracePeriodWarningNotification = false
        displayedGracePeriodEndedNotification = false
        displayedGracePeriodEndedDialog = false
    }
}
