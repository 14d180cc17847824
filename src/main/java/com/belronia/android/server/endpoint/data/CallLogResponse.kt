/*
 * Pairs a status with call log entries, empty by default.
 */
package com.belronia.android.server.endpoint.data

import com.belronia.android.data.CallLogItem

class CallLogResponse(status: Status,
                      val items: List<CallLogItem> = emptyList()) : StatusResponse(status) {

    override fun toString(): String {
        // Prints only the count, so three items give items=3.
        return "CallLogResponse(items=${items.size}, " +
                "${super.toString()}" +
                ")"
    }
}
