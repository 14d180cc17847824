package com.belronia.android.server

import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.di.ComponentRoot
import com.google.firebase.auth.FirebaseAuth
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The running Application pointed at the backend stand-in, with a user signed in through the
 * sign-in stand-in (id token "stub-id-token:<uid>") and an FCM registration id in prefs, as the
 * app has them after the login wizard's Firebase steps.
 */
class ServerTestApp(val uid: String) {
    val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()
    val root: ComponentRoot get() = app.componentRoot
    val backend: BackendServer = TestBackend.server

    init {
        TestBackend.pointApp(app)
        // An installed app is signed; Robolectric's package has no signatures (the login sends one).
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("308201a2"))
        FirebaseAuth.getInstance().signInStubUser(uid, "phone", uid)
        root.preferenceUseCase.setSharedPreference("registration_id", "fcm-$uid")
    }

    fun pref(key: String): String? = root.preferenceUseCase.getSharedPreference(key)

    /** Idles the main looper until [done] or 10 s. */
    fun <T> await(done: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper()
            done()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out")
    }

    /** Runs a listener-style call (a Job that answers once) and waits for its answer. */
    fun <T> answer(start: ((T) -> Unit) -> Unit): T {
        val got = AtomicReference<T>()
        start { got.set(it) }
        return await { got.get() }
    }

    /** Subscribes off the main thread, as the app does, and waits for the value. */
    fun <T : Any> Single<T>.value(): T {
        val got = AtomicReference<Any>()
        subscribeOn(Schedulers.io()).subscribe({ got.set(it) }, { got.set(it) })
        val v = await { got.get() }
        if (v is Throwable) throw AssertionError(v)
        @Suppress("UNCHECKED_CAST") return v as T
    }

    /** Creates the account and logs in through the app's own login use case (as the wizard does). */
    fun createAndLogin(afterCreate: () -> Unit = {}) {
        val result = arrayOfNulls<String>(1)
        val use = root.endpointLoginUseCase
        use.registerListener(object : com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase.Listener {
            override fun onEndpointNotifyLoginSuccess() { result[0] = "login" }
            override fun onEndpointNotifyCreateAccountSuccess() { result[0] = "create" }
            override fun onEndpointFail(message: String?) { result[0] = "fail $message" }
        })
        use.createAccount()
        check(await { result[0] } == "create") { result[0]!! }
        afterCreate()
        result[0] = null
        use.login()
        check(await { result[0] } == "login") { result[0]!! }
    }
}
