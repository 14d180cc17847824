/*
 * Holds a status and a list of plans that defaults to an empty list.
 */
package com.belronia.android.server.endpoint.data

class StripePlansResponse(
    status: Status,
    val list: List<StripePlan> = emptyList()
) : StatusResponse(status)
