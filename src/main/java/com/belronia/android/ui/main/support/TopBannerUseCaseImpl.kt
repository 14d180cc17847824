/*
 * Decides which single message the app's top banner shows and connects its buttons to navigation,
 * ads, surveys, permission checks and app updates. checkTopBannerDisplay runs computeTopBanner,
 * which reads stored preferences plus asynchronous update and feature checks and reports a Result,
 * sometimes two, each turned into text and button actions through showBanner. Call log sync
 * failures set a flag that later yields a sync banner, and install-state updates show update
 * progress directly. topBanner must be attached before results arrive, and onDestroy undoes the
 * registrations made at construction.
 */
package com.belronia.android.ui.main.support

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.party.appupdate.AppUpdateUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.feedback.BoundFeedbackUseCase
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.welmeno.materialcomponents.Banner
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.model.InstallStatus
import timber.log.Timber
import java.util.concurrent.TimeUnit

class TopBannerUseCaseImpl(
    private val featureUseCase: FeatureUseCase, private val preferenceUseCase: PreferenceUseCase,
    private val permissionUseCase: BoundPermissionUseCase, private val feedbackUseCase: BoundFeedbackUseCase,
    private val rewardUseCase: RewardUseCase, private val adsUseCase: AdsUseCase, private val stringWrapper: StringWrapper,
    private val events: EventsUseCase, private val screenNavigator: BoundScreenNavigator, private val callLogUseCase: CallLogUseCase,
    private val appUpdateUseCase: AppUpdateUseCase
) : TopBannerUseCase, CallLogUseCase.Listener, AppUpdateUseCase.Listener {
    /**
     * Set from outside; while null, showBanner and dismiss do nothing, so results that arrive
     * before it is attached are lost.
     */
    override var topBanner: Banner? = null

    /**
     * Registered on the reward ad controller only when that controller is first created, so
     * setting it later does not reach an existing controller; onDestroy unregisters whatever value
     * it holds at that time.
     */
    override var adsListener: AdsUseCase.ControllerListener? = null
    private var mRewardAdController: AdsUseCase.Controller? = null

    /**
     * Keeps the sync banner to once per instance; it is never reset here, even though syncFailure
     * also stays true.
     */
    private var showedSyncDefaultDialerMessage = false
    var syncFailure = false

    /**
     * Outcome of computeTopBanner; ACTIVATION_PENDING shows nothing, NONE dismisses the banner,
     * and each other value has its own banner.
     */
    enum class Result {
        NONE, ACTIVATION_NEEDED, ACTIVATION_PENDING, SYNC_FAILURE,
        CREDITS_NEEDED, SURVEY_NEEDED, UNINSTALL_READY, APP_UPDATE_AVAILABLE
    }

    /**
     * Account age, measured from the account_created preference, after which a survey may be
     * asked: 30 days normally, 3 minutes when the ads use case is in testing mode. It is read once
     * at construction, so later changes to testing mode do not affect it.
     */
    private val SURVEY_POST_TRIGGER = if (backdoorActivated) TimeUnit.MINUTES.toMillis(3)
        else TimeUnit.DAYS.toMillis(30)
    /**
     * Minimum gap between survey prompts: 14 days normally, 3 hours in testing mode, also fixed at
     * construction.
     */
    private val SURVEY_RECENT_TRIGGER = if (backdoorActivated) TimeUnit.HOURS.toMillis(3)
        else TimeUnit.DAYS.toMillis(14)
    private val backdoorActivated: Boolean get() = adsUseCase.isTestingMode
    /**
     * True when the stored token of the last shown opinion survey equals the token reported now,
     * so a new token makes the survey eligible again.
     */
    private val showedSurvey: Boolean
        get() = feedbackUseCase.querySurveyToken(FeedbackUseCase.Survey.SURVEY_OPINION) ==
                preferenceUseCase.getSharedPreference("opinion_survey_token_showed")
    private val showedSurveyQuestionRecently: Boolean
        get() {
            val recentTime = preferenceUseCase.getLongSharedPreference("opinion_survey_last_request")
            // Example: with the last request 10 days ago and the normal 14-day gap, 10 < 14 days,
            // so this is true and the survey is held back.
            return System.currentTimeMillis() - recentTime < SURVEY_RECENT_TRIGGER
        }

    private val surveyNeeded: Boolean
        get() {
            val createdTime = preferenceUseCase.getLongSharedPreference("account_created")
            // Example: an account created 31 days ago exceeds the normal 30 days, so a survey is
            // needed.
            return System.currentTimeMillis() - createdTime > SURVEY_POST_TRIGGER
        }

    /**
     * Both registrations last for the object's lifetime; onDestroy is the only place that removes
     * them.
     */
    init {
        callLogUseCase.registerListener(this)
        appUpdateUseCase.registerListener(this)
    }

    /**
     * Checks run in priority order: no stored forwarding test, forwarding off, then the
     * asynchronous update and feature checks. The early returns stop any later result from being
     * reported.
     */
    private fun computeTopBanner(listener: (result: Result) -> Unit) {
        // With no stored forwarding test result yet, activation is still pending, and the caller
        // ignores that result.
        if (!preferenceUseCase.exists("call_forwarding_test")) {
            listener(Result.ACTIVATION_PENDING); return
        }
        val isForwarding = preferenceUseCase.getBooleanSharedPreference("call_forwarding_test", false)
        if (!isForwarding) {
            // With forwarding off, the just_did_uninstall_prep flag selects the uninstall
            // confirmation instead of the activation prompt.
            if (preferenceUseCase.getBooleanSharedPreference("just_did_uninstall_prep", false)) {
                listener(Result.UNINSTALL_READY)
            } else {
                listener(Result.ACTIVATION_NEEDED)
            }
            return
        }

        // The listener can get two results from one call: one from this update check, only when an
        // update is available, and one from the feature query below. Whichever callback arrives
        // last decides what the banner shows.
        appUpdateUseCase.registerAndCheckUpdates { updateAvailable ->
            if (updateAvailable) listener(Result.APP_UPDATE_AVAILABLE)
        }

        Timber.d("ShowedSurvey=$showedSurvey, recent=$showedSurveyQuestionRecently, surveyNeeded=$surveyNeeded")

        // Users who cannot use the feature get the credits banner. Otherwise the sync failure is
        // checked first, then the survey, and NONE is reported last.
        featureUseCase.queryCanUse { canUse ->
            if (canUse) {
                if (syncFailure && !showedSyncDefaultDialerMessage) {
                    // The flag is set before reporting so that later calls do not show the sync
                    // banner again.
                    showedSyncDefaultDialerMessage = true
                    listener(Result.SYNC_FAILURE)
                } else if (!showedSurvey && !showedSurveyQuestionRecently && surveyNeeded) {
                    listener(Result.SURVEY_NEEDED)
                    // Stored when the prompt is reported, not when the user answers, so the 14-day
                    // gap starts even if the user cancels.
                    preferenceUseCase.setSharedPreference("opinion_survey_last_request",
                        System.currentTimeMillis())
                } else {
                    listener(Result.NONE)
                }
            } else {
                listener(Result.CREDITS_NEEDED)
            }
        }
    }

    /**
     * The lock covers only this call; callbacks delivered after it returns run outside it.
     */
    @Synchronized
    override fun checkTopBannerDisplay() {
        computeTopBanner { result ->
            when (result) {
                Result.ACTIVATION_PENDING -> {} // Do nothing
                Result.APP_UPDATE_AVAILABLE -> showBanner(
                    stringWrapper.getString(R.string.info_update_available),
                    stringWrapper.getString(R.string.info_update),
                    { events.logEvent("banner_app_update")
                        appUpdateUseCase.onUpdate()
                        dismiss()
                    },
                    stringWrapper.getString(R.string.info_later),
                    {
                        dismiss()
                    }
                )
                // The left button opens help and the right button opens the troubleshooting page;
                // both then close the banner.
                Result.ACTIVATION_NEEDED -> showBanner(
                    stringWrapper.getString(R.string.banner_call_forwarding_not_setup),
                    stringWrapper.getString(R.string.banner_contact_us),
                    {
                        feedbackUseCase.showNeedHelp()
                        dismiss()
                    },
                    stringWrapper.getString(R.string.button_troubleshoot),
                    { events.logEvent("banner_test_troubleshoot")
                        screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.OnboardingTroubleshoot())
                        dismiss()
                    }
                )
                // Only the right OK button has text; the null left action makes showBanner fall
                // back to a plain dismiss.
                Result.UNINSTALL_READY -> showBanner(
                    stringWrapper.getString(R.string.banner_uninstall_ready),
                    null,
                    null,
                    stringWrapper.getString(R.string.ok),
                    { events.logEvent("banner_uninstall_ready_ok")
                        dismiss()
                    }
                )
                Result.SYNC_FAILURE -> {
                    val message = StringBuilder()
                        .apply {
                            // Always true inside this branch, so the failure message always comes
                            // before the explanation, joined by a space.
                            if (result == Result.SYNC_FAILURE) {
                                append(stringWrapper.getString(R.string.banner_sync_failure_message)).append(" ")
                            }
                        }
                        .append(stringWrapper.getString(R.string.banner_sync_explain))
                        .toString()
                    showBanner(
                        message,
                        stringWrapper.getString(R.string.dialog_no_thank_you),
                        { events.logEvent("sync_banner_dismiss")
                            dismiss()
                        },
                        stringWrapper.getString(R.string.dialog_grant),
                        { events.logEvent("sync_banner_retry")
                            // Grant asks the permission use case to check again, then closes the
                            // banner.
                            permissionUseCase.check()
                            dismiss()
                        }
                    )
                }
                Result.CREDITS_NEEDED -> {
                    val negativeText = stringWrapper.getString(R.string.subscribe)
                    // The reward ad is loaded once and kept, so repeated credits banners reuse it;
                    // if loading returns null, the next credits banner tries again.
                    if (mRewardAdController == null) {
                        mRewardAdController = adsUseCase.loadRewardAd()?.apply {
                            adsListener?.let { registerListener(it) }
                        }
                    }
                    showBanner(
                        rewardUseCase.msgPaywallAskCreditsAbbreviated,
                        stringWrapper.getString(R.string.watch_ad),
                        { events.logEvent("banner_watch_reward_ad")
                            adsUseCase.showRewardAd(mRewardAdController)
                            dismiss()
                        }, negativeText,
                        { screenNavigator.showPaywallActivity("banner", 0, false)
                            dismiss()
                        }
                    )
                }
                Result.SURVEY_NEEDED -> {
                    showBanner(
                        stringWrapper.getString(R.string.banner_show_survey_desc),
                        stringWrapper.getString(android.R.string.cancel),
                        {
                            dismiss()
                        },
                        stringWrapper.getString(android.R.string.ok),
                        {
                            FeedbackUseCase.Survey.SURVEY_OPINION.let { survey ->
                                if (feedbackUseCase.showSurvey(survey)) {
                                    preferenceUseCase.setSharedPreference("opinion_survey_token_showed",
                                        feedbackUseCase.querySurveyToken(survey))
                                }
                            }
                            dismiss()
                        }
                    )
                }
                else -> {
                    dismiss()
                }
            }
        }
    }

    /**
     * Only records the failure. The banner appears on a later checkTopBannerDisplay, at most once,
     * and only if the feature is usable.
     */
    override fun onCallLogSyncFailed() {
        syncFailure = true
    }

    /**
     * Updates the one banner in place. A null action becomes a plain dismiss, while null text is
     * passed on unchanged. show is called only when the banner is hidden, so a later result
     * replaces the content of a banner already on screen.
     */
    internal fun showBanner(contentText: String, leftButtonText: String?,
                            leftButtonAction: (() -> Unit)?, rightButtonText: String?,
                            rightButtonAction: (() -> Unit)?) {
        topBanner?.let { banner ->
            banner.setContentText(contentText)
            banner.setLeftButtonText(leftButtonText)
            banner.setRightButtonText(rightButtonText)
            if (leftButtonAction != null) {
                banner.setLeftButtonAction(leftButtonAction)
            } else {
                banner.setLeftButtonAction { banner.dismiss() }
            }
            if (rightButtonAction != null) {
                banner.setRightButtonAction(rightButtonAction)
            } else {
                banner.setRightButtonAction { banner.dismiss() }
            }
            if (!banner.isShown) banner.show()
        }
    }

    internal fun dismiss() {
        topBanner?.dismiss()
    }

    /**
     * Destroys the reward ad controller and removes adsListener from it, then unregisters the two
     * listeners added in init; the controller reference itself is not cleared.
     */
    override fun onDestroy() {
        mRewardAdController?.apply {
            onDestroy()
            adsListener?.let { unregisterListener(it) }
        }
        callLogUseCase.unregisterListener(this)
        appUpdateUseCase.unregisterListener(this)
    }

    /**
     * Progress states (DOWNLOADING, INSTALLING, PENDING) show text with no buttons. DOWNLOADED
     * offers a restart, INSTALLED unregisters from update checks on OK, and UNKNOWN and FAILED
     * offer OK. Any other status is only logged.
     */
    override fun onStateUpdated(state: InstallState) {
        when(state.installStatus()) {
            InstallStatus.DOWNLOADED ->
                showBanner(stringWrapper.getString(R.string.info_updated_message),
                    null, null,
                    stringWrapper.getString(R.string.info_restart),
                    { appUpdateUseCase.restart()
                        dismiss()
                    }
                )
            InstallStatus.DOWNLOADING -> showBanner(
                stringWrapper.getString(R.string.info_downloading),
                null, null, null, null)
            InstallStatus.UNKNOWN, InstallStatus.FAILED -> showBanner(
                stringWrapper.getString(R.string.info_failed),
                null, null, stringWrapper.getString(R.string.ok), { dismiss() })
            InstallStatus.INSTALLED -> showBanner(
                stringWrapper.getString(R.string.info_installed),
                null, null, stringWrapper.getString(R.string.ok), { appUpdateUseCase.unregister()
                dismiss()
            })
            InstallStatus.INSTALLING -> showBanner(
                stringWrapper.getString(R.string.info_installing),
                null, null, null, null)
            InstallStatus.PENDING ->
                showBanner(stringWrapper.getString(R.string.info_pending),
                    null, null, null, null)
            else -> Timber.d("AppUpdateCase : Should restart ")
        }
    }

}
