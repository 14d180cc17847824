/*
 * Declares lookup of the user's verified and VoIP numbers, with refresh from the server reported
 * through callbacks, optional storage, and cleanup through onDestroy. Responses pair a server
 * Status with either a verified flag or the number list.
 */
package com.belronia.android.server

import com.belronia.android.data.NumberItem
import com.belronia.android.server.endpoint.data.Status

interface VerifyNumberUseCase {
    val hasVerifiedNumber: Boolean
    fun confirmHasVerifiedNumber(listener: (VerifiedStatusResponse) -> Unit)
    fun findVerifiedNumber(): String?
    fun findVoipNumber(): String?
    fun hasNumber(number: String, listener: (Boolean) -> Unit)
    fun refreshAndStore(listener: (VerifiedNumberResponse) -> Unit)
    fun refreshAsync(listener: (VerifiedNumberResponse) -> Unit)
    fun set(numbers: List<NumberItem>): List<NumberItem>
    fun onDestroy()

    data class VerifiedStatusResponse(
        val status: Status,
        val hasVerified: Boolean) {

        // Only Status.OK counts as ok, whatever hasVerified holds.
        fun isOk(): Boolean {
            return status == Status.OK
        }
    }

    data class VerifiedNumberResponse(
        val status: Status,
        val list: List<NumberItem>) {

        val isOk: Boolean get() {
            return status == Status.OK
        }
    }

}
