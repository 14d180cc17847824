package com.belronia.android.storage.pref

import androidx.test.core.app.ApplicationProvider
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCaseImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefHelperImplTest {
    private val prefs = PreferenceUseCaseImpl(ApplicationProvider.getApplicationContext(), emptyList())

    private val auth = object : FirebaseAuthUseCase {
        override var phoneNumber: String? = null
        override val photoUrl: String? = null
        override fun requestAuthToken(listener: (FirebaseAuthUseCase.TokenResponse) -> Unit) = Unit
    }

    private val remote = object : FirebaseRemoteUseCase {
        val enabled = mutableSetOf<String>()
        override val twilioDebug = false
        override fun subscribe() = Unit
        override fun fetch() = Unit
        override fun getBoolean(key: String) = key in enabled
        override fun getLong(key: String) = 0L
        override fun getString(key: String) = ""
        override fun hasString(key: String) = false
        override fun ensureInitialized(listener: (Boolean) -> Unit) = listener(true)
    }

    private val helper: PrefHelper = PrefHelperImpl(prefs, remote, auth)

    @Test
    fun accountFollowsTheStoredAccountId() {
        assertFalse(helper.hasAccount)
        prefs.setSharedPreference("account_id", "acc-1")
        assertTrue(helper.hasAccount)
        assertEquals("acc-1", helper.accountId)
    }

    @Test
    fun hostNumberPrefersTheSignedInNumberUnlessBlank() {
        prefs.setSharedPreference("phone_number", "+15550000001")
        auth.phoneNumber = "+15550000002"
        assertEquals("+15550000002", helper.hostPhoneNumber)
        auth.phoneNumber = " "
        assertEquals("+15550000001", helper.hostPhoneNumber)
    }

    @Test
    fun callForwardingNeedsBothTheForwardAndItsTest() {
        prefs.setSharedPreference("call_forwarded", true)
        assertFalse(helper.isCallForwardingEnabled)
        prefs.setSharedPreference("call_forwarding_test", true)
        assertTrue(helper.isCallForwardingEnabled)
    }

    @Test
    fun aFeatureIsElectedAndEnabledByItsOwnKeys() {
        assertFalse(helper.isPrefElected(Feature.VIDEO))
        prefs.setSharedPreference("feature_video", true)
        assertTrue(helper.isPrefElected(Feature.VIDEO))

        assertFalse(helper.isRemoteEnabled(Feature.VIDEO))
        remote.enabled += "video"
        assertTrue(helper.isRemoteEnabled(Feature.VIDEO))
    }

    @Test
    fun theCarrierIsTheTypeNamedByTheStoredCarrierName() {
        assertNull(helper.carrier)
        helper.setCarrierName("Sprint")
        assertEquals(CarrierType.SPRINT, helper.carrier)
    }
}
