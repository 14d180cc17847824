package com.belronia.android.editors

import android.Manifest
import backend.BackendServer
import org.robolectric.Shadows.shadowOf
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * A signed-in account for the editor, playback, greeting and hold-music screens: the backend
 * stand-in holds the account and its session, and the app's preferences hold what its login
 * writes for it (prefs "account_token" and "account_id").
 */
class SignedIn(val name: String, extra: String = "") {
    private val app = RuntimeEnvironment.getApplication() as BelroNiaApplication
    val number = "+1555300" + (1000 + Math.floorMod(name.hashCode(), 9000))
    // The app lays its remote-config defaults (https_api empty) once its instance id task ends
    // (BelroNiaApplication: remoteUseCase.subscribe()); the stand-in's address goes on top after that,
    // again until it holds.
    val server: BackendServer = TestBackend.server.also {
        var held = 0
        waitFor("the stand-in's address") {
            if (app.componentRoot.remoteUseCase.getString("https_api") == it.baseUrl()) held++
            else { held = 0; TestBackend.pointApp(app) }
            Thread.sleep(50)
            held >= 3
        }
    }
    val prefs get() = app.componentRoot.preferenceUseCase
    val token: String
    val accountId: String

    init {
        // Normal permissions are granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        token = "tok-$name"
        accountId = "acc-$name"
        server.seed("""{"accounts":[{"uid":"$number","account_id":"$accountId","number":"$number","name":"Ann",
            "token":"$token"$extra}]}""")
        // What the login stores (EndpointLoginUseCaseImpl.storeDetails) for this session.
        prefs.setSharedPreference("account_token", token)
        prefs.setSharedPreference("account_id", accountId)
    }

    /** The stand-in's answer to an API call made with this account's session. */
    fun api(method: String, path: String, body: String? = null): JSONObject = TestBackend.api(token, method, path, body)
}

/** Runs the main looper until the condition holds (work on other threads posts back to it). */
fun waitFor(what: String, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
