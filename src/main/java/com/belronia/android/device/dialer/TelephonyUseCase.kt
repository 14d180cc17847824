package com.belronia.android.device.dialer

/**
 * The device's telephony country.
 */
interface TelephonyUseCase {

    /**
     * True (the default) reads the network country, false the SIM country; upper-case ISO code,
     * or null.
     */
    fun getNetworkCountry(network: Boolean = true): String?
}
