package com.belronia.android.feature.internal

import android.content.Context
import com.belronia.android.app.BelroNiaApplication
import timber.log.Timber

/**
 * Credits and referrals of the user.
 *
 * Default values are explained by the creation/default value function: [FeatureUserData.getDefaultValue]
 * */
class FeatureUserData(
    /**
     * initial free credits given to users.
     */
    var earnedCredits: Long = 5,
) {

    var totalReferrals: Long = 0

    /**
     * credits earned per referral.
     */
    var referredCredits: Long? = null

    /**
     * doesn't check whether a particular feature can be used i.e. by tier
     */
    fun canUseBelroNia(): Boolean {
        // A zero or negative balance blocks use.
        return earnedCredits > 0
    }

    /**
     * Only earnedCredits is printed; the referral fields are left out.
     */
    override fun toString(): String {
        var ret = ""
        ret += "earnedCredits=${this.earnedCredits}"
        return ret
    }

    companion object {

        /**
         * Shared by all instances for the process lifetime; null until the first successful fetch.
         */
        private var remoteEarnedCredits: Long? = null

        fun getDefaultValue(context: Context): FeatureUserData {
            return if (remoteEarnedCredits != null) {
                val lowestCredits = remoteEarnedCredits!!
                Timber.d("Creating user data with already gotten $lowestCredits")
                FeatureUserData(earnedCredits = lowestCredits) // fetch just once per app use
            } else {
                val app = context.applicationContext as BelroNiaApplication
                val remoteUseCase = app.componentRoot.remoteUseCase
                var initialCredits: Long
                try {
                    initialCredits = remoteUseCase.getLong("initial_free_credits")
                    // Cached only after a successful fetch, so a failed fetch is tried again on
                    // the next call.
                    remoteEarnedCredits = initialCredits
                    Timber.d("Creating user data with fresh query of $initialCredits")
                } catch (e: Exception) {
                    // Same as the constructor default, and not cached.
                    initialCredits = 5
                    Timber.d("Creating user data with fresh exception fall back - ${e.message}}")
                }
                FeatureUserData(earnedCredits = initialCredits)
            }
        }

    }

}
