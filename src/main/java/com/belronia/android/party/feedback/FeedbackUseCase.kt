/*
 * Declares feedback and support operations, from initialization and surveys to user identity and
 * push tokens, together with the closed sets of surveys and subscription states that callers pass
 * in.
 */
package com.belronia.android.party.feedback

import android.content.Context

interface FeedbackUseCase {
  enum class Survey {
    SURVEY_OPINION,
  }
  sealed class SubscriptionType(val text: String) {
    object GRACE: SubscriptionType("grace_period")
    object LITE: SubscriptionType("lite")
    /**
     * text holds the trimmed SKU, but equality and hashing use the raw sku, so two SKUs that end
     * in the same part are still unequal.
     */
    class SUBSCRIBED(private val sku: String) : SubscriptionType(sku.trim()) {
      override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SUBSCRIBED) return false

        if (sku != other.sku) return false

        return true
      }

      override fun hashCode(): Int {
        return sku.hashCode()
      }

      override fun toString(): String {
        return "SUBSCRIBED(sku=$sku)"
      }
    }

    companion object {
      // Keeps only the part after the last '.'
      private fun String.trim() : String {
        // The sku.trim() call above resolves to this extension, not to whitespace trimming:
        // "a.b.monthly" gives "monthly", and a SKU without a dot is kept whole.
        val index = this.lastIndexOf('.')
        return if(index < 0) {
          this
        } else {
          substring(index + 1)
        }
      }
    }
  }

  fun initializeIfNeeded(): Boolean

  fun showSurvey(survey: Survey): Boolean

  fun showFeatureRequests()

  fun setUserAttribute(key: String, value: String)
  fun setUserAttribute(key: String, value: Boolean)

  fun feedback(context: Context, onDone: () -> Unit = {})

  fun publishSubscriptionType(state: SubscriptionType)

  fun querySurveyToken(survey: Survey): String?
  fun setPushNotificationRegistrationToken(token: String)

  fun identifyUser()
  fun logoutUser()
}
