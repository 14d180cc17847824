package com.belronia.android.settings

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import com.belronia.android.ui.devices.MyDevicesActivity
import com.belronia.android.utils.Utils
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.internal.zzj
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyDevicesTest {

    /** The account's other device is listed (this one is left out) and logged out with X. */
    @Test
    fun listsOtherDevicesAndLogsOneOut() {
        val user = LoggedIn()
        user.seed(""""devices":[{"id":"desk-1","brand":"Chrome","model":"Linux","type":"web","ip":"10.0.0.9","last_activity":1}]""")
        val activity = Robolectric.buildActivity(MyDevicesActivity::class.java).setup().get()
        val list = activity.findViewById<ViewGroup>(R.id.devicesList)
        waitFor { list.takeIf { it.childCount > 0 } }
        assertEquals(1, list.childCount)
        assertEquals("Chrome", list.getChildAt(0).findViewById<TextView>(R.id.deviceName).text.toString())

        list.getChildAt(0).findViewById<android.view.View>(R.id.imageClose).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { list.takeIf { it.childCount == 0 } }
        val devices = org.json.JSONObject(user.api("GET", "/api/account/devices")).getJSONArray("devices")
        assertEquals(1, devices.length())
        assertEquals(Utils.getDeviceId(activity), devices.getJSONObject(0).getString("id"))
    }

    /**
     * Without a camera the scan is refused; with one, CameraX starts as far as this host goes
     * (no lens to bind) and a QR code handed to the screen's analyzer logs the desktop in.
     */
    @Test
    @Config(shadows = [RecordingImageAnalysis::class])
    fun qrCodeScanLogsTheDesktopIn() {
        val user = LoggedIn()
        user.server.seed("""{"qr_codes":["qr-777"]}""")
        val activity = Robolectric.buildActivity(MyDevicesActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.scanQrcode).performClick()
        assertEquals("You do not have a camera", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        RecordingImageAnalysis.last = null
        activity.findViewById<View>(R.id.scanQrcode).performClick()
        val analyzer = waitFor { RecordingImageAnalysis.last }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewFinder).visibility)

        val detected = analyzer.javaClass.getDeclaredField("onQrCodesDetected").apply { isAccessible = true }.get(analyzer)
        @Suppress("UNCHECKED_CAST")
        (detected as (List<Barcode>) -> Unit).invoke(listOf(qrCode("qr-777")))
        waitFor { activity.takeIf { it.isFinishing } }
        assertEquals("Desktop login successful", ShadowToast.getTextOfLatestToast())
        assertTrue(user.api("GET", "/api/account/devices").contains("web-qr-777"))
    }

    /** A QR code as ML Kit reports it, with only its raw value. */
    private fun qrCode(value: String): Barcode = Barcode(Proxy.newProxyInstance(zzj::class.java.classLoader, arrayOf(zzj::class.java)) { _, m, _ ->
        when (m.name) {
            "zzc", "zze" -> value
            "zzf" -> Barcode.FORMAT_QR_CODE
            "zzg" -> Barcode.TYPE_TEXT
            else -> null
        }
    } as zzj)
}
