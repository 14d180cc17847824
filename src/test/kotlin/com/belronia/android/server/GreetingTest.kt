package com.belronia.android.server

import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.UpdateGreetingResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GreetingTest {

    /** A greeting text saved through the client is the greeting the backend then gives back. */
    @Test
    fun savedGreetingTextIsReadBack() {
        val t = ServerTestApp("+15551110005")
        t.createAndLogin()
        val service = t.root.serviceUseCase
        val text = "Hi, this is Ann's assistant. Who is calling?"

        val saved = t.answer<UpdateGreetingResponse> { service.updateGreetingText(text, null, "en-US", it) }
        assertEquals(Status.OK, saved.status)
        assertTrue(!saved.greeting.isNullOrEmpty())

        val read = t.answer<GreetingResponse> { service.getGreeting(null, it) }
        assertEquals(text, read.text)
        assertEquals("en-US", read.language)
    }
}
