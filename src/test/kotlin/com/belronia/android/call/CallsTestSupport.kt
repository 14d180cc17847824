package com.belronia.android.call

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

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
        // Install-time permissions, granted on a device by installing the app.
        grant(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        TestBackend.pointApp(app)
        TestBackend.server.seed(
            """{"accounts":[{"uid":"$id","account_id":"$id","token":"tok-$id",
               "devices":[{"id":"dev-$id","registration":"reg-$id","last_activity":${System.currentTimeMillis()}}]$extra}]}"""
        )
        root.preferenceUseCase.setSharedPreference("account_id", id)
        root.preferenceUseCase.setSharedPreference("account_token", "tok-$id")
        return "dev-$id"
    }

    /** The messages the stand-in pushed to [device]. */
    fun pushesTo(device: String) = TestBackend.server.outbox().filter { it.contains("\"device\":\"$device\"") }

    /** Idles the main looper until [done] holds (background Rx work runs meanwhile); at most 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
