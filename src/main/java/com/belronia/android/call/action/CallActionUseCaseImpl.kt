/*
 * Turns the user's choice of a call action into a server request and a local follow-up.
 * executeCallAction picks an action by index from the list that getCallActions delivers, checks
 * the connection for hold and screener, and then calls executeCustomAction. executeCustomAction
 * checks call forwarding and feature credits, sends either the text or the audio URL with the live
 * feature flags to serviceUseCase, and on an OK response hangs up the call and runs
 * handleCallAction in a coroutine. handleCallAction opens a hangup screen, shows the screener, or
 * stores the action and runs the hold script, depending on the computed operation. Each request is
 * keyed by a millisecond timestamp id.
 */
package com.belronia.android.call.action

import android.content.Context
import android.content.Intent

import com.belronia.android.R
import com.belronia.android.call.support.SpeedTestUseCase
import com.belronia.android.common.CallNavigator
import com.belronia.android.common.ScreenNavigator
import com.belronia.android.data.AssistantAudioFile
import com.belronia.android.data.CallAction
import com.belronia.android.data.CustomCallAction
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.firebase.gcm.debug.ScriptManager
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.data.AudioFilesListener
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.ui.HangupActivity
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * All collaborators are injected, and the class keeps no mutable state of its own; the feature
 * flags and the connection state are read fresh on each access.
 */
