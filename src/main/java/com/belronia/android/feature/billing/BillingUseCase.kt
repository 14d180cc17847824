/*
 * Defines the app-facing billing API and the State value it reports. Implementations are
 * observable, and registered Listeners receive onStateChanged with a State. One-off requests such
 * as checkSubscription and queryOfferings answer through callbacks instead. State bundles tier,
 * period, expiry, grace and grant flags with a product id, derives entitlement checks from them,
 * and converts to and from a comma-separated string.
 */
package com.belronia.android.feature.billing

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import com.belronia.libs.recover.common.observable.BaseObservable

interface BillingUseCase : BaseObservable<BillingUseCase.Listener> {
    interface Listener {
        fun onStateChanged(state: State)
    }

    var force: State?
    fun init()
    fun buy(
        act: Activity,
        type: SubscriptionType,
        email: String?,
        listener: (PurchaseResult) -> Unit
    )

    fun checkSubscription(listener: (State) -> Unit)
    fun priceOfMicros(type: SubscriptionType): Long
    fun priceOf(type: SubscriptionType): String
    fun syncPurchases()
    fun scheduleSubscriptionCheck()
    fun queryOfferings(listener: (List<SkuDetails>) -> Unit)
    val graceTimeLeftMs: Long
    fun daysOfTreeTrial(sym: SubscriptionType): String

    /**
     * Equality and hashing cover all six constructor fields, so two States are equal exactly when
     * every field matches. displayString is for reading, while toString gives the form parse
     * reads.
     */
    class State(
        val type: BillingType = BillingType.NONE,
        val duration: BillingDuration = BillingDuration.OTHER,
        val isExpired: Boolean = false,
        val isGracePeriod: Boolean = false,
        val isGrantedSubscription: Boolean = false,
        val sku: String? = null
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as State
            if (type != other.type) return false
            if (duration != other.duration) return false
            if (isExpired != other.isExpired) return false
            if (isGracePeriod != other.isGracePeriod) return false
            if (isGrantedSubscription != other.isGrantedSubscription) return false
            if (sku != other.sku) return false
            return true
        }

        /**
         * A user is free only when neither premium nor lite holds, so a grace period alone makes
         * them non-free.
         */
        fun isFree() = !hasSubscriptionPremium && !hasSubscriptionLite

        /**
         * Grace overrides type and expiry: type LITE with isExpired and isGracePeriod both true
         * still counts as premium.
         */
        val hasSubscriptionPremium get() = (type == BillingType.PREMIUM && !isExpired) || isGracePeriod
        /**
         * Lite has no grace allowance, so an expired LITE state is not lite.
         */
        val hasSubscriptionLite get() = type == BillingType.LITE && !isExpired
        val isYearly get() = duration == BillingDuration.YEARLY
        val isMonthly get() = duration == BillingDuration.MONTHLY

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + duration.hashCode()
            result = 31 * result + isExpired.hashCode()
            result = 31 * result + isGracePeriod.hashCode()
            result = 31 * result + isGrantedSubscription.hashCode()
            result = 31 * result + (sku?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return toString(this)
        }

        val displayString: String
            get() = toDisplayString(this)

        companion object {
            fun parse(str: String): State {
                val arr = str.split(",")
                // Fields are read by position, and missing trailing fields fall back to the
                // constructor defaults. The first two fields must be integers or toInt throws
                // NumberFormatException. For example, "1,0,true" yields from(1), from(0),
                // isExpired true, grace and grant false, and a null sku.
                val type = if (arr.isNotEmpty()) BillingType.from(arr[0].toInt()) else BillingType.NONE
                val duration =
                    if (arr.size > 1) BillingDuration.from(arr[1].toInt()) else BillingDuration.OTHER
                // toBoolean is true only for "true" in any letter case, so any other text reads as
                // false instead of failing.
                val isExpired = if (arr.size > 2) arr[2].toBoolean() else false
                val isGracePeriod = if (arr.size > 3) arr[3].toBoolean() else false
                val isGrantedSubscription = if (arr.size > 4) arr[4].toBoolean() else false
                val sku = if (arr.size > 5) arr[5] else null
                return State(type, duration, isExpired, isGracePeriod, isGrantedSubscription, sku)
            }

            fun toString(state: State): String {
                // Type and duration are written as enum ordinals, so stored strings depend on the
                // enums' declaration order. A null sku is written as the text null.
                return "${state.type.ordinal},${state.duration.ordinal},${state.isExpired},${state.isGracePeriod},${state.isGrantedSubscription},${state.sku}"
            }

            fun toDisplayString(state: State): String {
                return "type=${state.type},duration=${state.duration},expired=${state.isExpired},grace=${state.isGracePeriod},granted=${state.isGrantedSubscription},sku=${state.sku}"
            }


        }

    }

}
