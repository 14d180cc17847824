package com.belronia.android.push

import android.Manifest
import android.app.Activity
import com.android.billingclient.api.SkuDetails
import com.belronia.android.feature.billing.BillingHook
import com.belronia.android.feature.billing.BillingUseCaseImpl
import com.belronia.android.feature.billing.data.BillingData
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.feature.billing.data.PurchaseResult
import com.belronia.android.feature.billing.data.SubscriptionType
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.party.firebase.gcm.FirebaseMessagePushNotificationService
import com.belronia.android.server.endpoint.BelroNiaClient
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * A signed-in app pointed at the backend stand-in, with a second device ("web") of the same
 * account that sends push commands and receives the broadcasts they ask for.
 */
class PushRig(accountExtra: String = "") {
    val app: BelroNiaApplication = ApplicationProvider.getApplicationContext()
    val root get() = app.componentRoot
    val prefs get() = root.preferenceUseCase
    val server get() = TestBackend.server
    private val tag = UUID.randomUUID().toString().take(8)
    val webDevice = "web-$tag"
    val webRegistration = "reg-$tag"
    val token = "tok-$tag"

    init {
        TestBackend.startMlKit()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // The app's own remote-config start (once its instance-id lookup has failed here) lays the
        // app's defaults over the test's, so point again until the stand-in's address holds.
        for (i in 1..5) {
            TestBackend.pointApp(app)
            repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
            if (root.remoteUseCase.getString("https_api") == server.baseUrl()) break
        }
        // The client keeps the last non-blank https_api it saw here, should the app's defaults land later.
        BelroNiaClient.SERVER = server.baseUrl()
        server.seed("""{"accounts":[{"uid":"+1555$tag","account_id":"acc-$tag","token":"$token",
            "devices":[{"id":"$webDevice","registration":"$webRegistration"}]$accountExtra}]}""")
        prefs.setSharedPreference("account_id", "acc-$tag")
        prefs.setSharedPreference("account_token", token)
    }

    /** Delivers a push as FCM would: the served SDK's RemoteMessage handed to the messaging service. */
    fun push(message: JSONObject?, vararg extra: Pair<String, String>) {
        val service = Robolectric.buildService(FirebaseMessagePushNotificationService::class.java).create().get()
        val builder = RemoteMessage.Builder("x@gcm")
        if (message != null) builder.addData("message", message.toString())
        extra.forEach { builder.addData(it.first, it.second) }
        service.onMessageReceived(builder.build())
        ShadowLooper.idleMainLooper()
    }

    fun push(action: String, vararg fields: Pair<String, Any>) =
        push(JSONObject().put("action", action).also { m -> fields.forEach { m.put(it.first, it.second) } })

    /** The broadcasts the stand-in pushed on to the web device, waiting up to 5 s for [count]. */
    fun broadcastsToWeb(count: Int = 1): List<JSONObject> {
        var found: List<JSONObject> = emptyList()
        await {
            found = server.outbox().map(::JSONObject).filter { it.optString("to") == webRegistration }
                .map { JSONObject(it.getString("message")) }
            found.size >= count
        }
        return found
    }

    /** Idles the main looper until [done] holds (the app's background requests run meanwhile); at most 5 s. */
    fun await(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Stands in for RevenueCat, whose cloud cannot be reached here: the store answers unpaid. */
    fun unpaidBilling() {
        val hook = object : BillingHook {
            override fun syncPurchases() {}
            override fun getPurchaseInfo(listener: (BillingData) -> Unit) =
                listener(BillingData(BillingType.NONE, BillingDuration.MONTHLY, false, false, "unpaid"))
            override fun scheduleSubscriptionCheck() {}
            override fun buy(act: Activity, sku: String?, extra: String?, priceCents: Int, listener: (PurchaseResult) -> Unit) {}
            override fun queryOfferings(listener: (List<SkuDetails>) -> Unit) = listener(emptyList())
            override fun init(accountId: String) {}
            override fun sku(type: SubscriptionType): String? = null
        }
        BillingUseCaseImpl::class.java.getDeclaredField("billingRevenueCat").apply { isAccessible = true }.set(root.billingUseCase, hook)
    }
}
