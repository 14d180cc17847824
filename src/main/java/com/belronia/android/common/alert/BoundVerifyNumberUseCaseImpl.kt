/*
 * Asks the user for a phone number in a dialog, then parses and validates it with libphonenumber
 * against the network country and converts it to E.164. The number is checked with the server: if
 * it is already known, verification is marked as no longer needed, a NumberVerifyEvent is posted
 * and the "already verified" text goes to the callback; otherwise an SMS verification task starts.
 * lastAttempt limits starts to one every 30 seconds and is set only when a task actually starts.
 * The callback receives user-facing messages only; success of the SMS task is not reported through
 * it.
 */
package com.belronia.android.common.alert

import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.R
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.event.NumberVerifyEvent
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCase
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class BoundVerifyNumberUseCaseImpl
    constructor(private val activity: AppCompatActivity,
                private val events: EventsUseCase,
                private val authUseCase: BoundFirebaseAuthUseCase,
                private val boundAlertUseCase: BoundAlertUseCase,
                private val verifyNumberUseCase: VerifyNumberUseCase,
                private val telephonyUseCase: TelephonyUseCase,
                private val preferenceUseCase: PreferenceUseCase) : BoundVerifyNumberUseCase {

    // Time in epoch millis when the last SMS verification started; the initial 0 lets the first
    // attempt pass tooSoon.
    private var lastAttempt: Long = 0

    // Handler for the Verify button, working in order: rate limit, then local parse and
    // validation, then the server lookup.
    private fun onDoAction(editText: EditText, errorCallback: (String?) -> Unit) {
        if (tooSoon()) {
            return
        }

        val phoneNumberE164: String
        val phoneNumber = editText.text.toString()
        try {
            val phoneUtil = Utils.phoneUtil
            // Numbers typed without an international prefix are read as belonging to the network
            // country's region.
            val number = phoneUtil.parse(phoneNumber, telephonyUseCase.getNetworkCountry(false))
            if (!phoneUtil.isValidNumber(number)) {
                // Thrown so that a number which parses but is not valid takes the same catch as a
                // parse failure, and both report R.string.invalid_number.
                throw IllegalArgumentException("Invalid number $phoneNumber")
            }
            phoneNumberE164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (ex: Exception) {
            errorCallback(activity.getString(R.string.invalid_number))
            Timber.w(ex, "Error parsing number $phoneNumber")
            return
        }

        try {
            Utils.setVisibleSoftKeyboard(activity, editText, false)

            // The result decides between two paths: already registered ends the flow here, while
            // not registered leads to an SMS verification.
            verifyNumberUseCase.hasNumber(phoneNumberE164) { hasNumber ->
                val numberVerified = hasNumber
                if (numberVerified) {
                    events.logEvent(EventData.NUMBER_ALREADY_VERIFIED)
                    // Clearing should_verify_number here records the number as verified without
                    // sending an SMS.
                    preferenceUseCase.setSharedPreference("should_verify_number", false)
                    val msg = "Number verified already!"
                    EventBus.getDefault().post(NumberVerifyEvent(msg))
                    // The already-verified outcome also goes through errorCallback, so callers
                    // receive it as a message, not as a success signal.
                    errorCallback(activity.getString(R.string.number_already_verified))
                } else {
                    verifySmsNumber(phoneNumberE164)
                }
            }
        } catch (ex: Exception) {
            errorCallback(activity.getString(R.string.invalid_number))
            Timber.w(ex, "Error parsing number $phoneNumberE164")
        }
    }

    // Toggles the keyboard 200 ms later on the view's message queue, not right away.
    private fun setVisibleSoftKeyboardDelayed(view: View, visible: Boolean) {
        view.postDelayed({ Utils.setVisibleSoftKeyboard(activity, view, visible) }, 200)
    }

    // If the last attempt was 10 s ago, diff is 10000, which is not over 30000, so left is 20000 /
    // 1000 = 20: a dialog shows 20 and the method returns true. The division truncates, so 20.9 s
    // left shows as 20, and a diff of exactly 30000 still counts as too soon.
    private fun tooSoon(): Boolean {
        val diff = System.currentTimeMillis() - lastAttempt
        if (diff > LAST_ATTEMPT_WIDTH_SECS) {
            return false
        }

        val left = (LAST_ATTEMPT_WIDTH_SECS - diff) / 1000
        val errorMessage = activity.getString(R.string.verify_number_too_soon, left)
        boundAlertUseCase.showDialog(errorMessage).show()
        return true
    }

    private fun verifySmsNumber(phoneNumber: String) {
        // The timestamp is set before the task runs, so the 30 s limit applies even if the task
        // later fails.
        lastAttempt = System.currentTimeMillis()

        events.logEvent(EventData.SMS_VERIFICATION_START)

        //Start task
        val task = VerifyNumberSMSTask(activity as BaseActivity, phoneNumber)
        // The cast requires the host activity to be a BaseActivity.
        task.run()
    }

    // Returns without calling the listener when the activity is finishing or
    // Utils.checkAccountToken returns false. The listener is called later only from onDoAction or
    // from the catch below.
    override fun verifyNumberSMS(listener: (String?) -> Unit) {
        if (activity.isFinishing) {
            return
        }

        if (!Utils.checkAccountToken(activity)) {
            return
        }

        try {
            val defPhoneNumber = authUseCase.phoneNumber
            val inflater = activity.layoutInflater
            val parent = inflater.inflate(R.layout.numbers_add_sms_dlg, null)

            val editText = parent.findViewById<EditText>(R.id.editVerifyNumber)

            val phoneUtil = Utils.phoneUtil
            // The hint is the network country's example mobile number in national format, with a
            // fixed literal used when the library has no example.
            val exampel = phoneUtil.getExampleNumberForType(telephonyUseCase.getNetworkCountry(),
                    PhoneNumberUtil.PhoneNumberType.MOBILE)
            if (exampel != null) {
                val exampelNumber = phoneUtil.format(exampel, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)

                editText.hint = "Ex: $exampelNumber"
            } else {
                editText.hint = "Ex: 12 345 678"
            }

            // The known phone number is prefilled only when it is non-blank after trimming.
            if (defPhoneNumber != null && !defPhoneNumber.trim { it <= ' ' }.isEmpty()) {
                editText.setText(defPhoneNumber)
            }

            editText.inputType = InputType.TYPE_CLASS_PHONE
            editText.setRawInputType(InputType.TYPE_CLASS_PHONE)

            boundAlertUseCase.showDialog(R.string.verify_number, parent, 0)
                .positive(R.string.verify) { onDoAction(editText, listener) }
                .negative(R.string.cancel) {
                    events.logEvent(EventData.SMS_VERIFICATION_CANCEL)

                    setVisibleSoftKeyboardDelayed(editText, false)
                }
                .dismissed { Utils.setVisibleSoftKeyboard(activity, editText, false) }
                .show()
            // The keyboard is requested 200 ms after show, through the delayed helper.
            setVisibleSoftKeyboardDelayed(editText, true)
        } catch (ex: Throwable) {
            listener(ex.message)
            events.logError("Verify Number Error", ex)
        }

    }

    companion object {

        /**
         * Despite the name, the value is in milliseconds: 30 seconds, or 30000.
         */
        private val LAST_ATTEMPT_WIDTH_SECS = TimeUnit.SECONDS.toMillis(30)
    }
}
