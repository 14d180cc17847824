/*
 * Decides whether a feature may be used by combining the billing subscription state, reward
 * credits and stored preference flags. Most asynchronous checks go through
 * billingUseCase.checkSubscription and cache the returned state in lastState. The synchronous
 * members that end in UsingLastState, and isLive, read that cache, so they report false until some
 * caching check has returned. The instance registers itself as a billing listener when it is
 * constructed and passes every state change on to its own listeners. A forced state can be set on
 * the billing side through activateForce or hasForce.
 */
package com.belronia.android.feature

import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.data.Availability
import com.belronia.android.feature.data.Feature
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

class FeatureUseCaseImpl(
    internal val billingUseCase: BillingUseCase,
    internal val rewardUseCase: RewardUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val prefHelper: PrefHelper
) : BaseObservableImpl<FeatureUseCase.Listener>(), FeatureUseCase, BillingUseCase.Listener {

    /**
     * Null until has, querySubscription or querySubscriptionDetails gets a state back; it is
     * written from inside their callbacks.
     */
    internal var lastState: BillingUseCase.State? = null

    init {
        // Registered from the constructor, so onStateChanged can be called as soon as billing
        // reports a change.
        billingUseCase.registerListener(this)
    }

    // Without a subscription spam blocking is switched off; with one it is switched on once, while the auto-set flag is still pending.
    internal fun correctBlockSpamFlags(state: BillingUseCase.State) {
        if (!state.hasSubscriptionPremium && !state.hasSubscriptionLite) {
            preferenceUseCase.setSharedPreference("block_spam_calls", false)
            preferenceUseCase.setSharedPreference("block_spam_calls_auto_set", false)
        } else if (preferenceUseCase.getBooleanSharedPreference("block_spam_calls_auto_set", true)) {
            // The auto-set flag reads as true when it was never stored, so the first subscribed
            // check turns blocking on. Clearing the flag afterward means later subscribed checks
            // leave block_spam_calls as it is.
            preferenceUseCase.setSharedPreference("block_spam_calls", true)
            preferenceUseCase.setSharedPreference("block_spam_calls_auto_set", false)
        }
    }

    // Falls back to earned credits when the subscription does not cover the feature.
    private fun has(feature: Feature, creditDeductionOkay: Boolean, listener: (Boolean) -> Unit) {
        billingUseCase.checkSubscription { state ->
            lastState = state
            if (feature == Feature.BLOCK_SPAM_CALLS) {
                correctBlockSpamFlags(state)
            }
            // Premium grants every feature, including those marked REQUIRES_SUBSCRIPTION_PREMIUM.
            if (state.hasSubscriptionPremium) {
                listener(true)
            } else {
                if (feature.availability == Availability.REQUIRES_SUBSCRIPTION_PREMIUM) {
                    listener(false)
                } else if (feature.availability == Availability.FREE) {
                    listener(true)
                } else if (feature.availability == Availability.REQUIRES_SUBSCRIPTION_LITE && state.hasSubscriptionLite) {
                    listener(true)
                } else if (creditDeductionOkay) {
                    rewardUseCase.queryCanUseAfterCreditDeduction(feature) { listener(it) }
                } else {
                    rewardUseCase.queryHasCredits { listener(it) }
                }
            }
        }
    }

    override fun activateForce(state: BillingUseCase.State) {
        billingUseCase.force = state
    }

    /**
     * True only when the cached state holds either subscription.
     */
    override val hasSubscriptionUsingLastState: Boolean
        get() = lastState != null && (lastState!!.hasSubscriptionLite || lastState!!.hasSubscriptionPremium)

    @Synchronized
    override fun hasAds(listener: (Boolean) -> Unit) {
        // AD_FREE is checked without spending credits, and the result is inverted, so true means
        // ads are shown.
        hasWithoutCreditDeduction(Feature.AD_FREE) {listener(!it)}
    }

    fun hasUsingLastState(feature: Feature): Boolean {
        // Follows has() on the cached state but without the credit fallback. For example, a Lite
        // feature with only a Lite subscription gives true, while a credit-based feature gives
        // false.
        return lastState != null && (lastState!!.hasSubscriptionPremium || feature.availability == Availability.FREE ||
            feature.availability != Availability.REQUIRES_SUBSCRIPTION_PREMIUM &&
            feature.availability == Availability.REQUIRES_SUBSCRIPTION_LITE && lastState!!.hasSubscriptionLite)
    }

    override fun hasWithCreditDeduction(feature: Feature, listener: (Boolean) -> Unit) =
        has(feature, true, listener)

    @Synchronized
    override fun hasWithoutCreditDeduction(feature: Feature, listener: (Boolean) -> Unit) =
        has(feature, false, listener)

    override fun isLive(feature: Feature) = prefHelper.isPrefElected(feature) && prefHelper.isRemoteEnabled(feature) && hasUsingLastState(feature)

    override fun onStateChanged(state: BillingUseCase.State) {
        Timber.d("onStateChanged() : $state")
        // lastState is not updated here; it changes only on the next caching check.
        listeners.forEach { it.onFeatureChanged() }
    }

    override fun queryCanUse(listener: (Boolean) -> Unit) {
        billingUseCase.checkSubscription { state ->
            if (state.hasSubscriptionPremium || state.hasSubscriptionLite) {
                listener(true)
            } else {
                rewardUseCase.queryHasCredits { listener(it) }
            }
        }
    }

    override fun querySubscription(listener: (BillingUseCase.State) -> Unit) {
        billingUseCase.checkSubscription { state ->
            lastState = state
            listener(state)
        }
    }

    override fun querySubscriptionDetails(listener: (FeatureUseCase.SubscriptionInfo) -> Unit) {
        billingUseCase.checkSubscription { state ->
            lastState = state
            rewardUseCase.queryEarnedCredits {
                // The first argument is true when subscribed or when earned credits are above
                // zero. For example, no subscription with 3 credits gives true.
                val info = FeatureUseCase.SubscriptionInfo(
                    state.hasSubscriptionPremium || state.hasSubscriptionLite || it > 0,
                    state, it, billingUseCase.graceTimeLeftMs, billingUseCase.force != null
                )
                listener(info)
            }
        }
    }

    override var hasForce: Boolean
        get() = billingUseCase.force != null
        set(force) {
            if (force) {
                // Enabling stores a default State(); hasForce checks only whether a force is
                // present, not what it contains.
                billingUseCase.force = BillingUseCase.State()
            } else {
                billingUseCase.force = null
            }
        }
}
