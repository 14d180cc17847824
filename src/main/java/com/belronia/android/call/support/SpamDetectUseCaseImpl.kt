/*
 * Decides whether to hang up on an incoming number by passing it through a chain of gates before a
 * remote lookup. hangupIfSpam answers false at once on an emulator, when the remote flag is off or
 * when the preference is off. Otherwise it asks the feature use case, and hangupIfSpam2 then skips
 * saved contacts and calls detectSpamAsync. The listener receives true only when the lookup
 * returns a spam value above zero.
 */
package com.belronia.android.call.support

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

class SpamDetectUseCaseImpl(
        context: Context,
        private val events: EventsUseCase,
        private val serviceUseCase: ServiceUseCase,
        private val remoteUseCase: FirebaseRemoteUseCase,
        private val preferenceUseCase: PreferenceUseCase,
        private val featureUseCase: FeatureUseCase
) : SpamDetectUseCase {

    /**
     * Taken once from the context and reused for every contact lookup.
     */
    private val contentResolver = context.contentResolver

    /**
     * Always answers true, and is reached only after the lookup has flagged the number.
     */
    private fun applySpam(listener: (shouldBlock: Boolean) -> Unit) {
        listener.invoke(true)
    }

    private fun detectSpamAsync(
            number: String,
            listener: (isSpam: Boolean) -> Unit) {
        // A missing spam value is logged as an error event and treated as not spam. A present
        // value counts as spam only above zero, so 2 gives true and 0 gives false.
        serviceUseCase.twilioLookupNumber(number) { result ->
            result.spam?.let { isSpam ->
                events.logEvent(
                        "nomorobo_spam_detected",
                        "number", EventsUseCase.terse(number))
                listener.invoke(isSpam > 0)
            } ?: run {
                events.logEvent(
                        "nomorobo_spam_error",
                        "error", result.status.toMessage())
                listener.invoke(false)
            }
        }
    }

    // True when the number belongs to a saved contact; any lookup failure counts as no match.
    private fun matchesContact(number: String): Boolean {
        return try {
            val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)
            )
            // use closes the cursor after counting, and a null cursor counts as zero rows.
            contentResolver.query(uri, null, null, null, null).use { cursor ->
                (cursor?.count ?: 0) > 0
            }
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
    }

    private fun hangupIfSpam2(number: String, listener: (isSpam: Boolean) -> Unit) {
        // Saved contacts never reach the remote lookup and are never hung up.
        if (matchesContact(number)) {
            listener.invoke(false)
            return
        }
        detectSpamAsync(number) { isSpam ->
            if (!isSpam) {
                listener.invoke(false)
                return@detectSpamAsync
            }
            applySpam(listener)
        }
    }

    override fun hangupIfSpam(number: String, listener: (hangup: Boolean) -> Unit) {
        if (Utils.isEmulator()) {
            listener.invoke(false)
            return
        }
        if (!remoteUseCase.getBoolean("nomorobo")) {
            listener.invoke(false)
            return
        }
        if (!preferenceUseCase.getBooleanSharedPreference("block_spam_calls", true)) {
            listener.invoke(false)
            return
        }
        // Only a true answer from the feature check moves the number on to the contact and lookup
        // checks.
        featureUseCase.hasWithoutCreditDeduction(
                Feature.BLOCK_SPAM_CALLS) { hasFeature ->
            if (hasFeature)
                hangupIfSpam2(number, listener)
            else
                listener.invoke(false)
        }
    }

}
