package com.belronia.android.server

import com.belronia.android.data.VoiceItem
import com.belronia.android.ui.main.calllog.data.CallLogQueryResult
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class CallLogTest {

    /** The call log loads the backend's calls; "delete all calls" empties the backend's log. */
    @Test
    fun callLogLoadsServerCallsAndDeleteAllEmptiesIt() {
        val t = ServerTestApp("+15551110002")
        t.createAndLogin()
        val now = System.currentTimeMillis()
        t.backend.seed("""{"accounts":[{"uid":"+15551110002","calls":[
            {"call_id":"CA1","number":"+15550003333","type":"incoming","date":${now - 60_000},"duration":12}]}]}""")

        val items = AtomicReference<List<VoiceItem>>()
        t.root.callLogUseCase.acquire(object : CallLogUseCase.AcquireListener {
            override fun onAcquireUpdate(items: List<VoiceItem>, result: CallLogQueryResult?) {}
            override fun onAcquireComplete(list: List<VoiceItem>, result: CallLogQueryResult?) { items.set(list) }
        })
        assertTrue(t.await { items.get() }.any { it.address == "+15550003333" && it.belroNiaId != null })

        assertEquals(Status.OK, t.answer<Status> { t.root.serviceUseCase.deleteAllCalls(it) })
        assertTrue(t.root.endpointControl.getCallsBefore(now, 20).items.isEmpty())
    }
}
