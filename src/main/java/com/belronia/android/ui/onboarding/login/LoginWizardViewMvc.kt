/*
 * Contract between login view and controller: taps reach Listener callbacks, and the controller
 * toggles the login button.
 */
package com.belronia.android.ui.onboarding.login

import com.belronia.libs.recover.common.observable.ObservableViewMvc

interface LoginWizardViewMvc : ObservableViewMvc<LoginWizardViewMvc.Listener> {

    interface Listener {
        fun onLoginClicked()
        fun onDeveloperClicked()
        fun onFeedbackClicked()
    }

    fun loginButtonEnable(enable: Boolean)
}
