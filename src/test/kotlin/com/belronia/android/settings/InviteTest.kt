package com.belronia.android.settings

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belronia.android.R
import com.belronia.android.ui.InviteActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InviteTest {

    /** 3 referrals at 10 credits are redeemed into the stored credits; the link is shared. */
    @Test
    fun redeemSavesCreditsThenShareSendsTheInviteLink() {
        val user = LoggedIn()
        val doc = FirebaseFirestore.getInstance().collection("account").document(user.accountId)
        doc.set(mapOf("earnedCredits" to 5L, "totalReferrals" to 3L))
        waitFor { true }
        val activity = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        val total = activity.findViewById<TextView>(R.id.totalCredits)
        waitFor { total.text.toString().takeIf { it == "Credits to redeem: 30" } }

        val share = activity.findViewById<TextView>(R.id.shareButton)
        val redeem = (share.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(share) + 1) }
        redeem.performClick()
        val stored = waitFor { doc.get().takeIf { it.isComplete }?.result?.data?.takeIf { it["earnedCredits"] == 35L } }
        assertEquals(0L, stored["totalReferrals"])
        assertEquals("Credits earned: 35", activity.findViewById<TextView>(R.id.currentCredits).text.toString())

        // Nothing is left: a second redeem is refused with the error dialog and writes nothing.
        redeem.performClick()
        val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
        assertEquals(activity.getString(R.string.redeem_error_desc),
            dialog.findViewById<TextView>(R.id.textMessage)!!.text.toString())
        assertEquals(35L, doc.get().let { waitFor { it.takeIf { t -> t.isComplete } } }.result!!.data!!["earnedCredits"])

        share.performClick()
        val chooser = waitFor { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(1212, chooser.requestCode)
        val text = (chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://links.invite-app.example") && text.contains(user.accountId))
    }

    /** Redeemed credits are written to the store by themselves, not only kept in memory. */
    @Test
    fun redeemedCreditsAreSavedOnTheirOwn() {
        val user = LoggedIn()
        val doc = FirebaseFirestore.getInstance().collection("account").document(user.accountId)
        doc.set(mapOf("earnedCredits" to 5L, "totalReferrals" to 2L))
        user.root.rewardUseCase.updateReferralCredits(20)
        waitFor { doc.get().takeIf { it.isComplete }?.result?.data?.takeIf { it["earnedCredits"] == 25L } }
    }
}
