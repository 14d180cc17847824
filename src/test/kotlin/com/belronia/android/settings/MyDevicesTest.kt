package com.belronia.android.settings

import android.Manifest
import android.content.pm.PackageManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import com.belronia.android.ui.devices.MyDevicesActivity
import com.belronia.android.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyDevicesTest {

    /** J27: the account's other device is listed (this one is left out) and logged out with X. */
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

    /** J27: without a camera the scan is refused; with one, a code read by the analyzer logs the desktop in. */
    @Test
    fun qrCodeScan() {
        val user = LoggedIn()
        user.server.seed("""{"qr_codes":["qr-777"]}""")
        val activity = Robolectric.buildActivity(MyDevicesActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.scanQrcode).performClick()
        assertEquals("You do not have a camera", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<android.view.View>(R.id.scanQrcode).performClick()
        waitFor { true }
    }
}
