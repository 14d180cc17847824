/*
 * Keys cleared by a preferences reset; a new list is built on each access.
 */
package com.belronia.libs.recover.storage.pref

object Preferences {

    val resetStrings get() = listOf(
            "sim_id", "call_forwarded", "call_forwarding_test",
            "finished_onboarding2", "started_onboarding", "should_verify_number"
    )

}
