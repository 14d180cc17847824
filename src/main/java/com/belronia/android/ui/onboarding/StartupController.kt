/*
 * Sends the user to the first unfinished onboarding step, chosen from flags in shared preferences.
 * The controller watches the given lifecycle: on create it derives one flag, and on each resume it
 * opens the next step with request code 1. Results come back through onActivityResult. A cancel
 * with a screen index clears the flag of the step before it, so the next resume reopens that step.
 * A cancel with no usable index, or a result for another request code, finishes the host.
 */
package com.belronia.android.ui.onboarding

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.VerifyLoginUseCase
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.ui.onboarding.data.OnboardingScreen
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber

class StartupController(
    lifecycle: Lifecycle,
    private val permissionUseCase: BoundPermissionUseCase,
    private val screenNavigator: BoundScreenNavigator,
    private val preferenceUseCase: PreferenceUseCase,
    private val verifyLoginUseCase: VerifyLoginUseCase
) : LifecycleObserver {

    init {
        lifecycle.addObserver(this)
    }

    private var demoUninstallDone: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("demo_uninstall", false)
        set(value) {
            preferenceUseCase.setSharedPreference("demo_uninstall", value)
        }

    /**
     * This flag means the slides are already passed. computeScreen opens the slides while it is
     * false, and cancelling personalization sets it back to false.
     */
    private var shouldShowWelcomeSlides: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("welcome_slides", false)
        set(value) {
            preferenceUseCase.setSharedPreference("welcome_slides", value)
        }

    private val hasAccount: Boolean
        get() = Utils.hasAccount(preferenceUseCase)

    private var shouldShowPersonalization: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("personalization_completed2", false)
        set(value) {
            preferenceUseCase.setSharedPreference("personalization_completed2", value)
        }

    private var shouldShowHowItWorks: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("welcome_screen2", false)
        set(value) {
            preferenceUseCase.setSharedPreference("welcome_screen2", value)
        }

    private val setupFinished: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("finished_onboarding2", false)

    private val voicemailDone: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("voicemail_will_done_later", false)

    private val allPermissionsGranted: Boolean
        get() = permissionUseCase.areAllPermissionsGranted

    /**
     * Checks the flags in a fixed order and opens only the first unmet step. Every step after the
     * slides also needs all permissions and an account, or login is shown instead. Example: slides
     * passed, permissions and account present, personalization and how-it-works done but setup not
     * finished, so the setup screen opens.
     */
    private fun computeScreen() {
        if (!shouldShowWelcomeSlides) {
            Timber.d("showWelcomeSlidesActivity")
            screenNavigator.showWelcomeSlidesActivity(1)
        } else if (allPermissionsGranted && hasAccount) {
            if (!shouldShowPersonalization) {
                Timber.d("showPersonalizationActivity")
                screenNavigator.showPersonalizationActivity(1)
            } else if (!shouldShowHowItWorks) {
                Timber.d("showHowItWorksActivity")
                screenNavigator.showHowItWorksActivity(1)
            } else if (!setupFinished) {
                Timber.d("showSetupActivity")
                screenNavigator.showSetupActivity(1)
            } else if (!demoUninstallDone) {
                Timber.d("showDemoUninstall")
                screenNavigator.showDemoUninstallActivity(1)
            } else if (!voicemailDone) {
                Timber.d("showRecordingActivity")
                screenNavigator.showRecordingActivity(true, 1)
            } else {
                Timber.d("showMainActivity")
                // Only this branch leaves onboarding: it renews login if needed, opens the main
                // screen and finishes the host.
                verifyLoginUseCase.renewLoginCredentialsIfNeeded()
                screenNavigator.showMainActivity()
                screenNavigator.finish()
            }
        } else {
            Timber.d("showLoginActivity")
            screenNavigator.showLoginActivity(1)
        }
    }

    // marks the demo uninstall step as done once setup and voicemail are done
    private fun fixupPref() {
        // Without this, a user with setup and voicemail done but no demo flag would hit the demo
        // uninstall branch, which computeScreen checks before voicemail.
        if (setupFinished && voicemailDone) {
            demoUninstallDone = true
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult($requestCode, $resultCode)")

        // Request code 1 matches every navigator call in computeScreen. RESULT_OK changes nothing
        // here, so the following onResume picks the next screen from whatever flags the finished
        // step stored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // nothing
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // This is null when no data came back and -1 when the extra is absent; both fall
                // to the else branch and finish the host.
                val screen = data?.getIntExtra("extra_screen", -1)
                if (screen != null && screen >= 0) {
                    // going back resets the step before the cancelled screen
                    when (OnboardingScreen.from(screen)) {
                        // nothing comes before the slides: going back from them closes startup
                        OnboardingScreen.WELCOME_SLIDES -> screenNavigator.finish()
                        OnboardingScreen.PERSONALIZATION -> shouldShowWelcomeSlides = false
                        OnboardingScreen.HOW_IT_WORKS -> shouldShowPersonalization = false
                        OnboardingScreen.SETUP -> shouldShowHowItWorks = false
                        else -> {
                        }
                    }
                } else {
                    screenNavigator.finish()
                }
            }
        } else {
            screenNavigator.finish()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        fixupPref()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        computeScreen()
    }
}
