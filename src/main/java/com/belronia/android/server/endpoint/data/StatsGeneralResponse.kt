package com.belronia.android.server.endpoint.data

import com.belronia.android.data.StatsGeneral

/**
 * stats stays null when the server sends none.
 */
class StatsGeneralResponse(

    // the status of the response
    status: Status,

    // stats retrieved from server
    val stats: StatsGeneral? = null
) : StatusResponse(status) {

    /**
     * Appends StatusResponse's own string after stats.
     */
    override fun toString(): String {
        return "StatsGeneralResponse(stats=$stats,${super.toString()})"
    }
}
