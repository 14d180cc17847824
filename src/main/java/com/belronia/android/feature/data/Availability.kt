package com.belronia.android.feature.data

/**
 * Declared from most to least demanding, so ordinals follow that order.
 */
enum class Availability {
    /** given type has to be at least Premium subscription */
    REQUIRES_SUBSCRIPTION_PREMIUM,
    /** given type has to be at least Lite subscription */
    REQUIRES_SUBSCRIPTION_LITE,
    /** feature is free */
    FREE,
}
