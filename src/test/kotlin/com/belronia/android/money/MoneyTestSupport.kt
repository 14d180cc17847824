package com.belronia.android.money

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Shared set-up for the money tests: the running app with an account that has [credits] in the store. */
object MoneyTestSupport {
    val app: BelroNiaApplication get() = ApplicationProvider.getApplicationContext()
    val root: ComponentRoot get() = app.componentRoot

    /** An account created [daysAgo] days ago (the grace period counts from then) with [credits] earned. */
    fun account(id: String, daysAgo: Long, credits: Long? = null) {
        // Install-time permissions, granted on a device by installing the app.
        shadowOf(app as Application).grantPermissions(
            android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.POST_NOTIFICATIONS
        )
        TestBackend.pointApp(app)
        TestBackend.server.seed("""{"accounts":[{"uid":"$id","account_id":"$id","token":"tok-$id"}]}""")
        root.preferenceUseCase.setSharedPreference("account_id", id)
        root.preferenceUseCase.setSharedPreference("account_token", "tok-$id")
        root.preferenceUseCase.setSharedPreference(
            "account_created", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)
        )
        if (credits != null) {
            val task = FirebaseFirestore.getInstance().collection("account").document(id)
                .set(hashMapOf<String, Any>("earnedCredits" to credits))
            waitFor { task.isComplete }
        }
    }

    /** Lays [values] over the app's remote-config defaults (the backend stays the stand-in). */
    fun remote(vararg values: Pair<String, Any>) {
        val defaults: MutableMap<String, Any> = HashMap(DefaultsXmlParser.getDefaultsFromXml(app, R.xml.config))
        defaults["https_api"] = TestBackend.server.baseUrl()
        defaults.putAll(values)
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults)
        waitFor { task.isComplete }
    }

    /** The credits the Firestore stand-in holds for [id]. */
    fun storedCredits(id: String): Long? {
        val task = FirebaseFirestore.getInstance().collection("account").document(id).get()
        waitFor { task.isComplete }
        return task.result?.data?.get("earnedCredits") as Long?
    }

    /** Idles the main looper until [done] holds (background work runs meanwhile); at most 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    /** Calls [query] and waits for its one answer. */
    fun <T> answer(query: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        var done = false
        query { result = it; done = true }
        waitFor { done }
        return result
    }
}
