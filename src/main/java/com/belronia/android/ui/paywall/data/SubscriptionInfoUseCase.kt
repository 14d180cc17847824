/*
 * Declares the paywall subscription contract: initialize() delivers billing state and offerings to
 * each registered Listener, then callers query trial, price and discount per type or start a
 * purchase.
 */
package com.belronia.android.ui.paywall.data

import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.libs.recover.common.observable.BaseObservable

interface SubscriptionInfoUseCase: BaseObservable<SubscriptionInfoUseCase.Listener> {

    interface Listener {
        fun onSubscriptionReady(billingState: BillingUseCase.State, details: List<SkuDetails>)
    }

    /**
     * The listener gets an error string, or null on success.
     */
    fun buy(type: SubscriptionType, previousSku: String?, eventName: String, listener: (error: String?) -> Unit)

    fun daysOfFreeTrial(type: SubscriptionType): String

    fun initialize()

    fun discount(type: SubscriptionType): Long

    fun price(type: SubscriptionType): String
}
