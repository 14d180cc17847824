package com.belronia.android.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.telephony.TelephonyManager
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.belronia.android.BatteryLifeBroadcastReceiver
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.call.detect.CAPhoneStateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Boot receiver, battery receiver, file provider: entry points the system calls. */
@RunWith(RobolectricTestRunner::class)
class SystemEntryTest {
    private val app = ApplicationProvider.getApplicationContext<BelroNiaApplication>()

    @Test
    fun bootCompleted_installsTheCallListener() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // A booted phone starts a fresh process: no listener installed yet (tests share one JVM).
        CAPhoneStateListener::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        assertTrue(shadowOf(tm).listener is CAPhoneStateListener)
    }

    @Test
    fun batteryChanged_isRecordedForASignedInUser() {
        app.componentRoot.preferenceUseCase.setSharedPreference("account_token", "tok-b")
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 200))
        ShadowLooper.idleMainLooper()
        assertEquals(28, BatteryLifeBroadcastReceiver.batteryLevel)
    }

    @Test
    fun fileProvider_servesAFileInItsPaths() {
        val file = File(app.filesDir, "share/note.txt").apply { parentFile!!.mkdirs(); writeText("hi") }
        val uri = FileProvider.getUriForFile(app, "com.belronia.android.fileprovider", file)
        assertEquals("content://com.belronia.android.fileprovider/files/share/note.txt", uri.toString())
        assertEquals("hi", app.contentResolver.openInputStream(uri)!!.bufferedReader().readText())
    }
}
