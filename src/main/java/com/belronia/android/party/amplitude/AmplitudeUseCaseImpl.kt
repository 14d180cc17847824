/*
 * Reports app events to Amplitude through the library's shared client instance. init configures
 * that client, and logEvent then turns each EventData into an event named after it, whose
 * properties fill copies from the event's fields. setUserId passes the user id straight to the
 * same client.
 */
package com.belronia.android.party.amplitude

import android.app.Application
import com.amplitude.api.Amplitude
import com.belronia.android.party.events.EventData
import org.json.JSONObject

class AmplitudeUseCaseImpl(
        private val app: Application
) : AmplitudeUseCase {

    /**
     * Writes the event's fields into result under fixed property keys; an event with no branch
     * here adds nothing and is sent with an empty property object.
     */
    private fun fill(result: JSONObject, data: EventData) {
        when (data) {
            is EventData.LOGIN_SUCCESS -> result.put("Provider", data.provider)
            is EventData.START_SUBSCRIPTION -> result.put("af_revenue", data.cents)
            is EventData.SUBSCRIBED -> result.put("af_revenue", data.cents)
            is EventData.CREDIT_SPENT -> result.put("af_content", data.feature.firestoreText)
            // Matched by identity rather than by type, since this event carries no data.
            EventData.ONBOARDING_COMPLETE -> {
            }
            is EventData.VERSION -> {
                // Leaves the key out when there was no old version, so a VERSION event with a null
                // old version sends only af_new_version.
                if (data.oldVersion != null) {
                    result.put("af_old_version", data.oldVersion)
                }
                result.put("af_new_version", data.newVersion)
            }
            is EventData.ADDRESS_INFO -> result.put("af_country", data.country)
            is EventData.FIREBASE_AUTH_ERROR -> result.put("Error", data.error)
            is EventData.LOGIN_ERROR -> result.put("Error", data.error)
            is EventData.AD_FAILED -> result.put("Msg", data.msg)
            is EventData.PURCHASES_ERROR -> result.put("Code", data.code)
            is EventData.SUBSCRIPTION_ERROR -> {
                // The four subscription error fields go into one event, so a single property
                // object holds all of them.
                result.put("Error", data.error)
                result.put("From", data.from)
                result.put("Type", data.type)
                result.put("User Cancelled", data.user_cancelled)
            }
            is EventData.TEST_EDIT_ICS -> result.put("Mode", data.mode)
            is EventData.SCREENER_SMART_REPLY -> result.put("Tag", data.tag)
            is EventData.SCREENER_REPLY -> result.put("Tag", data.tag)
            is EventData.TEST_WELCOME_ICS -> result.put("Mode", data.mode)
            is EventData.SMS_NUMBER_VERIFICATION_ERROR -> result.put("Code", data.code)
            is EventData.HANGUP_ERROR -> {
                // Sends device details together so a hangup error can be tied to a specific
                // device.
                result.put("Brand", data.brand)
                result.put("Device", data.device)
                result.put("Manufacturer", data.manufacturer)
                result.put("Model", data.model)
            }
            is EventData.CALL_ACTION -> {
                result.put("Action", data.action)
            }
            // The other events have no properties.
            else -> {
            }
        }
    }

    /**
     * Sets up the shared client that logEvent and setUserId fetch again, so it must run before
     * either of them.
     */
    override fun init() {
        val client = Amplitude.getInstance()
        client.initialize(app, "YOUR_AMPLITUDE_API_KEY")
        client.enableForegroundTracking(app)
    }

    /**
     * A new property object is built for every event, so no properties carry over from one event
     * to the next.
     */
    override fun logEvent(event: EventData) {
        val result = JSONObject()
        fill(result, event)
        Amplitude.getInstance().logEvent(event.name, result)
    }

    override fun setUserId(userId: String?) {
        val client = Amplitude.getInstance()
        client.setUserId(userId)
    }

    companion object {
        private val TAG = AmplitudeUseCaseImpl::class.simpleName
    }

}
