/*
 * Copies SIM and network operator details from TelephonyManager into shared preferences, so every
 * getter returns the last stored value, not a live reading. initValues refreshes those values and
 * stores a SIM identifier: the serial number, or else the line number, read only when
 * READ_PHONE_STATE is granted. When a stored identifier changes between calls, it logs an event
 * and invokes onChange. clearCallForwardingPrefs resets the onboarding and forwarding flags.
 */
package com.belronia.libs.recover.device.dialer.operator

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.belronia.libs.recover.party.events.EventsUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class OperatorUseCaseImpl(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase,
    private val events: EventsUseCase
) : OperatorUseCase {

    /**
     * Resolved on first use. The cast allows null when the service is unavailable, and initValues
     * then does nothing.
     */
    private val telephonyManager: TelephonyManager? by lazy {
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    }

    /**
     * Holds the identifier from the previous initValues call, which is compared against the new
     * one.
     */
    private var storedSimId: String?
        get() = preferenceUseCase.getSharedPreference("sim_id")
        set(value) = preferenceUseCase.setSharedPreference("sim_id", value)

    override var simOperatorName: String?
        get() = preferenceUseCase.getSharedPreference("sim_operator_name")
        private set(value) = preferenceUseCase.setSharedPreference("sim_operator_name", value)

    override var simCountryName: String?
        get() = preferenceUseCase.getSharedPreference("sim_country_name")
        private set(value) = preferenceUseCase.setSharedPreference("sim_country_name", value)

    override var simOperatorCode: String?
        get() = preferenceUseCase.getSharedPreference("sim_operator_code")
        private set(value) = preferenceUseCase.setSharedPreference("sim_operator_code", value)

    override var networkOperatorName: String?
        get() = preferenceUseCase.getSharedPreference("network_operator_name")
        private set(value) = preferenceUseCase.setSharedPreference("network_operator_name", value)

    override var simCarrierIdName: String?
        get() = preferenceUseCase.getSharedPreference("sim_carrier_id_name")
        private set(value) = preferenceUseCase.setSharedPreference("sim_carrier_id_name", value)

    /**
     * Four flags go back to false while should_verify_number becomes true.
     */
    override fun clearCallForwardingPrefs() {
        preferenceUseCase.setSharedPreference("call_forwarded", false)
        preferenceUseCase.setSharedPreference("call_forwarding_test", false)
        preferenceUseCase.setSharedPreference("started_onboarding", false)
        preferenceUseCase.setSharedPreference("should_verify_number", true)
        preferenceUseCase.setSharedPreference("finished_onboarding2", false)
    }

    /**
     * Without the permission this is null, and initValues then keeps the previously stored
     * identifier.
     */
    private val acquireSimId: String?
        get() = when {
            !hasPermission -> null
            else -> simSerialNumber ?: phoneNumber
        }

    private val hasPermission: Boolean
        get() {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * A blank number counts as absent, and any exception thrown by the read also yields null.
     */
    private val phoneNumber: String?
        get() = try {
            val phone = telephonyManager?.line1Number
            if (phone.isNullOrBlank()) null else phone
        } catch (e: Exception) {
            null
        }

    private val simSerialNumber: String?
        get() = try {
            // Any exception here yields null, so acquireSimId falls back to the phone number.
            telephonyManager?.simSerialNumber
        } catch (e: Exception) {
            null
        }

    @SuppressLint("MissingPermission")
    override fun initValues(onChange: () -> Unit) {
        val telephonyManager: TelephonyManager? = telephonyManager
        if (telephonyManager != null) {
            // Must be read before the identifier is overwritten below, since it is the baseline
            // for change detection.
            val previousSimId = this.storedSimId
            this.simOperatorName = telephonyManager.simOperatorName
            this.simCountryName = telephonyManager.simCountryIso
            this.simOperatorCode = telephonyManager.simOperator
            this.networkOperatorName = telephonyManager.networkOperatorName
            val acquired = this.acquireSimId
            // A null result leaves the old identifier in place, so the comparison below then sees
            // no change.
            if (acquired != null) {
                this.storedSimId = acquired
            }

            // simCarrierIdName exists only from API 28. On older devices, or when it returns null,
            // the stored value is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && telephonyManager.simCarrierIdName != null) {
                this.simCarrierIdName = telephonyManager.simCarrierIdName?.toString()
            }

            // Skips reporting on a first run, when nothing was stored before.
            if (this.storedSimId.isNullOrEmpty() || previousSimId.isNullOrEmpty()) {
                return
            }

            // For example, a previous "A" and a new "B" log sim_id_changed and call onChange,
            // while "A" again does neither.
            if (this.storedSimId != previousSimId.toString()) {
                events.logEvent("sim_id_changed")
                onChange.invoke()
            }

        }
    }
}
