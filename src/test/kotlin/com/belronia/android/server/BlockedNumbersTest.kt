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
}
