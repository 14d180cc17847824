/*
 * Adds an SMS message dialog to the app's alert contract.
 */
package com.belronia.android.common.alert

interface BoundAlertUseCase : AlertUseCase {

    fun showSmsAlertDialog(message: String)
}
