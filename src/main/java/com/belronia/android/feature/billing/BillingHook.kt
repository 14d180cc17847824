/*
 * Declares what a billing backend must provide: starting purchases, syncing them, reading purchase
 * info, listing offerings and mapping a subscription type to a product id. Results come back
 * through callbacks, except from sku.
 */
package com.belronia.android.feature.billing

import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType

interface BillingHook {
  fun syncPurchases()

  fun getPurchaseInfo(listener: (BillingData) -> Unit)

  fun scheduleSubscriptionCheck()

  fun buy(
      act: Activity,
      sku: String?,
      extra: String? = null,
      priceCents: Int,
      listener: (PurchaseResult) -> Unit,
  )

  fun queryOfferings(listener: (List<SkuDetails>) -> Unit)

  fun init(accountId: String)

  fun sku(type: SubscriptionType): String?

}
