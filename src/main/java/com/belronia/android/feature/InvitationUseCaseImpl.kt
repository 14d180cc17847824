/*
 * Handles app invites in two independent flows that use Firebase Dynamic Links. checkInvite reads
 * a link from an incoming intent and, when no account id is stored yet, saves its "invitedby"
 * value as a referral preference. sendInvite builds a short link that carries the current account
 * id and opens a share chooser with it. Both flows run in asynchronous task listeners and report
 * progress through events. The link preview and share text come from string values that
 * remoteUseCase returns.
 */
package com.belronia.android.feature

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import com.belronia.android.R
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.googleAnalyticsParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.google.firebase.ktx.Firebase
import timber.log.Timber

class InvitationUseCaseImpl(
    private val activity: AppCompatActivity,
    private val events: EventsUseCase,
    private val preferenceUseCase: PreferenceUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase
) : InvitationUseCase {

    override fun checkInvite(intent: Intent) {
        // The listener runs only when the lookup succeeds, and pendingDynamicLinkData is null when
        // the intent carries no link.
        Firebase.dynamicLinks.getDynamicLink(intent).addOnSuccessListener { pendingDynamicLinkData ->
            var deepLink: Uri? = null
            val accountId = Utils.getAccountId(activity)
            // A referral is recorded only before an account id exists, so opening an invite link
            // while one is present changes nothing.
            if (accountId.isNullOrEmpty()) {
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }
                // getBooleanQueryParameter is false when "invitedby" is missing or equals "false"
                // or "0", so a link ending in ?invitedby=abc123 passes and stores "abc123".
                if (deepLink != null && deepLink.getBooleanQueryParameter("invitedby", false)) {
                    Timber.d("Invite link $deepLink")
                    events.logEvent("invite_detected")
                    val invitedBy = deepLink.getQueryParameter("invitedby")
                    preferenceUseCase.setSharedPreference("referral", invitedBy)
                }
            }

        }
    }

    override fun sendInvite() {
        events.logEvent("invite_start")
        val link = "https://invite-app.example/download?invitedby=${Utils.getAccountId(activity)}"
        // The listeners receive the result of the short-link request, and a failure there means
        // nothing is shared.
        Firebase.dynamicLinks.shortLinkAsync {
            setLink(Uri.parse(link))
            domainUriPrefix = "https://links.invite-app.example"
            androidParameters("com.belronia.android") {
                minimumVersion = 215
            }
            googleAnalyticsParameters {
                source = "android"
                medium = "installs"
                campaign = "app-invites"
            }
            socialMetaTagParameters {
                title = remoteUseCase.getString("invite_contact_title")
                description = remoteUseCase.getString("invite_contact_message")
                imageUrl = Uri.parse(remoteUseCase.getString("invite_contact_image"))
            }
        }.addOnSuccessListener { shortLink ->
            // Short link created
            val shortLinkUrl = shortLink.shortLink
            // The logged value is the short URL itself, not the long link it wraps.
            events.logEvent("invite_share", "link", shortLinkUrl)
            val text = remoteUseCase.getString("invite_contact_message")
            val shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setType("text/plain")
                .setChooserTitle(activity.getString(R.string.invite_user))
                .setText("$text $shortLinkUrl")
                .createChooserIntent()
            // Any result comes back to the activity's onActivityResult under request code 1212.
            activity.startActivityForResult(shareIntent, 1212)
        }.addOnFailureListener { t ->
            Timber.w("Invite failed", t)
            events.logEvent("invite_failed")
        }
    }
}
