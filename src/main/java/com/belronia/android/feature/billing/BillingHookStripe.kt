/*
 * Implements billing through Stripe via the app's server. queryOfferings fetches plans and
 * rewrites each one as a Play Billing SkuDetails, so callers can handle it like a Play offering.
 * buy fetches a checkout session and opens a checkout URL for it in a web screen; the base URL
 * comes from remote config. Both server calls subscribe on schedulerPlan.subscribeWith and deliver
 * on observeWith. Errors are only logged, so on failure the callbacks are never invoked.
 */
package com.belronia.android.feature.billing

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.StripePlan
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import org.json.JSONObject
import timber.log.Timber
import java.net.URLEncoder

class BillingHookStripe(
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val serviceUseCase: ServiceUseCase,
    private val schedulerPlan: SchedulerPlan
) : BillingHook {
    /**
     * Holds the server-call subscriptions started by buy and queryOfferings.
     */
    private val disposables = RxDisposables()

    override fun init(accountId: String) {
    }

    override fun syncPurchases() {
    }

    override fun getPurchaseInfo(listener: (BillingData) -> Unit) {
    }

    override fun scheduleSubscriptionCheck() {
    }

    override fun buy(
        act: Activity,
        sku: String?,
        extra: String?,
        priceCents: Int,
        listener: (PurchaseResult) -> Unit
    ) {
        // With no plan id, buy returns at once and the listener is never invoked.
        if(sku == null) return
        Timber.d("buy($sku,$extra,$priceCents)")
        disposables.add(serviceUseCase.getStripSession(sku)
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                onStripSessionAcquired(act, it)
                // The listener runs right after the checkout page is requested and gets a
                // PurchaseResult built from priceCents alone; nothing here waits for the payment
                // outcome.
                listener(PurchaseResult(priceCents = priceCents))
            }, { err ->
                Timber.e(err.localizedMessage)
            })
        )
    }

    private fun onStripSessionAcquired(act: Activity, id: String) {
        val urlBase = remoteUseCase.getString("stripe_checkout_url")
        // The session id is URL-encoded so reserved characters cannot break the query string,
        // while the remote-config base is used as is.
        val url = urlBase + "?session=" + URLEncoder.encode(id, "UTF-8")
        BoundScreenNavigator.showWebActivity(act, url)
    }

    private fun onStripPlansAcquired(list: List<StripePlan>, listener: (List<SkuDetails>) -> Unit) {
        val result = mutableListOf<SkuDetails>()
        list.forEach {
            val jo = JSONObject()
            if (it.description != null) {
                jo.put("description", it.description)
            }
            jo.put("productId", it.id)
            // Play Billing 4 rejects details without a type; Stripe plans are subscriptions.
            jo.put("type", "subs")
            // amount is read as minor units: 999 gives price "9.99" and 999 × 10,000 = 9,990,000
            // micros, which is 9.99 at a million micros per unit.
            jo.put("price", (it.amount / 100.0).toString())
            jo.put("price_amount_micros", it.amount * 10_000.0)
            jo.put("price_currency_code", it.currency)
            // The trial is written as an ISO 8601 period, e.g. "P7D"; it is omitted when there
            // are no trial days.
            if (it.trial_period_days.isNotEmpty()) {
                jo.put("freeTrialPeriod", "P${it.trial_period_days}D")
            }
            // Each SkuDetails is built from JSON with Play Billing's own key names, so every key
            // above must keep that spelling to be read back.
            val skuDet = SkuDetails(jo.toString())
            result.add(skuDet)
        }
        listener(result)
    }

    override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) {
        disposables.add(serviceUseCase.getStripPlans()
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                onStripPlansAcquired(it, listener)
            }, { err ->
                Timber.e(err.localizedMessage)
            })
        )
    }

    /**
     * Premium and lite share one remote-config key per period, so both tiers resolve to the same
     * Stripe plan id for a given period.
     */
    override fun sku(type: SubscriptionType): String {
        return remoteUseCase.getString(
            when (type) {
                SubscriptionType.PREMIUM_YEARLY,
                SubscriptionType.LITE_YEARLY -> {
                    "stripe_plan_yearly"
                }

                SubscriptionType.PREMIUM_MONTHLY,
                SubscriptionType.LITE_MONTHLY -> {
                    "stripe_plan_monthly"
                }

                else -> ""
            }
        )
    }

}
