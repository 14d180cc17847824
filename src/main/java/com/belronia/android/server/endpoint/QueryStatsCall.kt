/*
 * Fetches general stats from the endpoint control, passing the time of the subscription's stats
 * range, when invoked.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.server.endpoint.data.StatsGeneralResponse

internal class QueryStatsCall(
    private val subscribe: QueryStatsSubscribe
) : () -> StatsGeneralResponse {
    override fun invoke(): StatsGeneralResponse =
        subscribe.impl.endpointControl.queryStats(subscribe.range.time)
}
