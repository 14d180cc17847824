package com.belronia.android.feature.internal

import com.belronia.android.feature.data.Feature

/**
 * Queries and updates of the user's credits and referrals, and the related messages.
 * */
interface RewardUseCase {

    /**
     * Queries answer through callbacks instead of return values, so results may arrive later.
     */
    fun queryReferralsEarned(callback: (count: Long) -> Unit)

    /**
     * Refer to [queryHasCredits] and [queryCanUseAfterCreditDeduction] if actual effect on available/non-available credits is needed.
     */
    fun queryEarnedCredits(callback: (count: Long) -> Unit)

    fun queryHasCredits(callback: (hasCredits: Boolean) -> Unit)

    /**
     * [feature] is needed to distinguish credit costs by feature.
     */
    fun queryCanUseAfterCreditDeduction(feature: Feature, callback: (canUse: Boolean) -> Unit)

    fun updateReferralCredits(credits: Long)

    fun updateReferrals(count: Long)

    val msgPaywallAskCredits: String

    val msgPaywallAskCreditsAbbreviated: String

    val msgSubscribeBecauseOverSubscribe: String

    val msgAdWatched: String

    val msgAdRewardedAnyway: String

    /**
     * The reason separates a shown ad from one that was missing for lack of inventory.
     */
    fun onAdRewardsTaskFinished(reason: Reason)

    enum class Reason {

        /**
         * the ad was shown
         */
        AD_SERVED,
        /**
         * the ad could not be shown for lack of inventory
         */
        AD_LACK_OF_INVENTORY

    }

}
