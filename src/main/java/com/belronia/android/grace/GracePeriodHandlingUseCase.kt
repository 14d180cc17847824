/*
 * Entry points that decide and schedule grace-period alerts from subscription info, plus a reset.
 */
package com.belronia.android.grace

import com.belronia.android.feature.FeatureUseCase

interface GracePeriodHandlingUseCase {

    /* functions */

    fun handleGraceNotification()

    fun handleGraceNotification(info: FeatureUseCase.SubscriptionInfo)

    fun clear()
}
