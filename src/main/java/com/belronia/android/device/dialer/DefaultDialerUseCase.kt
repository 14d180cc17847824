/*
 * Reports which package is the system default dialer and whether it is this app.
 */
package com.belronia.android.device.dialer

interface DefaultDialerUseCase {
    val currentDefaultDialer: String?
    val isDefaultDialer: Boolean
}