class CallActionUseCaseImpl(
    private val context: Context,
    private val billingUseCase: BillingUseCase,
    private val firebaseStoreUseCase: FirebaseStoreUseCase,
    private val featureUseCase: FeatureUseCase,
    private val speedTestUseCase: SpeedTestUseCase,
    private val screenNavigator: ScreenNavigator,
    private val callNavigator: CallNavigator,
    private val notifyUseCase: NotificationUseCase,
    private val scriptManager: ScriptManager,
    private val serviceUseCase: ServiceUseCase,
    private val events: EventsUseCase,
    private val prefHelper: PrefHelper
) : CallActionUseCase {

    /**
     * The result arrives asynchronously inside the subscription callback: premium subscribers get
     * the list from the store, and everyone else gets the store's default list.
     */
    override fun getCallActions(refresh: Boolean, listener: (List<CustomCallAction>) -> Unit) {
        billingUseCase.checkSubscription { state ->
            if (state.hasSubscriptionPremium) {
                firebaseStoreUseCase.getCallActions(true, listener)
            } else {
                listener(firebaseStoreUseCase.defaultCallActions)
            }
        }
    }

    override fun executeCallAction(action: Int, number: String?, listener: () -> Unit) {
        // The id is a millisecond timestamp taken before the actions are fetched, so it reflects
        // when the request started. The list is the one the wheel shows (defaults without premium).
        val callActionId = generateCallActionId()
        // The index must be valid for the list returned under the current subscription state, or
        // the lookup throws; the same index can name different actions for premium and non-premium
        // users.
        getCallActions(true) { callActions ->
            val callAction = callActions[action]
            Timber.d("executeCallAction($action)->${callAction.title}")
            // Only hold and screener need a working connection; every other operation skips the
            // check. On failure nothing is sent and the listener is never called.
            if ((callAction.operation == CustomCallAction.Operation.HOLD || callAction.operation == CustomCallAction.Operation.SCREENER) && !checkConnection) {
                events.logEvent("incoming_call_invalid_connection")
                UI.showLongToast(context, R.string.check_connection)
            } else {
                // The feature flags are sampled here, so a flag that changes later does not affect
                // this request.
                executeCustomAction(
                    ExecuteCustomAction(
                        callActionId = callActionId,
                        action = callAction,
                        number = number,
                        stream = isStreaming,
                        record = isRecordingCalls,
                        autoPilot = isAutoPilot,
                        listener = listener
                    )
                )
            }
        }
    }

    /**
     * Sends the "greeting" operation with no message and only the streaming flag; the response is
     * only logged, whatever it is.
     */
    override fun setDefaultAction() {
        val callActionId = generateCallActionId()
        serviceUseCase.setCallAction(callActionId, "greeting", null, isStreaming) { response ->
            Timber.e(response.toString())
        }
    }

    private fun executeCustomAction(action: ExecuteCustomAction) {
        // The event is logged before the forwarding and credit checks, so it is recorded even when
        // the action is then refused.
        events.logEvent(EventData.CALL_ACTION(action.action.title ?: action.action.computeAction()))
        isAbleToUseFeatureOrMsg(action.action) {
            // Runs on a separate thread because it reads account settings and makes a server
            // request.
            Utils.startThread {
                // Mutates the shared action object, so the later screener and hold handlers
                // receive this request's id and number.
                action.action.id = action.callActionId
                action.action.number = action.number
                val assistantVoice = BelroNiaClient.getAccountSetting("assistant_voice", "F")
                // The voice is male only for "M" or "male" in any case; for example, "Male" gives
                // true and "F" gives false.
                val male = assistantVoice.equals(
                    "M",
                    ignoreCase = true
                ) || assistantVoice.equals("male", ignoreCase = true)
                var message = action.action.text
                var audioUrl = action.action.url
                // Only the text or the audio URL is sent, depending on the action type
                if ("audio" == action.action.type) {
                    action.action.text = null
                    message = ""
                } else {
                    action.action.url = null
                    audioUrl = ""
                }
                // Computed after the fields are nulled, so the operation reflects the action as it
                // is sent.
                val operation = CallAction.computeAction(action.action)
                serviceUseCase.setCallAction(
                    activationId = action.callActionId,
                    operation = operation,
                    message = message,
                    language = action.action.language,
                    audio = audioUrl,
                    male = male,
                    stream = action.stream,
                    autoPilot = action.autoPilot,
                    record = action.record
                ) { response ->
                    if (response.isOk) {
                        val hangup = Utils.hangupCall(context)
                        // If the hangup fails, nothing further happens: no follow-up, no listener
                        // call and no toast.
                        if (hangup) {
                            // The listener is invoked right after the launch, without waiting for
                            // handleCallAction to finish.
                            GlobalScope.launch {
                                handleCallAction(action.action)
                            }
                            action.listener.invoke()
                        }
                    } else {
                        UI.showLongToast(context, R.string.error_try_again)
                    }
                }
            }
        }
    }

    /**
     * A null action only logs a warning. An operation other than hangup, screen or hold does
     * nothing.
     */
    fun handleCallAction(callAction: CallAction?) {
        if (callAction == null) {
            Timber.w("handleCallAction: action is null")
        } else {
            val operation = CallAction.computeAction(callAction)
            trace("handleCallAction($operation)")
            if ("hangup" == operation) {
                Timber.d("handleCallAction: hangup()")
                val activity = Intent(context, HangupActivity::class.java)
                activity.putExtra("waiting", true)
                // The new-task flag is needed because the context given to startActivity may not
                // be an Activity.
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(activity)
            } else if ("screen" == operation) {
                // A screen action must be a CustomCallAction, or this cast throws.
                val checkUrl = (callAction as CustomCallAction).url
                if (!checkUrl.isNullOrEmpty()) {
                    // Looks up the audio file whose URL matches and copies its text onto the
                    // action. The screener is shown whether or not a match is found.
                    firebaseStoreUseCase.getAudioFiles(true, object : AudioFilesListener {
                        override fun onAudioFiles(files: List<AssistantAudioFile>) {
                            val found = firebaseStoreUseCase.getAudioFileByUrl(files, checkUrl)
                            if (found != null) {
                                (callAction as CustomCallAction).text = found.text
                            }
                            Timber.d("handleCallAction: screenerShow(callAction) [onAudioFiles] [$checkUrl]")
                            callNavigator.screenerShow(callAction)
                        }
                    })
                } else {
                    Timber.d("handleCallAction: screenerShow(callAction)")
                    callNavigator.screenerShow(callAction)
                }
            } else if ("hold" == operation) {
                Timber.d("handleCallAction: HOLD")
                // Only a CustomCallAction carries the id and number the hold script needs. The
                // action is stored before the script runs.
                if (callAction is CustomCallAction) {
                    callNavigator.storeAction(callAction)
                    scriptManager.runHoldScript(callAction.id, callAction.number)
                }
            }
        }
    }

    private val isStreaming: Boolean get() = featureUseCase.isLive(Feature.AUDIO_STREAM)

    private val isRecordingCalls: Boolean get() = featureUseCase.isLive(Feature.RECORD_CALLS)

    private val isAutoPilot: Boolean get() = featureUseCase.isLive(Feature.AUTO_PILOT)

    /**
     * Runs function only when call forwarding is enabled and the feature for the operation passes
     * the credit check. Without forwarding, the user gets a toast and a setup notification.
     * Operations other than the three listed never run function and show no message.
     */
    private fun isAbleToUseFeatureOrMsg(action: CallAction, function: () -> Unit) {
        if (!prefHelper.isCallForwardingEnabled) {
            screenNavigator.showShortToastCentered(
                R.string.call_assistant_not_activated,
                ScreenNavigator.Position.BELOW_CENTER
            )
            notifyUseCase.showSetupBelroNiaNotification()
        } else {
            val operation = CallAction.computeAction(action)
            when (operation) {
                "hangup" -> hasCreditsToUseFeatureOrMsg(Feature.REPLY_BY_AUDIO, function)
                "screen" -> hasCreditsToUseFeatureOrMsg(Feature.SCREENER, function)
                "hold" -> hasCreditsToUseFeatureOrMsg(Feature.HOLD, function)
            }
        }
    }

    private fun hasCreditsToUseFeatureOrMsg(feature: Feature, function: () -> Unit) {
        // The credit is deducted during this check, before the server request is made, so a later
        // server error does not undo it.
        featureUseCase.hasWithCreditDeduction(feature) { isAbleToUseFeature ->
            isAbleToUseFeatureCallback(isAbleToUseFeature, function)
        }
    }

    /**
     * On refusal, the user sees a toast and a paywall notification, and function is not called.
     */
    private fun isAbleToUseFeatureCallback(isAbleToUseFeature: Boolean, function: () -> Unit) {
        if (isAbleToUseFeature) {
            function()
        } else {
            screenNavigator.showShortToastCentered(
                R.string.credit_exhaustion_feature_denied,
                ScreenNavigator.Position.BELOW_CENTER
            )
            notifyUseCase.showPaywallNotificationOutOfCredits()
        }
    }

    /**
     * Read on every access, so each check reflects the current connection state.
     */
    private val checkConnection: Boolean get() = speedTestUseCase.checkConnection

    private fun trace(trace: String) {
        events.logTrace(trace)
    }

    /**
     * Holds the values captured when the request began, so the worker thread uses those values
     * instead of reading the flags again.
     */
    data class ExecuteCustomAction(
        val callActionId: String,
        val action: CustomCallAction,
        val number: String?,
        val stream: Boolean,
        val record: Boolean,
        val autoPilot: Boolean,
        val listener: () -> Unit,
    )

    /**
     * Two calls within the same millisecond produce the same id.
     */
    private fun generateCallActionId(): String = System.currentTimeMillis().toString()
}
