/*
 * Declares a test-number check and an emulator flag for callers.
 */
package com.belronia.android.common

interface GlobalUseCase {
    fun isOurTestNumber(number: String?): Boolean
    val isEmulator: Boolean
}
