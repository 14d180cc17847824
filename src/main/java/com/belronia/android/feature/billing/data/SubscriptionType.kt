package com.belronia.android.feature.billing.data

/** What the subscription is, by tier and period */
enum class SubscriptionType {
    /** Use only if can not determine */
    UNKNOWN,
    /** Premium, Annual */
    PREMIUM_YEARLY,
    /** Premium, Monthly */
    PREMIUM_MONTHLY,
    /** Lite, Annual */
    LITE_YEARLY,
    /** Lite, Monthly */
    LITE_MONTHLY
}
