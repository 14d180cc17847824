/*
 * Posts a header-icon update onto the setup activity's handler for each non-null user-info result;
 * null results are dropped.
 */
package com.belronia.android.ui.onboarding.setup

import com.belronia.android.storage.pref.UserInfoUseCase

class ConfigureUserInfoCallback constructor(val activity: SetupActivity) : ((UserInfoUseCase.Result?) -> Unit) {
    override fun invoke(result: UserInfoUseCase.Result?) {
        if (result != null) {
            activity.handler.post(ConfigureUserInfoRunnable(activity, result))
        }
    }
}
