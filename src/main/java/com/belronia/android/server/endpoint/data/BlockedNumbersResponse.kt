/*
 * Wraps a status with a list of blocked number strings, empty when none are given.
 */
package com.belronia.android.server.endpoint.data

class BlockedNumbersResponse(status: Status,
                             val list: List<String> = emptyList()) : StatusResponse(status) {

    override fun toString(): String {
        return "BlockedNumbersResponse(list=$list,${super.toString()}" +
                ")"
    }
}
