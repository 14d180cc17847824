/*
 * Shows the user-info bitmap as the setup activity's header icon.
 */
package com.belronia.android.ui.onboarding.setup

import com.belronia.android.storage.pref.UserInfoUseCase

class ConfigureUserInfoRunnable constructor(val activity: SetupActivity, val result: UserInfoUseCase.Result): Runnable {
    override fun run() {
        // The tint is cleared first so the bitmap keeps its own colours.
        activity.headerIcon.imageTintList = null
        activity.headerIcon.setImageBitmap(result.bitmap)
    }
}
