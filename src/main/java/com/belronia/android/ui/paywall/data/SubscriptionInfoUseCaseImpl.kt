/*
 * Runs paywall subscription logic bound to an activity. It registers itself as a lifecycle
 * observer when built and disposes its Rx disposables on destroy. initialize() chains a
 * billing-state check into an offerings query, then passes both results to every registered
 * listener. buy() delegates to BillingUseCase and logs error and success events. On success it
 * updates the free flag and reports an error string or null to the caller. Trial, price and
 * discount queries read BillingUseCase, and the discount compares a yearly price against twelve
 * monthly payments of the same tier.
 */
package com.belronia.android.ui.paywall.data

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.SkuDetails
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import kotlin.math.roundToLong

class SubscriptionInfoUseCaseImpl(
    private val act: AppCompatActivity,
    private val billingUseCase: BillingUseCase,
    private val notificationUseCase: NotificationUseCase,
    private val events: EventsUseCase
) : BaseObservableImpl<SubscriptionInfoUseCase.Listener>(), SubscriptionInfoUseCase,
    LifecycleObserver {

    /**
     * Registering here is what lets the activity's ON_DESTROY event reach onDestroy.
     */
    init {
        act.lifecycle.addObserver(this)
    }

    private val disposables = RxDisposables()

    private fun checkBilling(listener: (state: BillingUseCase.State) -> Unit) {
        billingUseCase.checkSubscription(listener)
    }

    private fun checkSubscription(listener: (details: List<SkuDetails>) -> Unit) {
        billingUseCase.queryOfferings {
            if (DEBUG) {
                print(it)
            }
            listener(it)
        }
    }

    override fun buy(type: SubscriptionType, previousSku: String?, eventName: String, listener: (String?) -> Unit) {
        billingUseCase.buy(act, type, previousSku) {
            val errorName = it.errorName
            // The error name is logged whether or not an error is also passed on, and a null
            // userCancelled is logged as not cancelled.
            if (null != errorName) {
                events.logEvent(
                    EventData.SUBSCRIPTION_ERROR(
                        eventName,
                        getEventType(type),
                        errorName,
                    it.userCancelled == true
                ))
            }

            val error = it.error
            // An error ends handling here, so the success event, the free flag and the
            // notification clearing are skipped.
            if (null != error) {
                listener(error)
                return@buy
            }

            val data = it.data
            if (null != data) {
                events.logEvent(EventData.SUBSCRIBED(it.priceCents))
                val subscribed = data.hasSubscription
                val expired = data.isExpired
                // The user counts as free when there is no subscription or the subscription has
                // expired.
                val free = !subscribed || expired

                events.setFree(free)
                if (subscribed && !expired) {
                    notificationUseCase.clear(27)
                }

                listener(null)
                return@buy
            }
        }
        // This runs once billingUseCase.buy returns, whatever the purchase outcome is.
        notificationUseCase.clearPaywallNotification()
    }

    override fun daysOfFreeTrial(type: SubscriptionType) = billingUseCase.daysOfTreeTrial(type)

    override fun discount(type: SubscriptionType): Long {
        return when (type) {
            // Monthly and yearly types of one tier get the same discount, which compares that
            // tier's yearly price with twelve of its monthly prices; other types give 0.
            SubscriptionType.PREMIUM_MONTHLY, SubscriptionType.PREMIUM_YEARLY ->
                computeDiscount(
                    SubscriptionType.PREMIUM_YEARLY,
                    SubscriptionType.PREMIUM_MONTHLY
                )
            SubscriptionType.LITE_MONTHLY, SubscriptionType.LITE_YEARLY ->
                computeDiscount(
                    SubscriptionType.LITE_YEARLY,
                    SubscriptionType.LITE_MONTHLY
                )
            else -> 0
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
    }

    private fun computeDiscount(
        yearly: SubscriptionType,
        monthly: SubscriptionType
    ): Long {
        return computeDiscount(
            billingUseCase.priceOfMicros(yearly),
            billingUseCase.priceOfMicros(monthly)
        )
    }

    /**
     * Gives the percentage saved by paying yearly. For example, yearly 60,000,000 and monthly
     * 10,000,000 micros give full 120,000,000, so 100 - 50 = 50. A zero full price returns 0
     * instead of dividing.
     */
    private fun computeDiscount(yearly: Long, monthly: Long): Long {
        val full = (monthly * 12)
        return if (full == 0L) 0 else {
            (100 - yearly.toFloat() / full * 100).roundToLong()
        }
    }


    /**
     * These labels go into SUBSCRIPTION_ERROR events, and other types log an empty label.
     */
    private fun getEventType(type: SubscriptionType) = when (type) {
        SubscriptionType.PREMIUM_YEARLY -> "yearly"
        SubscriptionType.PREMIUM_MONTHLY -> "monthly"
        SubscriptionType.LITE_YEARLY -> "yearly_lite"
        SubscriptionType.LITE_MONTHLY -> "monthly_lite"
        else -> ""
    }

    /**
     * Listeners are notified only after the billing check and then the offerings query have both
     * called back.
     */
    override fun initialize() {
        checkBilling { billingState ->
            checkSubscription { details ->
                listeners.forEach { it.onSubscriptionReady(billingState, details) }
            }
        }
    }

    override fun price(type: SubscriptionType) = billingUseCase.priceOf(type)

    companion object {
        const val DEBUG = false
    }
}
