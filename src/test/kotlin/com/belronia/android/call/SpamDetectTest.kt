package com.belronia.android.call

import android.Manifest
import android.net.Uri
import android.telecom.Call
import android.telecom.ParcelableCall
import com.belronia.android.R
import com.belronia.android.TestBackend
import com.belronia.android.call.CallsTestSupport.app
import com.belronia.android.call.CallsTestSupport.root
import com.belronia.android.call.detect.CACallScreeningService
import com.belronia.android.feature.billing.data.BillingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A ringing spam number (backend lookup) is hung up, for premium users only. */
@RunWith(RobolectricTestRunner::class)
class SpamDetectTest {

    private fun ring(number: String) {
        val details = Call.Details.createFromParcelableCall(
            ParcelableCall.ParcelableCallBuilder().setId("call-$number")
                .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList())
                .setHandle(Uri.fromParts("tel", number, null)).createParcelableCall()
        )
        Robolectric.buildService(CACallScreeningService::class.java).create().get().onScreenCall(details)
    }

    private fun spamRows() = root.CADbAccess.queryRecentUnwantedCalls().filter { it.isSpam }

    @Test
    fun spamNumberIsHungUpWithPremiumOnly() {
        CallsTestSupport.signIn("spam")
        TestBackend.server.seed("""{"spam":["+15559990001","+15559990002"]}""")
        CallsTestSupport.grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.ANSWER_PHONE_CALLS)

        CallsTestSupport.billing(BillingType.PREMIUM)
        ring("+15559990001")
        assertTrue(CallsTestSupport.waitFor { spamRows().isNotEmpty() })
        assertEquals("+15559990001", spamRows().single().number)
        assertTrue(CallsTestSupport.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.spam_call_blocked, "+15559990001") })

        // Unpaid: the lookup is not made, the call rings on.
        CallsTestSupport.billing(BillingType.NONE)
        ring("+15559990002")
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(1, spamRows().size)
    }
}
