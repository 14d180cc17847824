package com.belronia.android.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountLoginTest {

    /** Login wizard's server step: create account, then login; the answer lands in prefs and DB. */
    @Test
    fun createAccountThenLoginFillsPrefsAndDatabase() {
        val t = ServerTestApp("+15551110001")
        t.createAndLogin {
            t.backend.seed("""{"accounts":[{"uid":"+15551110001","email":"ann@example.org","name":"Ann Lee",
                "blocked":["+15550002222"],"verified_numbers":[{"number":"+15551110001","default":true}]}]}""")
        }
        val accountId = t.pref("account_id")!!
        assertTrue(accountId.isNotEmpty())
        assertTrue(t.pref("account_token")!!.isNotEmpty())
        assertEquals("ann@example.org", t.pref("email"))
        assertEquals("+15551110001", t.pref("default_number"))
        assertEquals(listOf("+15551110001"), t.root.CADbAccess.readVerifiedNumbers().map { it.number })
        assertTrue(t.root.CADbAccess.hasBlockedNumber("+15550002222"))
    }

    /** A later login keeps the account's start, from which the free period counts. */
    @Test
    fun loginAgainKeepsTheAccountStart() {
        val t = ServerTestApp("+15551110002")
        t.createAndLogin()
        val created = t.root.preferenceUseCase.getLongSharedPreference("account_created")
        Thread.sleep(1_100)
        t.createAndLogin()
        assertEquals(created, t.root.preferenceUseCase.getLongSharedPreference("account_created"))
    }
}
