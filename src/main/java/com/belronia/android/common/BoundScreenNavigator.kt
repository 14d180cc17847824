/*
 * Launches the app's other screens, external web pages, contact pages, snackbars and dialogs, and
 * finishes the activity, all on behalf of one AppCompatActivity passed in at construction. Most
 * methods either call a target screen's newInstance with that activity or build an Intent and
 * start it directly. A few first ask a use case: subscription state decides how invites go out,
 * remote config supplies external URLs, and a feature-access query decides what follows finishing.
 * Launch failures are mostly caught and logged with Timber rather than passed to the caller.
 */
package com.belronia.android.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceActivity
import android.provider.ContactsContract
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.R
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.common.support.OnboardingOverlayRequest
import com.belronia.android.data.ContactDetails
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.InvitationUseCase
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.ui.InviteActivity
import com.belronia.android.ui.PhoneActivity
import com.belronia.android.ui.WebActivity
import com.belronia.android.ui.block.BlockedNumbersActivity
import com.belronia.android.ui.call.connected.ConnectedActivity
import com.belronia.android.ui.editor.EditorActivity
import com.belronia.android.ui.editor.EditorScreenerActivity
import com.belronia.android.ui.holdmusic.HoldOnMusicActivity
import com.belronia.android.ui.logs.LogCaptureActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.belronia.android.ui.onboarding.TestFailedActivity
import com.belronia.android.ui.onboarding.data.OnboardingScreen
import com.belronia.android.ui.onboarding.how.classic.HowItWorksActivity
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallActivity
import com.belronia.android.ui.onboarding.login.LoginWizardActivity
import com.belronia.android.ui.onboarding.personalize.PersonalizationActivity
import com.belronia.android.ui.onboarding.setup.SetupActivity
import com.belronia.android.ui.onboarding.uninstall.DemoUninstall
import com.belronia.android.ui.onboarding.welcome.WelcomeSlidesActivity
import com.belronia.android.ui.paywall.PaywallActivity
import com.belronia.android.ui.playback.RecordWizardActivity
import com.belronia.android.ui.preference.SettingsPreferenceFragment
import com.belronia.android.ui.preference.SettingsPreferencesActivity
import com.belronia.android.ui.reward.RewardAdActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import timber.log.Timber
import java.net.URLEncoder

/**
 * Every screen start, result and finish goes through the single activity held here, so results of
 * request-code launches come back to that activity.
 */
