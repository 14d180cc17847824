/*
 * Compares a phone number with a stored test number after converting both to international form,
 * and detects an emulator by matching the build fingerprint against fixed patterns.
 */
package com.belronia.android.common

import android.content.Context
import android.os.Build

import com.belronia.android.utils.PhoneUtils
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class GlobalUseCaseImpl(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase
) : GlobalUseCase {

    override fun isOurTestNumber(number: String?): Boolean {
        val our_number = Utils.getInternationalNumber(context, number)
        // The second argument is the fallback when the preference is unset; if the lookup still
        // yields null the check returns false.
        val our_test_number =
            preferenceUseCase.getSharedPreference("test_number", "+15555550100")
        return our_test_number?.let {
            val testINumber = Utils.getInternationalNumber(context, our_test_number)
            // A null number gives false even though it was already passed through the conversion
            // above.
            number != null && PhoneUtils.match(
                our_number,
                testINumber
            )
        } ?: false
    }

    /**
     * Computed on first access and then cached for the life of this instance.
     */
    override val isEmulator: Boolean by lazy {
        Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("sdk_google")
                || Build.FINGERPRINT.contains("sdk_gphone")
    }
}
