/*
 * Builds screen controllers by combining what the caller owns, such as a Lifecycle, an activity or
 * Context, a view MVC and sometimes an adapter, with collaborators read from a single
 * BoundComponentRoot. Each alloc call constructs a new controller; whether its collaborators are
 * shared between controllers depends on what the root's properties return. Most controllers get
 * hand-picked dependencies, while the connected and screener controllers receive the root itself
 * and pick their own. No call order is required between the alloc methods.
 */
package com.belronia.android.di

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.belronia.android.ui.call.connected.ConnectedController
import com.belronia.android.ui.call.connected.ConnectedControllerImpl
import com.belronia.android.ui.call.connected.ConnectedViewMvc
import com.belronia.android.ui.call.screener.ScreenerController
import com.belronia.android.ui.call.screener.ScreenerControllerImpl
import com.belronia.android.ui.call.screener.ScreenerViewMvc
import com.belronia.android.ui.logs.LogCaptureController
import com.belronia.android.ui.logs.LogCaptureControllerImpl
import com.belronia.android.ui.logs.LogViewMvc
import com.belronia.android.ui.onboarding.StartupController
import com.belronia.android.ui.onboarding.how.classic.HowItWorksAdapter
import com.belronia.android.ui.onboarding.how.classic.HowItWorksController
import com.belronia.android.ui.onboarding.how.classic.HowItWorksControllerImpl
import com.belronia.android.ui.onboarding.how.classic.HowItWorksViewMvc
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallController
import com.belronia.android.ui.onboarding.how.enhanced.DemoCallViewMvc
import com.belronia.android.ui.onboarding.login.LoginWizardControl
import com.belronia.android.ui.onboarding.login.LoginWizardControlImpl
import com.belronia.android.ui.onboarding.login.LoginWizardViewMvc
import com.belronia.android.ui.paywall.PaywallController
import com.belronia.android.ui.paywall.PaywallControllerImpl
import com.belronia.android.ui.paywall.PaywallViewMvc
import com.belronia.android.ui.preference.SettingsPreferenceController
import com.belronia.android.ui.preference.SettingsPreferenceViewMvc
import com.belronia.android.ui.reward.RewardAdController
import com.belronia.android.ui.reward.RewardAdViewMvc

/**
 * The root is the only state; nothing is cached here, so every property is read from the root at
 * the moment an alloc method runs.
 */