class BoundScreenNavigator(
    private val activity: AppCompatActivity,
    private val featureUseCase: FeatureUseCase,
    private val events: EventsUseCase,
    private val snackUseCase: SnackUseCase,
    private val boundAlertUseCase: BoundAlertUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val invitationUseCase: InvitationUseCase,
) : ScreenNavigator(activity) {

    /**
     * Built only on first use, from showOverlaySettingsActivity, with its lazy holder tied to the
     * activity's lifecycle.
     */
    private val onboardingOverlayRequest: OnboardingOverlayRequest by LifecycleLazy(activity.lifecycle) {
        OnboardingOverlayRequest(activity, events)
    }

    /**
     * Keys that showExternalUrl turns into remote-config URLs; only OnboardingTroubleshoot carries
     * data, an optional phone number.
     */
    sealed class ExternalUrl {
        object FAQ : ExternalUrl()
        object Terms : ExternalUrl()
        object Privacy : ExternalUrl()
        object CarrierNotSupported : ExternalUrl()
        data class OnboardingTroubleshoot(val number: String? = null) : ExternalUrl()
    }

    /**
     * If no installed app can view the URL, the ActivityNotFoundException is logged and swallowed,
     * so the caller gets no signal; other exceptions still propagate.
     */
    private fun showUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            }
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * The screen goes back as its enum ordinal under "extra_screen", so the third OnboardingScreen
     * constant arrives as 2 and reordering the enum changes what receivers read.
     */
    fun finish(resultCode: Int, screen: OnboardingScreen) {
        val data = Intent().apply {
            putExtra("extra_screen", screen.ordinal)
        }
        activity.setResult(resultCode, data)
        activity.finish()
    }

    fun showBlockedNumbersActivity() {
        activity.startActivity(Intent(activity, BlockedNumbersActivity::class.java))
    }

    /**
     * The listener may receive a null code.
     */
    fun showCodeAlertDialog(listener: (code:String?) -> Unit) {
        boundAlertUseCase.showCodeAlert(listener)
    }

    fun showConnectedCallScreen(callId: String, from: String) {
        ConnectedActivity.newInstance(activity, callId, from)
    }

    /**
     * Open address book to this contact.
     */
    fun showContact(view: View, details: ContactDetails?, address: String?) {
        // One try covers both branches, so any failure opening or adding the contact is only
        // logged.
        try {
            // A null or empty address logs and opens nothing.
            if (address.isNullOrEmpty()) {
                Timber.e("No address?")
            } else {
                // A known contact id opens that contact with a transition from the tapped view;
                // with no id the address is offered for adding as a new contact.
                if (details?.id?.isNotEmpty() == true) {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, details.id)
                    }.also { intent ->
                        AnimationUtils.openActivityFromView(activity, view, intent)
                    }
                } else {
                    Utils.addToContacts(activity, address)
                }
            }
        }
        catch (e: Exception) {
            Timber.e(e, "Error opening contact")
        }
    }

    fun showContactPage(url: String, showErrorOnFailure: Boolean) {
        // The private overload returns false on any launch failure; the toast appears only when
        // that happens and the caller asked for it.
        if (!showContactPage(url) && showErrorOnFailure)
            UI.showShortToast(activity, R.string.contact_open_error)
    }

    fun showDemoUninstallActivity(requestCode: Int) {
        DemoUninstall.newInstance(activity, requestCode)
    }

    fun showEditorActivity() {
        EditorActivity.newInstance(activity)
    }

    fun showEditorScreenerActivity() {
        EditorScreenerActivity.newInstance(activity)
    }

    fun showEnhancedDemoCall() {
        DemoCallActivity.newInstance(activity)
    }

    /**
     * Example: Terms gives the "https_www" value plus "/terms"; OnboardingTroubleshoot("+1 555")
     * gives the troubleshoot URL plus "?number=%2B1+555", while a null or empty number falls back
     * to the FAQ URL.
     */
    fun showExternalUrl(ref: ExternalUrl) {
        val url = when (ref) {
            is ExternalUrl.FAQ -> remoteUseCase.getString("url_faq")
            is ExternalUrl.Terms -> remoteUseCase.getString("https_www") + "/terms"
            is ExternalUrl.Privacy -> remoteUseCase.getString("https_www") + "/privacy"
            is ExternalUrl.CarrierNotSupported -> remoteUseCase.getString("url_carrier_not_supported")
            is ExternalUrl.OnboardingTroubleshoot ->
                ref.number?.takeIf {it.isNotEmpty()}?.run {
                    "${this@BoundScreenNavigator.remoteUseCase.getString("url_onboarding_troubleshoot")}?number=${URLEncoder.encode(this, "utf-8")}"
                } ?: this.remoteUseCase.getString("url_faq")
        }
        showUrl(url)
    }

    fun showHoldOnMusicActivity() {
        Intent(activity, HoldOnMusicActivity::class.java).also {
            activity.startActivity(it)
        }
    }

    fun showHowItWorksActivity(requestCode: Int) {
        HowItWorksActivity.newInstance(activity, requestCode)
    }

    fun showInvite() {
        // The answer arrives in a callback: any billing type other than NONE sends the invite
        // directly, and NONE opens InviteActivity instead.
        featureUseCase.querySubscriptionDetails { sub ->
            when (sub.state.type != BillingType.NONE) {
                true -> invitationUseCase.sendInvite()
                else -> activity.startActivity(InviteActivity.newIntent(activity))
            }
        }
    }

    fun showLogCaptureActivity() {
        LogCaptureActivity.newInstance(activity)
    }

    fun showLoginActivity(requestCode: Int) {
        LoginWizardActivity.newInstance(activity, requestCode)
    }

    fun showMainActivity() {
        BelroNiaMainActivity.newInstance(activity, true)
    }

    fun showOverlaySettingsActivity(requestCode: Int) {
        onboardingOverlayRequest.showPermitOverlaySettingsActivity(requestCode)
    }

    fun showPaywallActivity(eventName: String, source: Int, fromCall: Boolean) {
        PaywallActivity.newInstance(activity, eventName, source, fromCall)
    }

    fun showPersonalizationActivity(requestCode: Int) {
        PersonalizationActivity.newInstance(activity, requestCode)
    }

    /**
     * A number is attached only when Utils.isEmpty says it is not empty; any launch failure is
     * logged.
     */
    fun showPhoneActivity(number: String?) {
        try {
            val intent = Intent(activity, PhoneActivity::class.java)
            if (!Utils.isEmpty(number)) {
                intent.putExtra("number", number)
            }
            activity.startActivity(intent)
        }
        catch (e: Exception) {
            Timber.e(e, "Error changing number")
        }
    }

    fun showRecordingActivity(recordToCloud: Boolean, requestCode: Int) {
        RecordWizardActivity.newInstance(activity, recordToCloud, requestCode)
    }

    fun showRewardsAdActivity(videoUrl: Uri, recordToCloud: Boolean, requestCode: Int?) {
        RewardAdActivity.newInstance(activity, videoUrl, recordToCloud, requestCode)
    }

    fun showRewardsAdOrFinish() {
        // Inside the callback the current activity always finishes first; the main screen is then
        // started only when the query reports false.
        featureUseCase.queryCanUse { canOrCantUse ->
            activity.finish()
            if (!canOrCantUse)
                showMainActivity()
        }
    }

    fun showSettingsActivity() {
        // These two extras open SettingsPreferenceFragment directly, without the preference header
        // list.
        val intent = Intent(activity, SettingsPreferencesActivity::class.java).apply {
            putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsPreferenceFragment::class.java.name)
            putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
        }
        activity.startActivity(intent)
    }

    fun showSetupActivity(requestCode: Int) {
        SetupActivity.newInstance(activity, requestCode)
    }

    fun showSnackBarMessage(@StringRes messageRes: Int, @StringRes actionRes: Int, onDone: () -> Unit) {
        UI.showSnackLong(activity, messageRes, actionRes) { onDone() }
    }

    fun showSnackLong(@StringRes messageRes: Int) {
        UI.showSnackLong(activity, messageRes)
    }

    fun showSnackShort(msg: String) {
        UI.showSnackShort(activity, msg)
    }

    fun showTroubleshoot() {
        val intent = Intent(activity, TestFailedActivity::class.java).apply {
            // FLAG_ACTIVITY_NEW_TASK starts the troubleshooting screen in a new task rather than
            // on top of the current one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    fun showWelcomeSlidesActivity(requestCode: Int) {
        WelcomeSlidesActivity.newInstance(activity, requestCode)
    }

    /**
     * Same as the four-argument form with source 0 and fromCall false.
     */
    fun showPaywallActivity(eventName: String) {
        showPaywallActivity(eventName, 0, false)
    }

    /**
     * Open the contact with this id in the address book.
     */
    private fun showContactPage(address: String): Boolean {
        // The argument is appended to the contacts content URI as a contact id; any exception is
        // logged and turned into false.
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, address)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
            true
        }
        catch (e: Exception) {
            Timber.e(e)
            false
        }
    }

    /**
     * With null the previously set or default result is kept and the activity just finishes.
     */
    fun finish(resultCode: Int?) {
        if (resultCode != null)
            activity.setResult(resultCode)
        activity.finish()
    }

    fun finish() {
        finish(null)
    }

    /**
     * Returns whatever value snackUseCase.showSnack gives for this message.
     */
    fun showSnackBarMessage(msg: String): Int {
        return snackUseCase.showSnack(msg)
    }

    // ========================== STATIC ============================================ STATIC ===========

    companion object {

        /**
         * Static so code without a navigator instance can open the in-app web view; the URL goes
         * in the "url" extra.
         */
        fun showWebActivity(act: Activity, url: String) {
            val intent = Intent(act, WebActivity::class.java)
            intent.putExtra("url", url)
            Timber.d("showWebActivity($url)")
            act.startActivity(intent)
        }
    }
}
