/*
 * Shows the user's referral credits and lets them share an invite or redeem credits. onCreate
 * builds the layout and toolbar, puts the per-referral credit value from remoteUseCase into the
 * title, then fills the current and total credit labels through callback queries on
 * rewardsUseCase. The credits field set by updateTotalCredits is the value that redeem checks and
 * hands over.
 */
package com.belronia.android.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import com.belronia.android.R
import com.belronia.android.databinding.ActivityInviteBinding
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.UI

class InviteActivity : BaseActivity() {
    companion object {
        fun newIntent(context: Context): Intent {
            return Intent(context, InviteActivity::class.java)
        }
    }

    private lateinit var binding: ActivityInviteBinding
    /**
     * Redeemable credits, computed as referral count times the per-referral value; it stays 0
     * until updateTotalCredits runs.
     */
    private var credits = 0L
    /**
     * Each is resolved on first access: the bound ones from this activity's own root, the others
     * from the application-wide root.
     */
    private val invitationUseCase by lazy { boundComponentRoot.invitationUseCase }
    private val preferenceUseCase by lazy { boundComponentRoot.preferenceUseCase }
    private val rewardsUseCase by lazy { componentRoot.rewardUseCase }
    private val remoteUseCase by lazy { componentRoot.remoteUseCase }
    private val boundAlertUseCase by lazy { boundComponentRoot.boundAlertUseCase }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInviteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        buildCommonToolbar()

        // The placeholder in the string resource takes the per-referral credit value.
        binding.inviteTitle.text = String.format(
                getText(R.string.invite_credits).toString(),
                remoteUseCase.getLong("credits_earned_per_referral")
        )
        updateCurrentCredits()
        updateTotalCredits()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                // Returning true marks the Up press as handled; every other item goes to the base
                // class.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateCurrentCredits() {
        // The label is written inside the callback, so it appears only once the earned-credit
        // query answers.
        rewardsUseCase.queryEarnedCredits {
            binding.currentCredits.text = String.format(
                    getText(R.string.invite_current_credits).toString(), it
            )
        }
    }

    private fun updateTotalCredits() {
        // Seeds credits synchronously from the stored referral count, so redeem has a value before
        // the query answers; for example, 3 referrals at 50 each gives 150.
        credits = preferenceUseCase.getLongSharedPreference("total_referrals") *
                remoteUseCase.getLong("credits_earned_per_referral")
        rewardsUseCase.queryReferralsEarned {
            // The queried count replaces the stored seed, and the label shows that product.
            credits = it * remoteUseCase.getLong("credits_earned_per_referral")
            binding.totalCredits.text = String.format(
                    getText(R.string.invite_total_credits).toString(), credits
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Calling the base first makes sure the permission, dialer and sign-in handlers also see
        // every result.
        super.onActivityResult(requestCode, resultCode, data)

        // Result of the invite flow
        if (requestCode == 1212) {
            if (resultCode == RESULT_OK) {
                //back to caller activity
                events.logEvent("invite_sent")
                finish()
            } else {
                //back to invite activity
                events.logEvent("invite_cancelled")
            }
        }
    }

    fun redeem(v: View) {
        // Zero or negative credits show an error dialog instead of redeeming anything.
        if (credits <= 0) {
            boundAlertUseCase.showDialog(
                    R.string.redeem_error_title,
                    R.string.redeem_error_desc
            ).show()
        } else {
            // Credits are handed over and the referral count reset before the stored count is
            // deleted and both labels refreshed, so the refresh runs after the reset.
            rewardsUseCase.updateReferralCredits(credits)
            rewardsUseCase.updateReferrals(0)
            UI.showToast(this, "Redeemed credits successfully!", Toast.LENGTH_SHORT)
            preferenceUseCase.deleteSharedPreference("total_referrals")
            updateTotalCredits()
            updateCurrentCredits()
        }
    }

    fun share(v: View) {
        invitationUseCase.sendInvite()
    }

}
