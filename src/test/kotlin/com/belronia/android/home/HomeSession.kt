package com.belronia.android.home

import android.app.Application
import android.content.pm.PackageManager
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger

/**
 * A signed-in account for the home screens: the account is seeded on the backend stand-in under a
 * fresh number, signed in through the FirebaseUI stand-in's user, and the app's own login
 * (EndpointLoginUseCase) writes the prefs and tables the home screen reads (account_id,
 * account_token, login_time, user_full_name, email, verified and blocked numbers).
 */
object HomeSession {
    private val next = AtomicInteger(1000)

    val app: BelroNiaApplication get() = ApplicationProvider.getApplicationContext<Application>() as BelroNiaApplication
    val prefs get() = app.componentRoot.preferenceUseCase

    /** Seeds [accountJson] (fields of BackendServer.seed's account, without uid) and logs in. */
    fun login(accountJson: String = ""): Pair<BackendServer, String> {
        val number = "+1555200" + next.incrementAndGet()
        // The app lays its own remote-config defaults once its instance id answers: point it at
        // the stand-in after that, and check that the setting holds.
        val server = TestBackend.server
        TestBackend.pointApp(app)
        waitFor { app.componentRoot.remoteUseCase.getString("https_api") == server.baseUrl() || run { TestBackend.pointApp(app); false } }
        val extra = if (accountJson.isBlank()) "" else ", $accountJson"
        server.seed("""{"accounts":[{"uid":"$number","number":"$number","name":"Ada","email":"ada@example.com"$extra}]}""")
        FirebaseAuth.getInstance().signInStubUser(number, "phone", number)
        // Every installed app is signed on a device; Robolectric's package has no signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        if (prefs.getSharedPreference("registration_id") == null) prefs.setSharedPreference("registration_id", "fcm-home")
        var outcome: String? = null
        val login = app.componentRoot.endpointLoginUseCase
        val listener = object : EndpointLoginUseCase.Listener {
            override fun onEndpointNotifyLoginSuccess() { outcome = "ok" }
            override fun onEndpointNotifyCreateAccountSuccess() {}
            override fun onEndpointFail(message: String?) { outcome = "failed: $message" }
        }
        login.registerListener(listener)
        login.login()
        waitFor { outcome != null }
        login.unregisterListener(listener)
        assertEquals("ok", outcome)
        assertNotNull(prefs.getSharedPreference("account_id"))
        // The user granted everything the manifest asks for (onboarding asks for the dangerous ones).
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested!!)
        return server to number
    }

    /** A GET on the backend stand-in as the signed-in account (to read what the app stored there). */
    fun backendGet(server: BackendServer, path: String): String {
        val c = java.net.URL(server.baseUrl() + path).openConnection() as java.net.HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer " + prefs.getSharedPreference("account_token"))
        return c.inputStream.bufferedReader().readText()
    }

    /** Texts of the visible TextViews under [v]. */
    fun texts(v: android.view.View): List<String> = when (v) {
        is android.widget.TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The menu of the window's action bar (its items and overflow), once the bar has built it. */
    fun barMenu(act: android.app.Activity): android.view.Menu {
        fun find(v: android.view.View): androidx.appcompat.widget.ActionMenuView? = v as? androidx.appcompat.widget.ActionMenuView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        waitFor { (find(act.window.decorView)?.menu?.size() ?: 0) > 0 }
        return find(act.window.decorView)!!.menu
    }

    /** Idles the main looper until [done] holds (background work answers from the stand-in). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > until) {
                throw AssertionError("timed out; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
            }
            // The main looper's clock moves with real time, so delayed posts (debounces) run too.
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}
