/*
 * Turns RevenueCat purchaser state into BillingData and mirrors it into the "subscription" and
 * "subscription_lite" preference flags. init configures Purchases.sharedInstance, which every
 * other SDK call here goes through, so it has to run first. Product ids come from remote config
 * through sku(). Status checks and SDK update pushes go through handlePurchaserInfo. buy fetches
 * the offerings, purchases the matching package (as an upgrade when the previous id is one of the
 * configured ones), and maps the purchaser info it gets back to a PurchaseResult.
 */
package com.belronia.android.feature.billing

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.belronia.android.R
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.BelroNiaService
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.UpgradeInfo
import com.revenuecat.purchases.interfaces.MakePurchaseListener
import com.revenuecat.purchases.interfaces.ProductChangeListener
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener

import java.util.Date

import timber.log.Timber

internal class BillingHookRevenueCat(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase,
    private val events: EventsUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase
) : BillingHook {
    /**
     * Stored in preferences, so it survives restarts. It becomes true after a restore in init
     * succeeds or after a purchase completes, which stops init from restoring again.
     */
    private var revenueCatModern: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("revenue_cat_modern", false)
        set(value) {
            preferenceUseCase.setSharedPreference("revenue_cat_modern", value)
        }

    /**
     * The listener defaults to a no-op so that the SDK update push only refreshes the stored
     * flags.
     */
    private fun handlePurchaserInfo(info: PurchaserInfo, listener: (BillingData) -> Unit = {}) {
        // Index order matters below: 0 is premium yearly, 1 premium monthly, 2 lite yearly, 3 lite
        // monthly. The placeholder strings stand in for missing remote ids so the list always
        // keeps four positions.
        val skus = listOf(
            sku(SubscriptionType.PREMIUM_YEARLY) ?: "no_premium_yearly_found",
            sku(SubscriptionType.PREMIUM_MONTHLY) ?: "no_premium_monthly_found",
            sku(SubscriptionType.LITE_YEARLY) ?: "no_lite_yearly_found",
            sku(SubscriptionType.LITE_MONTHLY) ?: "no_lite_monthly_found"
        )
        // These defaults are the result when there is no active product and no expiration history:
        // NONE, OTHER, an empty id and not expired.
        var type = BillingType.NONE
        var duration = BillingDuration.OTHER
        var activeSku = ""
        var isExpired = false
        var isOldEntitlement = false
        // Set when type or duration still have to be derived from the product id
        var resolveType = false
        var resolveDuration = false
        val allSubscriptions = info.activeSubscriptions
        // Holds inactive entitlements as well; the per-entitlement check skips those through
        // isActive.
        val entitlements = info.entitlements.all
        if (VERBOSE) {
            entitlements.forEach { (_, entitlement) ->
                Timber.d("ENTITLEMENT $entitlement")
            }
        }
        // Checks run in a fixed order: premium yearly, premium monthly, premium entitlement, then
        // the same three for lite. A user active on both a premium and a lite product is reported
        // as PREMIUM.
        if (allSubscriptions.contains(skus[0])) {
            type = BillingType.PREMIUM
            activeSku = skus[0]
            duration = BillingDuration.YEARLY
        } else if (allSubscriptions.contains(skus[1])) {
            type = BillingType.PREMIUM
            activeSku = skus[1]
            duration = BillingDuration.MONTHLY
        } else if (hasEntitlement(premiumEntitlements, allSubscriptions, entitlements) {
                activeSku = it
            }) {
            type = BillingType.PREMIUM
            isOldEntitlement = true
            resolveDuration = true
        } else if (allSubscriptions.contains(skus[2])) {
            type = BillingType.LITE
            activeSku = skus[2]
            duration = BillingDuration.YEARLY
        } else if (allSubscriptions.contains(skus[3])) {
            type = BillingType.LITE
            activeSku = skus[3]
            duration = BillingDuration.MONTHLY
        } else if (hasEntitlement(liteEntitlements, allSubscriptions, entitlements) {
                activeSku = it
            }) {
            type = BillingType.LITE
            isOldEntitlement = true
            resolveDuration = true
        } else if (allSubscriptions.isNotEmpty()) {
            activeSku = allSubscriptions.first()
            isOldEntitlement = true
            isExpired = false
            resolveType = true
            resolveDuration = true
        } else {
            // With nothing active, the product whose expiration date is latest is picked. Starting
            // at Date(0) lets any real date win, null dates are skipped, and on equal dates the
            // first one seen is kept.
            val map = info.allExpirationDatesByProduct
            var lastTime = Date(0)
            var lastId = ""
            map.forEach { (id, d) ->
                if ((d != null) && d.after(lastTime)) {
                    lastId = id
                    lastTime = d
                }
            }
            // A non-empty id means that there was a subscription in the past.
            if (lastId.isNotEmpty()) {
                activeSku = lastId
                isExpired = true
                resolveType = true
                resolveDuration = true
            }
        }
        // For example, "pro_subscription_lite_v2" is not a configured id but contains
        // "subscription_lite", so it becomes LITE. Any id matching neither rule becomes PREMIUM.
        if (resolveType) {
            if (skus.subList(0, 2).contains(activeSku)) {
                type = BillingType.PREMIUM
            } else if (skus.subList(2, 4).contains(activeSku) || activeSku.contains("subscription_lite")) {
                type = BillingType.LITE
            } else {
                type = BillingType.PREMIUM
            }
        }
        // When no rule matches, as with "plan_weekly", duration stays OTHER.
        if (resolveDuration) {
            if (listOf(skus[0], skus[2]).contains(activeSku) || activeSku.contains("year") || activeSku.contains("annual")) {
                duration = BillingDuration.YEARLY
            } else if (listOf(skus[1], skus[3]).contains(activeSku) || activeSku.contains("month")) {
                duration = BillingDuration.MONTHLY
            }
        }
        // If a subscription flag is stored but no subscription is active now, one recheck is
        // scheduled in case the result was stale. The flags always follow the result (an expired
        // product clears them), so that recheck does not schedule another one.
        if ((preferenceUseCase.getBooleanSharedPreference("subscription")
                || preferenceUseCase.getBooleanSharedPreference("subscription_lite"))
            && allSubscriptions.isEmpty()
        ) {
            scheduleSubscriptionCheck()
        }
        // Written only after the check above, so that check sees the flags from the previous run
        // rather than the ones computed now.
        preferenceUseCase.setSharedPreference(
            "subscription",
            type == BillingType.PREMIUM && !isExpired
        )
        preferenceUseCase.setSharedPreference(
            "subscription_lite",
            type == BillingType.LITE && !isExpired
        )
        listener(BillingData(type, duration, isExpired, isOldEntitlement, activeSku))
    }

    /**
     * Entitlement ids are tried in list order and product ids in set order. The first match
     * reports its product id through onSuccess and stops both loops.
     */
    private fun hasEntitlement(
        entitlementIds: List<String>,
        productIds: Set<String>,
        map: Map<String, EntitlementInfo>,
        onSuccess: (String) -> Unit
    ): Boolean {
        entitlementIds.forEach { entitlement ->
            productIds.forEach { productId ->
                if (hasEntitlement(entitlement, productId, map)) {
                    onSuccess(productId)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Every path reports back through the listener: offerings errors, a missing package, a thrown
     * exception, or the purchase callbacks.
     */
    private fun makePurchase(
        act: Activity,
        sku: String?,
        previousSku: String?,
        listener: MakePurchaseListener
    ) {
        try {
            Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsListener {
                override fun onReceived(offerings: Offerings) {
                    // No package for the sku: the caller still gets an answer.
                    if (offerings.current?.availablePackages?.any { it.product.sku == sku } != true) {
                        // Execution goes on after this error, but with no matching package the
                        // filter below yields nothing, so no purchase is started.
                        listener.onError(PurchasesError(PurchasesErrorCode.ProductNotAvailableForPurchaseError, "No package for $sku"), false)
                    }
                    if (offerings.current != null) {
                        offerings.current?.availablePackages?.stream()
                            ?.filter { (_, _, product) -> product.sku == sku }
                            ?.forEach { product ->
                                if (product != null) {
                                    previousSkuValid(previousSku)?.let {
                                        // The old id is passed so the store replaces that
                                        // subscription instead of adding a second one.
                                        val upgradeInfo = UpgradeInfo(it, 2)
                                        Purchases.sharedInstance
                                            .purchasePackage(act, product, upgradeInfo,
                                                object : ProductChangeListener {
                                                    override fun onCompleted(
                                                        purchase: Purchase?,
                                                        purchaserInfo: PurchaserInfo
                                                    ) {
                                                        Timber.i("Upgrade completed ")
                                                        // ProductChangeListener may deliver a null purchase,
                                                        // but MakePurchaseListener needs one, so that case
                                                        // is turned into an UnknownError.
                                                        purchase?.let { listener.onCompleted(it, purchaserInfo) }
                                                            ?: listener.onError(PurchasesError(PurchasesErrorCode.UnknownError, "Upgrade completed without a purchase"), false)
                                                    }

                                                    override fun onError(
                                                        error: PurchasesError,
                                                        userCancelled: Boolean
                                                    ) {
                                                        listener.onError(error, userCancelled)
                                                    }
                                                })
                                    } ?: Purchases.sharedInstance.purchasePackage(act, product,
                                        listener)
                                }
                            }
                    }
                }

                override fun onError(error: PurchasesError) {
                    listener.onError(error, false)
                }

            })
        } catch (ex: Exception) {
            // Only exceptions thrown while the request is being made are caught here; they reach
            // the caller as UnknownError with the exception message.
            Timber.e(ex)
            listener.onError(PurchasesError(PurchasesErrorCode.UnknownError, ex.message), false)
        }
    }

    /**
     * Returns the previous id only if it equals one of the four configured ids, otherwise null.
     * For example, "legacy_plan" gives null, so buy makes a plain purchase instead of an upgrade.
     */
    internal fun previousSkuValid(previousSku: String?): String? {
        previousSku ?: return null
        val premiumSkus = listOf(sku(SubscriptionType.PREMIUM_YEARLY),
            sku(SubscriptionType.PREMIUM_MONTHLY))
        val liteSkus = listOf(sku(SubscriptionType.LITE_YEARLY),
            sku(SubscriptionType.LITE_MONTHLY))
        return previousSku.takeIf { it in premiumSkus || it in liteSkus }
    }

    override fun buy(
        act: Activity,
        sku: String?,
        previousSku: String?,
        priceCents: Int,
        listener: (PurchaseResult) -> Unit
    ) {
        Timber.d("buy($sku, $previousSku, $priceCents)")
        val reference = FirebaseDatabase.getInstance().getReference("purchases")
        reference.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {}

            override fun onCancelled(databaseError: DatabaseError) {}
        })

        makePurchase(act, sku, previousSku, object : MakePurchaseListener {
            override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) {
                // The server update runs on its own thread and does not delay or affect the result
                // given to the caller.
                Utils.startThread {
                    BelroNiaClient.getInstance().updateSubscription(purchase.skus.firstOrNull(),
                        purchase.orderId,
                        purchase.purchaseToken, purchase.purchaseTime, null)
                }
                // push() creates a new child key under "purchases", so each completed purchase is
                // stored as a separate entry.
                reference.push().setValue(purchase)
                // Set before the result is handled, so a later init skips the one-time restore.
                revenueCatModern = true
                handlePurchaserInfo(purchaserInfo) { subscriptionData ->
                    Timber.d("Purchase result: data=$subscriptionData")
                    // Even a store success is reported as a failure unless the refreshed info
                    // shows an active, unexpired subscription. An expired product gets the expired
                    // message; no product at all gets the aborted message.
                    if (subscriptionData.hasSubscription && !subscriptionData.isExpired) {
                        listener(PurchaseResult(subscriptionData, priceCents))
                    } else if (subscriptionData.isExpired) {
                        listener(PurchaseResult(error = act.getString(R.string.paywall_purchase_failure_expired)))
                    } else {
                        listener(PurchaseResult(error = act.getString(R.string.paywall_purchase_failure_aborted)))
                    }
                }
            }

            override fun onError(error: PurchasesError, userCancelled: Boolean) {
                listener(PurchaseResult(error = error.message, errorName = error.code.name, userCancelled = userCancelled))
            }

        })
    }

    /**
     * Goes through the same mapping as purchases, so the call also rewrites the preference flags
     * and may schedule a recheck.
     */
    override fun getPurchaseInfo(listener: (BillingData) -> Unit) {
        Purchases.sharedInstance
            .getPurchaserInfo(object : ReceivePurchaserInfoListener {
                override fun onReceived(purchaserInfo: PurchaserInfo) {
                    handlePurchaserInfo(purchaserInfo, listener)
                }

                override fun onError(error: PurchasesError) {
                    events.logEvent(EventData.PURCHASES_ERROR(error.code.ordinal))
                    // With no purchaser info (e.g. the store is unreachable) nothing counts as bought.
                    listener(BillingData(BillingType.NONE, BillingDuration.OTHER, false, false, ""))
                }
            })
    }

    override fun init(accountId: String) {
        // Ties the RevenueCat user to accountId, using the API key from resources.
        Purchases.configure(context, context.getString(R.string.revenue_api_key), accountId)
        Purchases.sharedInstance.updatedPurchaserInfoListener = object : UpdatedPurchaserInfoListener {
            override fun onReceived(purchaserInfo: PurchaserInfo) {
                handlePurchaserInfo(purchaserInfo)
            }
        }
        // A failed restore leaves the flag false, so the restore is tried again on the next init.
        if (!revenueCatModern) {
            Purchases.sharedInstance
                .restorePurchases(object : ReceivePurchaserInfoListener {
                    override fun onReceived(purchaserInfo: PurchaserInfo) {
                        events.logEvent("revenue_cat_restored")
                        revenueCatModern = true
                        // After the restore, the store's purchases are also synced to RevenueCat.
                        syncPurchases()
                    }

                    override fun onError(error: PurchasesError) {
                        events.logEvent("revenue_cat_restore_error", "code", error.code,
                            "msg", error.message)
                    }

                })
        }
    }

    /**
     * An empty list comes back both when there is no current offering and on error, so callers
     * cannot tell these cases apart.
     */
    override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) {
        Purchases.sharedInstance
            .getOfferings(object : ReceiveOfferingsListener {
                override fun onReceived(offerings: Offerings) {
                    val list: MutableList<SkuDetails> = mutableListOf()
                    offerings.current?.let { offering ->
                        offering.availablePackages.forEach { (_, _, product) ->
                            list.add(product)
                        }
                        listener(list)
                    } ?: listener(list)
                }

                override fun onError(error: PurchasesError) {
                    Timber.e(error.message)
                    listener(listOf())
                }

            })
    }

    override fun scheduleSubscriptionCheck() {
        val intent = BelroNiaService.getIntentSubscription(context)
        // The 30000 ms delay schedules the check about 30 seconds from now. RTC_WAKEUP can wake
        // the device to run it.
        val manager = context.getSystemService(AlarmManager::class.java)
        val pendingIntent =
            PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (manager == null) {
            Timber.w("Failed to schedule Subscription check")
        } else {
            manager.setExact(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 30000,
                pendingIntent
            )
        }
    }

    /**
     * Beta users get their own premium yearly id. Every other type falls to the else branch and
     * has no id.
     */
    override fun sku(type: SubscriptionType): String? = when (type) {
        SubscriptionType.PREMIUM_YEARLY -> if (Utils.isBetaUser()) {
            remoteUseCase.getString("subscription_year_beta")
        } else {
            remoteUseCase.getString("subscription_year")
        }
        SubscriptionType.PREMIUM_MONTHLY -> remoteUseCase.getString("subscription_month")
        SubscriptionType.LITE_YEARLY -> remoteUseCase.getString("subscription_year_lite")
        SubscriptionType.LITE_MONTHLY -> remoteUseCase.getString("subscription_month_lite")
        else -> null
    }

    override fun syncPurchases() {
        Purchases.sharedInstance.syncPurchases()
    }

    /**
     * Only the first active entitlement for productId is looked at. If its identifier differs from
     * entitlement, the result is false even if a later entry would match. For example, when
     * checking "subscription" for "x", an earlier active "subscription_lite" on "x" returns false.
     */
    private fun hasEntitlement(
        entitlement: String,
        productId: String,
        map: Map<String, EntitlementInfo>
    ): Boolean {
        map.values.forEach { value ->
            if (value.isActive && value.productIdentifier == productId) {
                return value.identifier == entitlement
            }
        }
        return false
    }

    companion object {
        /**
         * Turns on logging of every entitlement in handlePurchaserInfo when set to true.
         */
        private const val VERBOSE = false
        /**
         * Checked in list order, so "subscription" is matched before "subscription_premium_plus".
         */
        private val premiumEntitlements = listOf("subscription", "subscription_premium_plus")
        private val liteEntitlements = listOf("subscription_lite")
    }
}
