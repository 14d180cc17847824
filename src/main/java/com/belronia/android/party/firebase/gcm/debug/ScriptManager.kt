/*
 * Contract for emulator-only scripted call scenarios driven by fake push payloads.
 */
package com.belronia.android.party.firebase.gcm.debug

interface ScriptManager {
    fun runScreenerScriptIfEmulator(id: String?, from: String?)
    fun runHoldScript(id: String?, from: String?)
    fun runHangup(callSid: String)
}
