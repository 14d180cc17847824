/*
 * Works out the user's subscription state and handles purchases through two BillingHook backends,
 * the billingRevenueCat and billingStripe hooks; the remote "stripe" flag picks which one serves
 * SKUs, offerings and purchases. init must find an account id before checks or syncs run, and
 * ensureInitialized retries it lazily. checkSubscription waits for remote config, gets purchase
 * data via doCheck, and may turn the state into a grace-period state based on account age. It then
 * publishes the feedback type and hands the state to applyState, which notifies listeners only
 * when the state changes. queryOfferings fills the per-type SkuDetails cache that the price
 * getters and buy read, and a debug override state is stored in preferences.
 */
package com.belronia.android.feature.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.android.grace.GracePeriodDataUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.server.notification.NotificationBaseUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class BillingUseCaseImpl(
    private val context: Context,
    private val events: EventsUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val prefHelper: PrefHelper,
    private val gracePeriodDataUseCase: GracePeriodDataUseCase,
    private val notifyUseCase: NotificationBaseUseCase,
    private val feedbackUseCase: FeedbackUseCase,
    private val billingRevenueCat: BillingHook,
    private val billingStripe: BillingHook
) : BaseObservableImpl<BillingUseCase.Listener>(), BillingUseCase {

    /**
     * Set only by init, once an account id exists; ensureInitialized reads it to decide whether to
     * retry init.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Last state pushed to listeners; starts null, so the first applyState always notifies.
     */
    private var lastState: BillingUseCase.State? = null
    /**
     * Guards the lazy load of force from preferences so parsing happens at most once; the setter
     * also marks it loaded.
     */
    private var initializedForce = false
    /**
     * Keyed by SubscriptionType ordinal and filled by onOfferingsAcquired; empty until an
     * offerings query returns.
     */
    private val skuDetails = HashMap<Int, SkuDetails>()

    /**
     * The stored override counts only while the backdoor preference is on; otherwise it is null
     * even if a value is saved.
     */
    private val activatedForce: BillingUseCase.State?
        get() = if (backdoorActivated) {
            force
        } else {
            null
        }

    /**
     * While an override is active, the remote grace value is read as minutes instead of days.
     */
    private val inDebugGracePeriod
        get() = activatedForce != null

    private val hasPaywall
        get() = isEnabled(context)

    /**
     * Example: with paywall_grace_period 3 and an account created two days ago, 172,800,000 ms
     * used is below 259,200,000 ms, so this is true; a missing account_created defaults to 0,
     * which makes the used time the whole epoch time.
     */
    val inGracePeriod: Boolean
        get() = graceTimeUsedMs < gracePeriodMs

    private val gracePeriodMs
        get() = remoteUseCase.getLong("paywall_grace_period")
            .let { (if (inDebugGracePeriod) TimeUnit.MINUTES else TimeUnit.DAYS).toMillis(it) }

    private val graceTimeUsedMs
        get() = preferenceUseCase.getLongSharedPreference(
            "account_created",
            0
        ).let {
            System.currentTimeMillis() - it
        }

    /**
     * Goes negative once the grace period has passed.
     */
    override val graceTimeLeftMs: Long
        get() = gracePeriodMs - graceTimeUsedMs

    private val backdoorActivated: Boolean
        get() = prefHelper.getBackdoorEnabled()


    override fun init() {
        // Both hooks get the same account id; initialized is set before syncPurchases so that its
        // ensureInitialized check passes without calling init again.
        Utils.getAccountId(context)?.let { accountId ->
            billingRevenueCat.init(accountId)
            billingStripe.init(accountId)
            events.setUserId(accountId)
            initialized.set(true)
            syncPurchases()
        } ?: events.logEvent("billing_init_failed", "accountId", null)
    }

    /**
     * With the paywall off, the listener gets premium directly, without applyState, so listeners
     * and lastState are not updated.
     */
    override fun checkSubscription(listener: (BillingUseCase.State) -> Unit) {
        if (hasPaywall) {
            remoteUseCase.ensureInitialized { initialized ->
                if (initialized) {
                    // If initialization fails, doCheck returns without calling back, and this
                    // listener receives nothing for this call.
                    doCheck { data ->
                        if (VERBOSE) {
                            Timber.d("checkSubscription($data)")
                        }
                        // An active override replaces the backend data entirely; a state built
                        // from data starts with isGracePeriod false.
                        var state: BillingUseCase.State = activatedForce ?: BillingUseCase.State(
                            data.type,
                            data.duration,
                            data.isExpired,
                            false,
                            data.isGranted,
                            data.productInfo
                        )

                        // Grace applies only to non-premium states, keeping every other field; the
                        // start event is logged once, guarded by gracePeriodDataUseCase's flag.
                        if (inGracePeriod && !state.hasSubscriptionPremium) {
                            state = BillingUseCase.State(
                                state.type,
                                state.duration,
                                state.isExpired,
                                isGracePeriod = true,
                                state.isGrantedSubscription,
                                state.sku,
                            )
                            if (!gracePeriodDataUseCase.gracePeriodStarted) {
                                gracePeriodDataUseCase.gracePeriodStarted = true
                                events.logEvent(EventData.GRACE_PERIOD_START)
                            }
                        }
                        // The free flag is sent to events only for real states, not overrides.
                        if (activatedForce == null) {
                            events.setFree(state.isFree())
                            if (VERBOSE) Timber.d(
                                "Paywall activated: state=${state.displayString}"
                            )
                        } else
                            if (VERBOSE) Timber.d(
                                "Paywall activated: force=${state.displayString}"
                            )

                        feedbackUseCase.publishSubscriptionType(
                            convertToSubscriptionType(state, data.productInfo)
                        )

                        if (state.hasSubscriptionPremium) {
                            notifyUseCase.clearPaywallNotification()
                        }
                        applyState(state, listener)
                    }
                } else {
                    // Failed remote config init yields a default State and marks the user free.
                    Timber.d("Paywall activated: Billing check failed")
                    applyState(BillingUseCase.State(), listener)
                    events.setFree(true)
                }
            }
        } else {
            Timber.d("Paywall not activated")
            notifyUseCase.clearPaywallNotification()
            listener.invoke(
                BillingUseCase.State(
                    BillingType.PREMIUM,
                    BillingDuration.OTHER,
                    isGrantedSubscription = true
                )
            )
        }
    }

    private fun doCheck(callback: (BillingData) -> Unit) {
        if (!ensureInitialized()) {
            Timber.w("Returning in doCheck()")
            return
        }

        // Rechecks the paywall switch here, reporting premium with product info "paywall_disabled"
        // when it is off.
        if (!Utils.isPaywallEnabled(context)) {
            callback.invoke(
                BillingData(
                    type = BillingType.PREMIUM,
                    duration = BillingDuration.OTHER,
                    isExpired = false,
                    isGranted = true,
                    productInfo = "paywall_disabled"
                )
            )
            return
        }

        // Purchase data always comes from the billingRevenueCat hook, whatever the stripe flag
        // says.
        billingRevenueCat.getPurchaseInfo { purchases ->
            callback.invoke(purchases)
        }
    }

    /**
     * The billingRevenueCat hook always syncs, and billingStripe also syncs when the flag is on.
     */
    override fun syncPurchases() {
        if (ensureInitialized()) {
            billingRevenueCat.syncPurchases()
            if (stripe) {
                billingStripe.syncPurchases()
            }
        } else {
            events.logEvent("sync_purchase_failed")
        }
    }

    override fun priceOf(type: SubscriptionType): String {
        // Returns an empty string until offerings for this type are cached.
        return skuDetails[type.ordinal]?.price ?: ""
    }

    override fun daysOfTreeTrial(type: SubscriptionType): String {
        return skuDetails[type.ordinal]?.let {
            // The trial period is an ISO 8601 period such as "P7D", and dropping the first and
            // last characters gives "7".
            if (it.freeTrialPeriod.isEmpty()) "" else it.freeTrialPeriod.substring(
                1,
                it.freeTrialPeriod.length - 1
            )
        } ?: ""
    }

    override fun priceOfMicros(type: SubscriptionType): Long {
        // 0 when the type has no cached SkuDetails.
        return skuDetails[type.ordinal]?.priceAmountMicros ?: 0L
    }

    // Converts the price in micros to cents
    private fun priceCents(type: SubscriptionType): Int {
        // Example: 4,990,000 micros / 10,000 = 499 cents.
        return (priceOfMicros(type) / 10_000f).toInt()
    }

    private fun sku(type: SubscriptionType): String? {
        // Uses the same backend as buy and queryOfferings so SKU ids match that backend's
        // offerings.
        return if (stripe) {
            billingStripe.sku(type)
        } else {
            billingRevenueCat.sku(type)
        }
    }

    override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) {
        // Only the RevenueCat path calls ensureInitialized, and if that fails the listener is
        // never invoked.
        if (stripe) {
            billingStripe.queryOfferings {
                onOfferingsAcquired(it)
                listener.invoke(it)
            }
        } else {
            if (ensureInitialized())
                billingRevenueCat.queryOfferings { offerings ->
                    onOfferingsAcquired(offerings)
                    listener.invoke(offerings)
                }
        }
    }

    private fun onOfferingsAcquired(offerings: List<SkuDetails>) {
        // For each type with a SKU, caches the first matching SkuDetails; types with no match keep
        // their earlier entry.
        SubscriptionType.values().forEach {
            val sku = sku(it)
            if (sku != null) {
                var list = ArrayList<SkuDetails>()
                offerings.forEach { skuDetails ->
                    if (sku == skuDetails.sku) {
                        list.add(skuDetails)
                    }
                }

                if (list.isNotEmpty()) {
                    skuDetails[it.ordinal] = list[0]
                }
            }
        }
    }

    override fun buy(
        act: Activity,
        type: SubscriptionType,
        offerToken: String?,
        listener: (PurchaseResult) -> Unit
    ) {
        val sku = sku(type)
        // Holds cents from priceCents, not micros, and is 0 if offerings were never loaded.
        val priceMicros = priceCents(type)

        if (stripe) {
            billingStripe.buy(act, sku, offerToken, priceMicros, listener)
        } else {
            billingRevenueCat.buy(act, sku, offerToken, priceMicros, listener)
        }
    }

    private val stripe
        get() = remoteUseCase.getBoolean("stripe")

    override var force: BillingUseCase.State? = null
        get() {
        // The first read parses "billing_force"; a value that fails to parse is logged and
        // cleared, leaving the field null.
        if (!initializedForce) {
            try {
                preferenceUseCase
                    .getSharedPreference("billing_force")
                    ?.let {
                        field = BillingUseCase.State.parse(it)
                    }
            } catch (e: Exception) {
                Timber.e(e)
                preferenceUseCase.setSharedPreference("billing_force", null)
            }
            initializedForce = true
        }
        return field
    }
        set(force) {
        field = force
        initializedForce = true
        // Stores toString(), which State.parse must be able to read back; null clears the stored
        // preference.
        preferenceUseCase.setSharedPreference("billing_force", force?.toString())
    }

    override fun scheduleSubscriptionCheck() {
        // Delegates only to the billingRevenueCat hook.
        billingRevenueCat.scheduleSubscriptionCheck()
    }

    companion object {
        internal const val VERBOSE = false

        fun isEnabled(context: Context): Boolean {
            return Utils.isPaywallEnabled(context)
        }
    }

    /**
     * Retries init at most once per call and logs a failure event if the account id is still
     * missing.
     */
    private fun ensureInitialized(): Boolean {
        if (!initialized.get()) {
            init()
            if (!initialized.get()) {
                Timber.w("Failed to initialize again hence ignoring and returning.")
                events.logEvent("billing_init_failed", "checking subscription")
                return false
            }
        }
        return true
    }

    private fun applyState(
        state: BillingUseCase.State,
        callback: (BillingUseCase.State) -> Unit
    ) {
        // Compares with equals, so an equal state sends no listener events, but the callback
        // always runs.
        if (lastState != state) {
            if (VERBOSE) {
                Timber.d("applyState($state)")
            }
            lastState = state
            listeners.forEach {
                it.onStateChanged(state)
            }
        }
        callback.invoke(state)
    }

    private fun convertToSubscriptionType(
        state: BillingUseCase.State,
        productInfo: String
    ): FeedbackUseCase.SubscriptionType {
        // Grace takes precedence over premium, and any other state reports LITE.
        return when {
            state.isGracePeriod -> FeedbackUseCase.SubscriptionType.GRACE
            state.hasSubscriptionPremium -> FeedbackUseCase.SubscriptionType.SUBSCRIBED(productInfo)
            else -> FeedbackUseCase.SubscriptionType.LITE
        }
    }
}
