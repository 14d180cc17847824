package com.belronia.android.call

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.BillingHook
import com.belronia.android.feature.billing.BillingUseCaseImpl
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up for the call tests: the running app, a signed-in account on the backend stand-in. */
object CallsTestSupport {
    val app: BelroNiaApplication get() = ApplicationProvider.getApplicationContext()
    val root: ComponentRoot get() = app.componentRoot

    fun grant(vararg permissions: String) = shadowOf(app as Application).grantPermissions(*permissions)

    /**
     * Seeds an account whose bearer token the app holds, plus a second device with a push
     * registration, so the stand-in relays the app's broadcasts into its outbox for that device.
     */
    fun signIn(id: String, extra: String = ""): String {
        // The Twilio phone keeps its calls in static fields: drop those an earlier test left.
        generateSequence { root.twilioPhone.getCallDetails() }.take(20).forEach { root.twilioPhone.deleteCallDetails(it) }
        // Install-time permissions, granted on a device by installing the app.
        grant(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        val url = TestBackend.pointApp(app)
        // The speed test while ringing uploads to a third-party host: off in tests (no network but
        // the local stand-in).
        val defaults: MutableMap<String, Any> = HashMap(DefaultsXmlParser.getDefaultsFromXml(app, R.xml.config))
        defaults["https_api"] = url
        defaults["speed_test"] = false
        // Set until it reads back: at the app's first start the defaults may still be loading.
        waitFor {
            val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults)
            waitFor { task.isComplete }
            FirebaseRemoteConfig.getInstance().getString("https_api") == url
        }
        TestBackend.server.seed(
            """{"accounts":[{"uid":"$id","account_id":"$id","token":"tok-$id",
               "devices":[{"id":"dev-$id","registration":"reg-$id","last_activity":${System.currentTimeMillis()}}]$extra}]}"""
        )
        root.preferenceUseCase.setSharedPreference("account_id", id)
        root.preferenceUseCase.setSharedPreference("account_token", "tok-$id")
        billing(BillingType.NONE)
        return "dev-$id"
    }

    /**
     * Stands in for RevenueCat (its cloud cannot be reached here): the store answers [type] for
     * this user. Unpaid (NONE) unless a test asks otherwise.
     */
    fun billing(type: BillingType) {
        val hook = object : BillingHook {
            override fun syncPurchases() {}
            override fun getPurchaseInfo(listener: (BillingData) -> Unit) =
                listener(BillingData(type, BillingDuration.MONTHLY, false, false, "test-$type"))
            override fun scheduleSubscriptionCheck() {}
            override fun buy(act: Activity, sku: String?, extra: String?, priceCents: Int, listener: (PurchaseResult) -> Unit) {}
            override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) = listener(emptyList())
            override fun init(accountId: String) {}
            override fun sku(type: SubscriptionType): String? = null
        }
        BillingUseCaseImpl::class.java.getDeclaredField("billingRevenueCat")
            .apply { isAccessible = true }.set(root.billingUseCase, hook)
    }

    /** The messages the stand-in pushed to [device]. */
    fun pushesTo(device: String) = TestBackend.server.outbox().filter { it.contains("\"device\":\"$device\"") }

    /**
     * Runs the main looper, its clock 50 ms on per round, until [done] holds (background work
     * runs meanwhile); at most 10 s.
     */
    fun waitFor(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
