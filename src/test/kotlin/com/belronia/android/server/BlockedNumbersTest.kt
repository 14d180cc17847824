package com.belronia.android.server

import com.belronia.android.server.endpoint.data.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockedNumbersTest {

    /** A blocked number is listed on the backend; unblocked, it is gone. */
    @Test
    fun blockListsNumberUnblockRemovesIt() {
        val t = ServerTestApp("+15551110004")
        t.createAndLogin()
        val service = t.root.serviceUseCase
        with(t) {
            assertEquals(Status.OK, service.blockNumber("+15550005555").value())
            assertEquals(listOf("+15550005555"), service.loadBlockedNumbers().value())
            assertEquals(Status.OK, service.unblockNumber("+15550005555").value())
            assertEquals(emptyList<String>(), service.loadBlockedNumbers().value())
        }
    }

    /** An error reply (here an expired token) carries no list: the client logs in again and lists. */
    @Test
    fun expiredTokenLogsInAgainAndLists() {
        val t = ServerTestApp("+15551110009")
        t.createAndLogin()
        t.backend.seed("""{"accounts":[{"uid":"+15551110009","token":"old-token","token_expires":1,"blocked":["+15550006666"]}]}""")
        t.root.preferenceUseCase.setSharedPreference("account_token", "old-token")
        t.root.preferenceUseCase.setSharedPreference("login_time", System.currentTimeMillis() - 86_400_000L)
        with(t) { assertEquals(listOf("+15550006666"), t.root.serviceUseCase.loadBlockedNumbers().value()) }
    }
}
