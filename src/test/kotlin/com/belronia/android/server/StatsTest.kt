package com.belronia.android.server

import com.belronia.android.server.endpoint.ServiceUseCase.StatsRange
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {

    /** The drawer's stats count the calls the backend holds in the range asked for. */
    @Test
    fun statsCountTheBackendsCalls() {
        val t = ServerTestApp("+15551110006")
        t.createAndLogin()
        val now = System.currentTimeMillis()
        val old = now - 60L * 24 * 3600 * 1000
        t.backend.seed("""{"accounts":[{"uid":"+15551110006","calls":[
            {"number":"+15550006661","type":"incoming","server_action_type":"screener","date":${now - 1000}},
            {"number":"+15550006662","type":"blocked","server_action_type":"","date":${now - 2000}},
            {"number":"+15550006663","type":"incoming","server_action_type":"hold","date":$old}]}]}""")
        val service = t.root.serviceUseCase
        with(t) {
            val week = service.queryStats(StatsRange.LAST_WEEK).value()
            assertEquals(listOf(2, 1, 0, 1), listOf(week.calls, week.screen, week.hold, week.blocked))
            val all = service.queryStats(StatsRange.ALL_TIME).value()
            assertEquals(listOf(3, 1, 1, 1), listOf(all.calls, all.screen, all.hold, all.blocked))
        }
    }
}
