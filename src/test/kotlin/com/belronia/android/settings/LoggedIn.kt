package com.belronia.android.settings

import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * A logged-in account as the login wizard leaves it: the user signed in through the sign-in
 * stand-in, then the app's own EndpointLoginUseCase creates the account and logs in against the
 * backend stand-in (it writes "account_id", "account_token", ... and registers this device).
 */
class LoggedIn(val uid: String = "+1555" + (1000000..9999999).random()) {
    val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    val root: ComponentRoot get() = app.componentRoot
    val server: BackendServer = pointAppAfterStart()
    val accountId: String get() = pref("account_id")!!

    init {
        // An installed app is signed (the login sends the signature); Robolectric's package is not.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        // A normal permission from the manifest, granted at install (RevenueCat checks it).
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        TestBackend.startMlKit()
        FirebaseAuth.getInstance().signInStubUser(uid, "phone", uid)
        root.preferenceUseCase.setSharedPreference("registration_id", "fcm-$uid")
        val result = java.util.concurrent.atomic.AtomicReference<String?>()
        val use = root.endpointLoginUseCase
        use.registerListener(object : EndpointLoginUseCase.Listener {
            override fun onEndpointNotifyLoginSuccess() { result.set("login") }
            override fun onEndpointNotifyCreateAccountSuccess() { result.set("create") }
            override fun onEndpointFail(message: String?) { result.set("fail $message") }
        })
        use.createAccount()
        check(waitFor { result.get() } == "create") { result.get()!! }
        result.set(null)
        use.login()
        check(waitFor { result.get() } == "login") { result.get()!! }
    }

    /**
     * The app lays its own remote-config defaults (R.xml.config, without https_api) once Firebase
     * Installations fails at start (no network here), and its fetch then fails: point the app at
     * the stand-in after that, or its defaults replace the stand-in's address.
     */
    private fun pointAppAfterStart(): BackendServer {
        val config = FirebaseRemoteConfig.getInstance()
        runCatching { waitFor { config.info.takeIf { it.lastFetchStatus != FirebaseRemoteConfig.LAST_FETCH_STATUS_NO_FETCH_YET } } }
        TestBackend.pointApp(app)
        return TestBackend.server
    }

    fun pref(key: String): String? = root.preferenceUseCase.getSharedPreference(key)

    /** The backend stand-in's answer to a call made with this account's session. */
    fun api(method: String, path: String): String {
        val c = java.net.URL(server.baseUrl() + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer " + pref("account_token"))
        return c.inputStream.bufferedReader().readText()
    }

    /** Adds state to this account on the backend stand-in (keys as in BackendServer.seed). */
    fun seed(accountJson: String) = server.seed("""{"accounts":[{"uid":"$uid",$accountJson}]}""")
}

/** Idles the main looper until [done] answers non-null (work on other threads posts back), 10 s at most. */
fun <T> waitFor(done: () -> T?): T {
    val until = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < until) {
        ShadowLooper.idleMainLooper()
        done()?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}
