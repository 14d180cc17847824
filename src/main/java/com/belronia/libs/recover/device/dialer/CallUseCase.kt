/*
 * Declares dialing a number and sending a call command, each returning a Boolean.
 */
package com.belronia.libs.recover.device.dialer

interface CallUseCase {
    fun callNumber(address: String): Boolean
    fun sendCallCommand(command: String): Boolean
}
