package com.belronia.android.server

import com.belronia.android.server.endpoint.data.StatusResponse
import com.belronia.android.server.endpoint.data.VoicemailResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoicemailTest {

    /** The voicemail list shows the backend's voicemails; a deleted one is gone from the backend. */
    @Test
    fun loadsVoicemailsAndDeletesOne() {
        val t = ServerTestApp("+15551110003")
        t.createAndLogin()
        t.backend.seed("""{"accounts":[{"uid":"+15551110003","voicemails":[
            {"from":"+15550004444","text":"Please call me back","date":${System.currentTimeMillis() - 1000}}]}]}""")
        val service = t.root.serviceUseCase

        val loaded = t.answer<VoicemailResponse> { service.loadVoicemailsSince(0, 20, it) }
        val vm = loaded.items.single()
        assertEquals("+15550004444", vm.from)
        assertEquals("Please call me back", vm.text)

        assertTrue(t.answer<StatusResponse> { service.deleteVoicemail(vm, it) }.isOk())
        assertTrue(t.answer<VoicemailResponse> { service.loadVoicemailsSince(0, 20, it) }.items.isEmpty())
    }
}
