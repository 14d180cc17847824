package com.belronia.android.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import com.belronia.android.R
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.detect.CACallScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowToast

/** The telecom framework hands an incoming call to CACallScreeningService.onScreenCall. */
@RunWith(RobolectricTestRunner::class)
class CallScreeningServiceTest {

    private fun details(number: String): Call.Details = Call.Details.createFromParcelableCall(
        ParcelableCall.ParcelableCallBuilder().setId("call-$number")
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
            .setHandle(Uri.fromParts("tel", number, null)).createParcelableCall()
    )

    /** Screens one call as the framework does and returns the service's answer. */
    private fun screen(number: String): CallScreeningService.CallResponse {
        val service = Robolectric.buildService(CACallScreeningService::class.java).create().get()
        service.onScreenCall(details(number))
        return Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput.get().callResponse
    }

    private fun notification(id: Int) =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(id)

    @Test
    fun blockedNumberIsRejectedLoggedAndToldToTheBackend() {
        val otherDevice = CallsTestSupport.signIn("screen-blocked")
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS)
        root.CADbAccess.addBlockedNumber("+15551230000")

        val response = screen("+15551230000")

        assertTrue(response.disallowCall && response.rejectCall && response.skipCallLog)
        assertTrue(CallsTestSupport.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.call_blocked) })
        assertEquals("+15551230000", root.CADbAccess.queryRecentUnwantedCalls().single().number)
        assertTrue(CallsTestSupport.waitFor {
            CallsTestSupport.pushesTo(otherDevice).any { it.contains("block") && it.contains("15551230000") }
        })
    }

    @Test
    fun screeningRules() {
        CallsTestSupport.signIn("screen-rules")
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS)
        root.CADbAccess.addBlockedNumber("+15551230000")
        // A blocked repeat caller is rejected on each call, not only the first.
        assertTrue(screen("+15551230000").rejectCall)
        assertTrue(screen("+15551230000").rejectCall)

        // The server's test number is declined once, then let through.
        assertTrue(screen("+15555550100").rejectCall)
        assertTrue(root.preferenceUseCase.getBooleanSharedPreference("test_call_auto_decline", false))
        assertFalse(screen("+15555550100").disallowCall)

        // Without READ_CALL_LOG the block list is not consulted: the call goes through and the
        // user is asked for the permission.
        shadowOf(app as android.app.Application).denyPermissions(Manifest.permission.READ_CALL_LOG)
        assertNull(notification(28))
        assertFalse(screen("+15551230000").disallowCall)
        assertNotNull(notification(28))
    }
}
