/*
 * On any verified-number response, ignores its content and posts a layout refresh onto the setup
 * activity's handler.
 */
package com.belronia.android.ui.onboarding.setup

import com.belronia.android.server.VerifyNumberUseCase

class NewIntentCallback constructor(val activity: SetupActivity) : ((VerifyNumberUseCase.VerifiedNumberResponse) -> Unit) {
    override fun invoke(it: VerifyNumberUseCase.VerifiedNumberResponse) {
        activity.handler.post(NewIntentRunnable(activity))
    }
}
