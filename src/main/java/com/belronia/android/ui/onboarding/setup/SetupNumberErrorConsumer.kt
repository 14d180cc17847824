/*
 * Logs a failed number setup through Timber at error level, including the throwable's message.
 */
package com.belronia.android.ui.onboarding.setup

import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

object SetupNumberErrorConsumer: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e("Failed to setupNumber " + t.message)
    }
}
