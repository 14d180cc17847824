/*
 * Singleton function object constructing a new CAInCallServiceController on every invoke.
 */
package com.belronia.android.di

import com.belronia.android.call.detect.CAInCallServiceController

internal object InCallServiceControllerProvider : () -> CAInCallServiceController {

    override fun invoke() = CAInCallServiceController()
}
