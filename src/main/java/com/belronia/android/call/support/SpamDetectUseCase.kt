/*
 * Decides asynchronously whether a call from this number should be hung up.
 */
package com.belronia.android.call.support

interface SpamDetectUseCase {

    fun hangupIfSpam(number: String, listener: (shouldHangup: Boolean) -> Unit)

}
