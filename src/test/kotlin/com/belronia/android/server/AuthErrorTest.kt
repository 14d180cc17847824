package com.belronia.android.server

import com.belronia.android.server.endpoint.data.GreetingResponse
import com.belronia.android.server.endpoint.data.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthErrorTest {

    /** error_code token_expired: the client logs in again with the sign-in token and repeats the call. */
    @Test
    fun expiredTokenLogsInAgainAndRetries() {
        val t = ServerTestApp("+15551110007")
        t.createAndLogin()
        t.backend.seed("""{"accounts":[{"uid":"+15551110007","token":"stale-token","token_expires":1,
            "greetings":{"":{"text":"Hello there","language":"en-US"}}}]}""")
        // Logged in a day ago with a token that has since expired.
        t.root.preferenceUseCase.setSharedPreference("account_token", "stale-token")
        t.root.preferenceUseCase.setSharedPreference("login_time", System.currentTimeMillis() - 86_400_000L)

        val read = t.answer<GreetingResponse> { t.root.serviceUseCase.getGreeting(null, it) }
        assertEquals(Status.OK, read.status)
        assertEquals("Hello there", read.text)
        assertNotEquals("stale-token", t.pref("account_token"))
    }
}
