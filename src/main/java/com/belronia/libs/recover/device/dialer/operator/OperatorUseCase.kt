/*
 * Exposes stored SIM and network operator details, a call forwarding preference reset, and a
 * refresh step.
 */
package com.belronia.libs.recover.device.dialer.operator

interface OperatorUseCase {
    val simOperatorName: String?
    val networkOperatorName: String?
    val simCountryName: String?
    val simCarrierIdName: String?
    val simOperatorCode: String?
    fun clearCallForwardingPrefs()
    fun initValues(onChange: () -> Unit = {})
}
