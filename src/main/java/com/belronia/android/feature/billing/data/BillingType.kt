/*
 * Maps stored integers to subscription tiers by enum ordinal.
 */
package com.belronia.android.feature.billing.data

enum class BillingType {
    NONE, LITE, PREMIUM;

    companion object {

        fun from(value: Int): BillingType {
            for (data in values()) {
                if (data.ordinal == value) {
                    return data
                }
            }
            // Values outside 0..2, such as -1, become NONE.
            return NONE
        }
    }
}
