/*
 * Declares feature and subscription queries. Most answers arrive through callbacks rather than
 * return values. Observers get onFeatureChanged with no payload, so they must query again, as the
 * ads code does with hasAds.
 */
package com.belronia.android.feature

import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.libs.recover.common.observable.BaseObservable

interface FeatureUseCase : BaseObservable<FeatureUseCase.Listener> {

    val hasSubscriptionUsingLastState: Boolean

    /**
     * canUse is private, so outside code reads only state, credits, grace time and the forced
     * flag. isGracePeriod is derived from state on every read.
     */
    data class SubscriptionInfo(private val canUse: Boolean, val state: BillingUseCase.State, val credits: Long, val graceTimeLeftMs: Long, val isForced: Boolean) {
        val isGracePeriod: Boolean get() = state.isGracePeriod
    }

    fun queryCanUse(callback: (Boolean) -> Unit)

    fun hasAds(callback: (Boolean) -> Unit)

    fun isLive(feature: Feature): Boolean

    fun hasWithCreditDeduction(feature: Feature, callback: (Boolean) -> Unit)

    fun hasWithoutCreditDeduction(feature: Feature, callback: (Boolean) -> Unit)

    fun querySubscription(callback: (BillingUseCase.State) -> Unit)

    fun querySubscriptionDetails(callback: (SubscriptionInfo) -> Unit)

    var hasForce: Boolean

    fun activateForce(state: BillingUseCase.State)

    interface Listener {
        fun onFeatureChanged()
    }
}
