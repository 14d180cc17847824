/*
 * Maps stored integers to billing periods by enum ordinal.
 */
package com.belronia.android.feature.billing.data

enum class BillingDuration {
    OTHER, MONTHLY, YEARLY;

    companion object {

        fun from(value: Int): BillingDuration {
            for (data in values()) {
                if (data.ordinal == value) {
                    return data
                }
            }
            // Values outside 0..2, such as 3, become OTHER.
            return OTHER
        }
    }
}
