/*
 * Refreshes the setup activity's layout, passing false to onUpdateLayout.
 */
package com.belronia.android.ui.onboarding.setup

class NewIntentRunnable constructor(val activity: SetupActivity): Runnable {
    override fun run() {
        activity.onUpdateLayout(false)
    }
}
