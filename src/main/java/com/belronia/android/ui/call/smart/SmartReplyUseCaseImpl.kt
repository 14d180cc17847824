/*
 * Builds a running conversation from caller and assistant lines and asks ML Kit Smart Reply for
 * suggested answers. Callers append lines in order with addCallerText and addAssistantText, then
 * call querySuggestions, which sends the whole accumulated list. getEnabled and
 * isSupportedLanguage are separate checks that callers are expected to make before querying. The
 * conversation list is the only state; nothing in this class removes entries, so each query sees
 * every line added so far.
 */
package com.belronia.android.ui.call.smart

import com.belronia.android.utils.SimpleMD5
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.mlkit.nl.smartreply.SmartReply
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult
import com.google.mlkit.nl.smartreply.TextMessage
import timber.log.Timber

class SmartReplyUseCaseImpl(
    private val preferenceUseCase: PreferenceUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase
) : SmartReplyUseCase {

    /**
     * Timestamps come from the clock at append time, so the list stays in the order the lines were
     * added.
     */
    private val conversationBits = mutableListOf<TextMessage>()

    override fun addAssistantText(text: String) {
        try {
            conversationBits.add(
                TextMessage.createForLocalUser(
                    text,
                    System.currentTimeMillis()
                )
            )
        } catch (ex: Exception) {
            Timber.d(ex, "Error adding assistant text")
        }
    }

    /**
     * The result of SimpleMD5.MD5(from) is used as the remote user id, so lines with the same from
     * value count as one speaker.
     */
    override fun addCallerText(text: String, from: String) {
        try {
            conversationBits.add(
                TextMessage.createForRemoteUser(
                    text,
                    System.currentTimeMillis(),
                    SimpleMD5.MD5(from)
                )
            )
        } catch (ex: Exception) {
            Timber.d(ex, "Error adding caller text")
        }
    }

    /**
     * Both the local preference (defaulting to true when unset) and the remote flag must be true,
     * so either one alone can switch the feature off.
     */
    override fun getEnabled(): Boolean {
        val enabledInSettings = preferenceUseCase.getBooleanSharedPreference(
            "smart_replies", true
        )
        if (!enabledInSettings) return false
        if (!remoteUseCase.getBoolean("smart_replies")) return false
        return true
    }

    /**
     * Only tags with an "en-" prefix pass: "en-US" gives true, while "en", "fr-FR" and null give
     * false.
     */
    override fun isSupportedLanguage(languageTag: String?): Boolean {
        return languageTag?.startsWith("en-") == true
    }

    /**
     * A new client is made for each query and closed in the completion listener, which runs after
     * success or failure alike.
     */
    override fun querySuggestions(listener: (List<String>) -> Unit) {
        val smartReply = SmartReply.getClient()
        smartReply.suggestReplies(conversationBits)
            .addOnSuccessListener { result ->
                if (result.status == SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE) {
                    Timber.w("Smart replies Language not supported")
                } else if (result.status == SmartReplySuggestionResult.STATUS_SUCCESS) {
                    listener(
                        result.suggestions.map { suggestion -> suggestion.text }
                    )
                }
            }
            .addOnFailureListener { error ->
                Timber.w(error, "Smart replies failed")
            }
            .addOnCompleteListener {
                smartReply.close()
            }
    }

}
