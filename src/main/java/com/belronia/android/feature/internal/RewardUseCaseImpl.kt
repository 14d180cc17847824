/*
 * Tracks a user's reward credits, earned from rewarded ads and referrals and spent on features
 * whose cost comes from general data in the Firestore store use case. Every read or change of the
 * user record goes through runAfterInitialize. It loads the record once, folds pending referred
 * credits into earned credits, caches the record in featureUserData and then runs the given block.
 * Changes are made on that cached object and written back with updateRewardsUserData. The per-ad
 * credit amount comes from a remote config long and is formatted into the message strings. Ad
 * rewards and spending happen only while billing is enabled.
 */
package com.belronia.android.feature.internal

import android.content.Context
import com.belronia.android.R
import com.belronia.android.feature.billing.BillingUseCaseImpl
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import timber.log.Timber

class RewardUseCaseImpl(
    private val context: Context,
    private val firebaseStoreUseCase: FirebaseStoreUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val events: EventsUseCase
) : RewardUseCase {
    /**
     * Zero means not yet read from remote config, so getCreditsEarnedPerAd keeps asking remote
     * until it gets a nonzero value.
     */
    private var creditsEarnedPerAd = 0L
    /**
     * Null until a query returns user data; later calls reuse this object without querying again.
     */
    private var featureUserData: FeatureUserData? = null

    /**
     * For example, if remote returns 0, then 2 is returned, the field stays 0 and the next call
     * asks remote again; if remote returns 5, then 5 is cached and reused.
     */
    private fun getCreditsEarnedPerAd(): Long {
        var credits = creditsEarnedPerAd
        if (credits == 0L) {
            credits = remoteUseCase.getLong("credits_earned_per_reward_ad")
            if (credits == 0L) {
                // No remote value: use the default without caching it
                credits = 2L
            } else {
                creditsEarnedPerAd = credits
            }
        }
        return credits
    }

    private fun isBillingEnabled(): Boolean {
        return BillingUseCaseImpl.isEnabled(context)
    }

    /**
     * Calls that arrive before the first query answers each start their own query, since each of
     * them sees featureUserData as null.
     */
    private fun runAfterInitialize(function: (FeatureUserData) -> Unit) {
        val userData = featureUserData
        if (userData != null) {
            function(userData)
        } else {
            firebaseStoreUseCase.queryRewardsUserData { userData, firstTime ->
                userData?.run {
                    // A record created for the first time is written back even when it holds no
                    // referred credits.
                    var hitNewUser = firstTime
                    // Pending referral credits are moved into the earned credits
                    val referred = this.referredCredits
                    // Only null skips this step, and the field is reset to 0 rather than null, so
                    // a loaded 0 still adds nothing and forces a write. For example, earned 4 and
                    // referred 3 become earned 7 and referred 0.
                    if (referred != null) {
                        Timber.d("runAfterInitialize found an additional $referred credits")
                        this.earnedCredits += referred
                        this.referredCredits = 0L
                        hitNewUser = true
                    }
                    if (hitNewUser) {
                        Timber.d("runAfterInitialize: ${this.earnedCredits}")
                        firebaseStoreUseCase.updateRewardsUserData(this)
                    }
                    featureUserData = this
                    function(this)
                } ?: run {
                    Timber.d("Failure no user data returned using default")
                    // The default record is passed to the block but never cached, so the next call
                    // queries the store again.
                    function(FeatureUserData.getDefaultValue(context))
                }
            }
        }
    }

    /**
     * Each message getter formats the current per-ad credit amount into its string resource.
     */
    override val msgAdRewardedAnyway: String
        get() {
        return context.getString(R.string.rewarded_anyway, getCreditsEarnedPerAd())
    }

    override val msgAdWatched: String
        get() {
        return context.getString(R.string.watched_reward_ad, getCreditsEarnedPerAd())
    }

    override val msgPaywallAskCredits: String
        get() {
        return context.getString(R.string.paywall_ask_credits_msg, getCreditsEarnedPerAd())
    }

    override val msgPaywallAskCreditsAbbreviated: String
        get() {
        return context.getString(
            R.string.paywall_ask_credits_msg_abbreviated_subscribe,
            getCreditsEarnedPerAd()
        )
    }

    override val msgSubscribeBecauseOverSubscribe: String
        get() {
        return context.getString(
            R.string.subscribe_because_over_message_subscribe,
            getCreditsEarnedPerAd()
        )
    }


    fun isEnabled(): Boolean {
        return isBillingEnabled()
    }

    /**
     * The log line and the reward both read the per-ad amount, which may differ if remote config
     * answers between the two calls.
     */
    override fun onAdRewardsTaskFinished(reason: RewardUseCase.Reason) {
        Timber.d("onAdRewardsTaskFinished(${getCreditsEarnedPerAd()})")
        if (isEnabled()) {
            runAfterInitialize {
                it.earnedCredits += getCreditsEarnedPerAd()
                firebaseStoreUseCase.updateRewardsUserData(it)
            }
        }
    }

    override fun queryCanUseAfterCreditDeduction(
        feature: Feature,
        listener: (Boolean) -> Unit
    ) {
        // While billing is disabled, the listener gets false at once and no user data is loaded.
        if (isEnabled())
            advancedQueryCanUseAfterCreditDeduction(feature, listener)
        else listener(false)
    }

    private fun advancedQueryCanUseAfterCreditDeduction(
        feature: Feature,
        listener: (Boolean) -> Unit
    ) {
        runAfterInitialize { userData ->
            firebaseStoreUseCase.queryRewardsGeneralData { generalData ->
                val cost = generalData.creditCost[feature.firestoreText]
                if (cost != null) {
                    // For example, with 5 earned and a cost of 3, earned drops to 2 and is
                    // written, the listener gets true and then the spend event is logged. With 2
                    // earned, the listener gets false and nothing changes.
                    if (userData.earnedCredits >= cost) {
                        userData.earnedCredits -= cost.toInt()
                        firebaseStoreUseCase.updateRewardsUserData(userData)
                        listener(true)
                        events.logEvent(EventData.CREDIT_SPENT(feature))
                    } else listener(false)
                } else listener(false)
            }
        }
    }

    override fun queryEarnedCredits(listener: (Long) -> Unit) {
        runAfterInitialize {
            listener(it.earnedCredits)
        }
    }

    override fun queryHasCredits(listener: (Boolean) -> Unit) {
        runAfterInitialize {
            listener(it.canUseBelroNia())
        }
    }

    override fun queryReferralsEarned(listener: (Long) -> Unit) {
        runAfterInitialize {
            listener(it.totalReferrals)
        }
    }

    /**
     * Unlike ad rewards, referral updates are not gated by isEnabled.
     */
    override fun updateReferralCredits(credits: Long) {
        Timber.i("updateReferralCredits($credits)")
        advancedUpdateReferralCredits(credits)
    }

    override fun updateReferrals(referrals: Long) {
        Timber.i("updateReferrals($referrals)")
        advancedUpdateReferralsEarned(referrals)
    }

    private fun advancedUpdateReferralCredits(credits: Long) {
        runAfterInitialize {
            // Adds to the earned balance rather than to referredCredits, so the amount is
            // spendable at once.
            it.earnedCredits += credits
            firebaseStoreUseCase.updateRewardsUserData(it)
        }
    }

    private fun advancedUpdateReferralsEarned(referrals: Long) {
        runAfterInitialize {
            // Replaces the referral count rather than adding to it.
            it.totalReferrals = referrals
            firebaseStoreUseCase.updateRewardsUserData(it)
        }
    }
}
