package com.belronia.android.device.dialer.forwarding

import android.content.Context
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.belronia.libs.recover.device.dialer.BoundCallUseCase
import com.belronia.libs.recover.device.dialer.forwarding.Carrier
import com.belronia.libs.recover.device.dialer.forwarding.CallForwardingUseCaseImpl.Step
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import timber.log.Timber

/**
 * Call forwarding implementation.
 */
class CallForwardingUseCaseImpl(
    private val activity: AppCompatActivity,
    private val preferenceUseCase: PreferenceUseCase,
    alertUseCase: AlertUseCase,
    private val feedbackUseCase: FeedbackUseCase,
    remoteUseCase: FirebaseRemoteUseCase,
    private val telephonyUseCase: TelephonyUseCase,
    private val callUseCase: BoundCallUseCase
) : com.belronia.libs.recover.device.dialer.forwarding.CallForwardingUseCaseImpl(
    activity = activity,
    preferenceUseCase = preferenceUseCase,
    alertUseCase = alertUseCase,
    remoteUseCase = remoteUseCase,
    callUseCase = callUseCase
), CallForwardingUseCase {

    /**
     * Null when the activity returns no TelephonyManager. The value is held per the activity
     * lifecycle.
     */
    private val telephony: TelephonyManager? by LifecycleLazy(activity.lifecycle) {
        activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    /**
     * Read once on first use and then cached. A missing TelephonyManager counts as not roaming.
     */
    private val isRoaming: Boolean by lazy { telephony?.isNetworkRoaming ?: false }

    private val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()

    /**
     * Get raw number.
     */
    private val rawNumber: Phonenumber.PhoneNumber?
        @Throws(IllegalArgumentException::class)
        get() {
            // Get Twilio number from preferences
            val number = preferenceUseCase.getSharedPreference("twilio_forwarding_number")
            try {
                // The network country is the default region, used only for numbers written without
                // a leading '+'.
                return phoneNumberUtil.parse(number, telephonyUseCase.getNetworkCountry())
            } catch (e: Exception) {
                // Every parse failure surfaces as IllegalArgumentException, which the caller of
                // formattedNumber receives too.
                throw IllegalArgumentException("Invalid number", e)
            }
        }

    /**
     * Number in dialable form: national digits for a non-roaming country code 1, otherwise "00" plus international digits.
     */
    private val formattedNumber: String?
        get() {
            return rawNumber?.let {
                // Example: "+33 1 23 45 67 89" becomes "0033123456789". A country-code-1 number
                // while not roaming keeps only its national digits, e.g. "6505550100".
                val n = if (isRoaming || it.countryCode != 1) {
                    "00${phoneNumberUtil.format(it, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)}"
                } else {
                    it.nationalNumber.toString()
                }
                // Strips the spaces, dashes and '+' that INTERNATIONAL format inserts, leaving
                // only digits.
                n.replace(Regex("[^\\d]"), "")
            }
        }

    /**
     * Request code passed to [BoundCallUseCase.sendCallCommand]
     */
    private var requestCode = 55


    /**
     * Process Activate call forwarding.
     */
    private fun processActivation(carrier: Carrier, step: Step, requestCode: Int) {

        val command: String? = when (step) {
            Step.STEP1 -> carrier.conditionalActivationCode
            Step.STEP2 -> carrier.conditionalActivationCode2
        }

        var activationString: String = command + formattedNumber
        // A code ending in '*' needs a '#' terminator, e.g. "*61*" plus the number plus "#".
        if (command?.endsWith("*") == true) {
            // Append '#' to terminate the code
            activationString += "#"
            // Append ',' to wait a while
            if (ADD_COMMA) {
                // A comma is a dialing pause after the code.
                activationString += ","
            }
        }

        Timber.i("Call Forwarding: $activationString")
        // The full dialed string, including the forwarding number, is recorded as a feedback
        // attribute.
        feedbackUseCase.setUserAttribute(
            "forwarding", activationString
        )
        // Connect to bound call use case
        callUseCase.sendCallCommand(activationString, requestCode)

    }


    /**
     * Activate call forwarding STEP 1
     */
    override fun activateStep1(carrier: Carrier, requestCode: Int) {
        // Stored so that activateStep2 sends its command with the same request code.
        this.requestCode = requestCode
        processActivation(carrier, Step.STEP1, requestCode)
    }

    /**
     * Activate call forwarding STEP 2
     */
    override fun activateStep2(carrier: Carrier) {
        // Uses the code from the last activateStep1 call, or 55 if step 1 never ran.
        processActivation(carrier, Step.STEP2, requestCode)
    }

}
