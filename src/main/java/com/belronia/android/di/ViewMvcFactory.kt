/*
 * Builds the view-MVC objects for the paywall, reward ad, onboarding, settings, login, screener
 * and connected-call screens, returning each as its interface type. Most methods pass the
 * inherited getInflater(parent) result and the same parent to the implementation. The screener and
 * connected views also receive the one animationUseCase held by the factory, so both share it. The
 * settings and login views wrap an existing root they are given and receive no inflater.
 */
package com.belronia.android.di

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.preference.PreferenceFragmentCompat

import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.ui.call.connected.ConnectedViewMvc
import com.belronia.android.ui.call.connected.ConnectedViewMvcImpl
import com.belronia.android.ui.call.screener.ScreenerViewMvc
import com.belronia.android.ui.call.screener.ScreenerViewMvcImpl
import com.belronia.android.ui.onboarding.how.classic.HowItWorksFragmentViewMvc
import com.belronia.android.ui.onboarding.how.classic.HowItWorksFragmentViewMvcImpl
import com.belronia.android.ui.onboarding.how.classic.HowItWorksViewMvc
import com.belronia.android.ui.onboarding.how.classic.HowItWorksViewMvcImpl
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallViewMvc
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallViewMvcImpl
import com.belronia.android.ui.onboarding.login.LoginWizardViewMvc
import com.belronia.android.ui.onboarding.login.LoginWizardViewMvcImpl
import com.belronia.android.ui.paywall.PaywallViewMvc
import com.belronia.android.ui.paywall.PaywallViewMvcImpl
import com.belronia.android.ui.preference.SettingsPreferenceViewMvc
import com.belronia.android.ui.preference.SettingsPreferenceViewMvcImpl
import com.belronia.android.ui.reward.RewardAdViewMvc
import com.belronia.android.ui.reward.RewardAdViewMvcImpl

/**
 * The inflater goes only to CommonFactory; this class keeps just the animation use case, for the
 * two call views.
 */
open class ViewMvcFactory(
    inflater: LayoutInflater,
    private val animationUseCase: AnimationUseCase
) : CommonFactory(inflater) {

    fun allocPaywallViewMvc(parent: ViewGroup?): PaywallViewMvc {
        return PaywallViewMvcImpl(getInflater(parent), parent)
    }

    fun allocRewardAdViewMvc(parent: ViewGroup?): RewardAdViewMvc {
        return RewardAdViewMvcImpl(getInflater(parent), parent)
    }

    fun allocHowItWorksViewMvc(parent: ViewGroup?): HowItWorksViewMvc {
        return HowItWorksViewMvcImpl(getInflater(parent), parent)
    }

    fun allocHowItWorksFragmentViewMvc(parent: ViewGroup?): HowItWorksFragmentViewMvc {
        return HowItWorksFragmentViewMvcImpl(getInflater(parent), parent)
    }

    fun allocDemoViewMvc(parent: ViewGroup?): DemoCallViewMvc {
        return DemoCallViewMvcImpl(getInflater(parent), parent)
    }

    /**
     * Takes the preference fragment itself instead of a parent group, so no inflater is involved.
     */
    fun allocSettingsPreferenceViewMvc(rootView: PreferenceFragmentCompat): SettingsPreferenceViewMvc {
        return SettingsPreferenceViewMvcImpl(rootView)
    }

    /**
     * Needs a non-null root group, unlike the inflating methods, whose parent may be null.
     */
    fun allocLoginWizardViewMvc(rootView: ViewGroup): LoginWizardViewMvc {
        return LoginWizardViewMvcImpl(rootView)
    }

    /**
     * Passes along the factory's shared animationUseCase, as allocConnectedViewMvc does too.
     */
    fun allocScreenerViewMvc(parent: ViewGroup?): ScreenerViewMvc {
        return ScreenerViewMvcImpl(getInflater(parent), parent, animationUseCase)
    }

    fun allocConnectedViewMvc(parent: ViewGroup?): ConnectedViewMvc {
        return ConnectedViewMvcImpl(getInflater(parent), parent, animationUseCase)
    }
}
