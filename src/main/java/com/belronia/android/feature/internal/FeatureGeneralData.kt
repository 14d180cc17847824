package com.belronia.android.feature.internal

import com.belronia.android.feature.data.Feature

/**
 * Refer to [FeatureUserData] for more related functions/info
 * */
class FeatureGeneralData {

    /**
     * credit cost in credit count per user feature usage, determining quantity of earned credits that are needed to spend in order to use certain feature.
     */
    val creditCost: MutableMap<String, Long> = mutableMapOf()

    companion object {

        // Each call builds a new instance, so changes to one creditCost map do not reach others.
        fun getDefaultValue(): FeatureGeneralData
            {
                val data = FeatureGeneralData()
                // 1 credit per use of any of these features
                val defaultCosts = hashMapOf<String, Long>(
                    Feature.HOLD.firestoreText to 1L,
                    Feature.REPLY_BY_AUDIO.firestoreText to 1L,
                    Feature.SCREENER.firestoreText to 1L
                )
                // Only these three features get a default cost; all other features have no entry.
                data.creditCost.putAll(defaultCosts)
                return data
            }

    }

}
