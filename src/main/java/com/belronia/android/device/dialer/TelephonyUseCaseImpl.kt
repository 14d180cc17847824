/*
 * Looks up an uppercase ISO country code from the network or the SIM through TelephonyManager.
 * When that is empty, it falls back to the country of the configuration's mobile country code
 * through MccTable.
 */
package com.belronia.android.device.dialer

import android.content.Context
import android.telephony.TelephonyManager
import com.belronia.libs.recover.device.dialer.MccTable
import com.belronia.libs.recover.party.events.EventsUseCase
import java.util.Locale

class TelephonyUseCaseImpl(
    private val context: Context,
    private val events: EventsUseCase
) : TelephonyUseCase {

    private val telephonyManager: TelephonyManager by lazy {
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * Holds the last result; if a lookup throws, the field keeps whatever it held before, possibly
     * a value from an earlier call.
     */
    private var country: String? = null

    override fun getNetworkCountry(network: Boolean): String? {
        try {
            country =
                if (network)
                    // A value such as "de" becomes "DE"; Locale.ROOT keeps the result independent
                    // of the device locale.
                    telephonyManager.networkCountryIso.uppercase(Locale.ROOT)
                else
                    telephonyManager.simCountryIso.uppercase(Locale.ROOT)

            // Fall back to the country of the configured mobile country code
            if (country.isNullOrEmpty())
                country =
                    MccTable.countryCodeForMcc(context.resources.configuration.mcc)?.uppercase(Locale.ROOT)
        } catch (ex: Exception) {
            events.logError("Country Network Error", ex)
        }

        return country
    }
}
