/*
 * Starts SMS phone-number verification, reporting messages through a callback.
 */
package com.belronia.android.common.alert

interface BoundVerifyNumberUseCase {

    fun verifyNumberSMS(errorCallback: (String?) -> Unit)
}
