/*
 * Pairs a status with a list of number items, which is empty when no list is passed.
 */
package com.belronia.android.server.endpoint.data

import com.belronia.android.data.NumberItem

class VerifiedNumbersResponse(status: Status,
                              val list: List<NumberItem> = listOf())
    : StatusResponse(status) {

    /**
     * Prints every item in the list, then appends the parent's text inside the same parentheses.
     */
    override fun toString(): String {
        return "TokenResponse(list=$list," +
                "${super.toString()})"
    }
}
