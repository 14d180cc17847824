package com.belronia.android.onboarding

import android.content.pm.Signature
import com.belronia.android.TestBackend
import com.belronia.android.app.BelroNiaApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Points the running app at the backend stand-in (after the app's own remote-config defaults land,
 * once the instance id task ends) and gives it what a device has and the host lacks: a signed
 * package and an FCM registration id (as the server tests do).
 */
fun onDevice(app: BelroNiaApplication) {
    TestBackend.pointApp(app)
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
        arrayOf(Signature("308201a2"))
    app.componentRoot.preferenceUseCase.setSharedPreference("registration_id", "fcm-onboard")
}

/** Runs the main looper until [done] holds (work on other threads posts back to it). */
fun await(what: String, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