class ControllerFactory(
        private val boundComponentRoot: BoundComponentRoot
) {
    /**
     * Takes only a Lifecycle from the caller; permission, navigation, preference and
     * login-verification collaborators all come from the root.
     */
    fun allocStartupController(
            lifecycle: Lifecycle
    ) = StartupController(
        lifecycle,
        boundComponentRoot.boundPermissionUseCase,
        boundComponentRoot.screenNavigator,
        boundComponentRoot.preferenceUseCase,
        boundComponentRoot.verifyLoginUseCase
    )

    /**
     * The parameter is typed Context despite its name, so any Context is accepted. Arguments are
     * positional, so their order must follow LoginWizardControlImpl's constructor.
     */
    fun allocLoginWizardControl(
            activity: Context,
            viewMvc: LoginWizardViewMvc
    ): LoginWizardControl = LoginWizardControlImpl(
        activity,
        viewMvc,
        boundComponentRoot.endpointLoginUseCase,
        boundComponentRoot.boundFirebaseAuthUseCase,
        boundComponentRoot.remoteUseCase,
        boundComponentRoot.boundPermissionUseCase,
        boundComponentRoot.boundDefaultDialerUseCase,
        boundComponentRoot.featureUseCase,
        boundComponentRoot.screenNavigator,
        boundComponentRoot.preferenceUseCase,
        boundComponentRoot.operatorUseCase,
        boundComponentRoot.events,
        boundComponentRoot.fabricUseCase,
        boundComponentRoot.feedbackUseCase
    )

    /**
     * The constructor receives adapter before viewMvc, unlike this method's parameter order; keep
     * positions aligned with HowItWorksControllerImpl when changing either.
     */
    fun allocHowItWorksController(
            activity: AppCompatActivity,
            viewMvc: HowItWorksViewMvc,
            adapter: HowItWorksAdapter
    ): HowItWorksController = HowItWorksControllerImpl(
        activity, adapter, viewMvc,
        boundComponentRoot.screenNavigator, boundComponentRoot.iconUseCase,
        boundComponentRoot.firebaseStoreUseCase, boundComponentRoot.mediaUseCase,
        boundComponentRoot.wheelThemeUseCase,
        boundComponentRoot.preferenceUseCase,
        boundComponentRoot.stringWrapper,
        boundComponentRoot.events
    )

    /**
     * Returns the concrete DemoCallController type; the last argument is read through the root's
     * picturesModule rather than directly from the root.
     */
    fun allocDemoController(
            lifecycle: Lifecycle,
            viewMvc: DemoCallViewMvc
    ) = DemoCallController(
        lifecycle,
        viewMvc,
        boundComponentRoot.boundDefaultDialerUseCase,
        boundComponentRoot.moduleUseCase,
        boundComponentRoot.screenNavigator,
        boundComponentRoot.preferenceUseCase,
        boundComponentRoot.contactsCursorUseCase,
        boundComponentRoot.pictureUseCase,
        boundComponentRoot.picturesModule.loadedPicturesUseCase
    )

    /**
     * Named arguments make the order free; the root's boundAlertUseCase fills both the
     * boundAlertUseCase and the alertUseCase parameters.
     */
    fun allocPaywallController(
            activity: AppCompatActivity,
            viewMvc: PaywallViewMvc
    ): PaywallController = PaywallControllerImpl(
        context = activity,
        viewMvc = viewMvc,
        screenNavigator = boundComponentRoot.screenNavigator,
        rewardUseCase = boundComponentRoot.rewardUseCase,
        subscriptionInfoUseCase = boundComponentRoot.subscriptionInfoUseCase,
        featureUseCase = boundComponentRoot.featureUseCase,
        adsUseCase = boundComponentRoot.adsUseCase,
        boundAlertUseCase = boundComponentRoot.boundAlertUseCase,
        preferenceUseCase = boundComponentRoot.preferenceUseCase,
        events = boundComponentRoot.events,
        stringsWrapper = boundComponentRoot.stringWrapper,
        alertUseCase = boundComponentRoot.boundAlertUseCase,
        remoteUseCase = boundComponentRoot.remoteUseCase
    )

    /**
     * The constructor takes viewMvc before lifecycle, the reverse of this method's parameters.
     */
    fun allocRewardAdController(
            lifecycle: Lifecycle,
            viewMvc: RewardAdViewMvc
    ) = RewardAdController(
        viewMvc,
        lifecycle,
        boundComponentRoot.rewardUseCase,
        boundComponentRoot.adsUseCase,
        boundComponentRoot.screenNavigator,
        boundComponentRoot.videoUseCase,
        boundComponentRoot.preferenceUseCase
    )

    /**
     * The lifecycle is taken from the activity itself rather than passed in; the controller gets
     * the whole root and selects its own dependencies.
     */
    fun allocConnectedController(
            activity: AppCompatActivity,
            viewMvc: ConnectedViewMvc
    ): ConnectedController = ConnectedControllerImpl(
        activity,
        activity.lifecycle,
        boundComponentRoot,
        viewMvc
    )

    /**
     * Like the connected controller it receives the whole root, but the lifecycle comes from the
     * caller and no activity is passed.
     */
    fun allocScreenerController(
            lifecycle: Lifecycle,
            viewMvc: ScreenerViewMvc
    ): ScreenerController = ScreenerControllerImpl(
        lifecycle,
        boundComponentRoot,
        viewMvc
    )

    /**
     * Passes 23 positional arguments, including both boundVerifyNumberUseCase and
     * verifyNumberUseCase, and boundAlertUseCaseRef and screenNavigatorRef instead of the plain
     * properties; order must match SettingsPreferenceController's constructor.
     */
    fun allocSettingsPreferenceController(
            activity: AppCompatActivity,
            viewMvc: SettingsPreferenceViewMvc
    ) = SettingsPreferenceController(
        activity,
        viewMvc,
        boundComponentRoot.boundAlertUseCaseRef,
        boundComponentRoot.events,
        boundComponentRoot.featureUseCase,
        boundComponentRoot.screenNavigatorRef,
        boundComponentRoot.testCallUseCase,
        boundComponentRoot.feedbackUseCase,
        boundComponentRoot.serviceUseCase,
        boundComponentRoot.db,
        boundComponentRoot.preferenceUseCase,
        boundComponentRoot.sharedPreferences,
        boundComponentRoot.prefHelper,
        boundComponentRoot.remoteUseCase,
        boundComponentRoot.callLogUseCase,
        boundComponentRoot.twilioUseCase,
        boundComponentRoot.boundDefaultDialerUseCase,
        boundComponentRoot.moduleUseCase,
        boundComponentRoot.boundVerifyNumberUseCase,
        boundComponentRoot.callForwardingUseCase,
        boundComponentRoot.logoutUseCase,
        boundComponentRoot.verifyNumberUseCase,
        boundComponentRoot.darkModeUseCase
    )

    /**
     * Takes a LogViewMvc such as the one BoundViewMvcFactory.allocLogViewMvc builds, plus log
     * service, log capture, navigation, strings and feedback collaborators.
     */
    fun allocLogCaptureController(
            lifecycle: Lifecycle,
            viewMvc: LogViewMvc
    ): LogCaptureController = LogCaptureControllerImpl(
        lifecycle,
        viewMvc,
        boundComponentRoot.screenNavigator,
        boundComponentRoot.logServiceUseCase,
        boundComponentRoot.logCaptureUseCase,
        boundComponentRoot.stringWrapper,
        boundComponentRoot.feedbackUseCase
    )
}
