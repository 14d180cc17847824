/*
 * Runs call-control actions on the current TwilioCall held in twilioCall: answering or
 * conferencing with a spoken text or audio clip, holding, screening, blocking, bridging an HD call
 * and hanging up. Most actions pick the parent call sid when one is set, or else the call sid,
 * then send a ServiceUseCase request on schedulerPlan's threads and report back through a
 * callback. Every Disposable and Job these requests return is handed to all registered listeners
 * rather than kept here, and listeners also hear every change of twilioCall. A missing conference
 * name ends answer, hold, screenCall and conference(action) without calling onComplete.
 */
package com.belronia.android.call.manager

import com.belronia.android.R
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.data.CustomCallAction
import com.belronia.android.party.firebase.gcm.debug.ScriptManager
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.belronia.libs.recover.device.dialer.CallUseCase
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Job
import timber.log.Timber
import java.util.Locale

class CallManagerUseCaseImpl(
    private val stringWrapper: StringWrapper,
    val twilioPhone: TwilioPhone,
    private val serviceUseCase: ServiceUseCase,
    private val schedulerPlan: SchedulerPlan,
    private val db: CADbAccess,
    val scriptManager: ScriptManager,
    private val callUseCase: CallUseCase
) : BaseObservableImpl<CallManagerUseCase.Listener>(), CallManagerUseCase {

    /**
     * The setter notifies every listener on each assignment, including null and reassigning the
     * same call.
     */
    override var twilioCall: TwilioCall? = null
        set(value) {
            field = value
            for (listener in listeners) {
                listener.onTwilioCallChanged(value)
            }
        }

    /**
     * Nothing here keeps the subscription, so with no listeners registered it is not tracked for
     * disposal.
     */
    private fun addDisposable(disposable: Disposable) {
        for (listener in listeners) {
            listener.onDisposable(disposable)
        }
    }

    /**
     * Same hand-off as addDisposable, but for coroutine Jobs returned by the hangup requests.
     */
    private fun addJob(job: Job) {
        for (listener in listeners) {
            listener.onJob(job)
        }
    }

    private fun call(number: String) {
        callUseCase.callNumber(number)
    }

    /**
     * A null or empty number does nothing, and the call details are kept; otherwise the details
     * are removed from twilioPhone before the number is dialed.
     */
    private fun callHD(number: String?, twilioCall: TwilioCall) {
        if (number.isNullOrEmpty()) {
            return
        }
        twilioPhone.deleteCallDetails(twilioCall)
        call(number)
    }

    override fun answer(text: String, onComplete: (String?) -> Unit) {
        val twilioCall = twilioCall ?: return onComplete("no call details")
        // The parent sid wins when present; with parentCallSid null or "", callSid is sent
        // instead.
        val sid = if (twilioCall.parentCallSid.isNullOrEmpty())
            twilioCall.callSid
        else
            twilioCall.parentCallSid
        // A missing conference name returns without calling onComplete.
        val conferenceName = twilioCall.conferenceName ?: return
        val disposable =
            serviceUseCase.conferenceCustom(
                sid, conferenceName, text as String?, null, twilioCall.language, false
            )
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe({
                    // On an emulator the response counts as success whatever its status.
                    if (Utils.isEmulator() || it.status == Status.OK) {
                        twilioCall.setConference(true)
                        twilioCall.isOnHold = true
                        onComplete(null)
                    } else {
                        // On failure both the hold and conference flags are cleared.
                        twilioCall.isOnHold = false
                        twilioCall.setConference(false)
                        onComplete("Failed to talk to server")
                    }
                }, {
                    onComplete(it.localizedMessage)
                })
        addDisposable(disposable)
    }

    override fun blockNumber(onComplete: (String?) -> Unit) {
        // Without a call, onComplete is never called.
        val twilioCall = twilioCall ?: return
        val disposable = serviceUseCase.blockNumber(twilioCall.contact)
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                if (it == Status.OK) {
                    onComplete(null)
                } else {
                    onComplete("Failed on server")
                }
            }, {
                onComplete(it.localizedMessage)
            })
        addDisposable(disposable)
        // The number is stored locally right after subscribing, without waiting for the server, so
        // it is recorded even when the server reports a failure.
        db.addBlockedNumber(twilioCall.contact)
    }

    /**
     * Returns true whenever a call exists and connectToConference was requested; it says nothing
     * about whether the connection succeeded.
     */
    override fun conference(): Boolean {
        val twilioCall = twilioCall
        if (twilioCall != null) {
            twilioPhone.connectToConference(
                twilioCall.contact, twilioCall.conferenceName
            )
            return true
        } else {
            return false
        }
    }

    override fun connectCallHD(twilioCall: TwilioCall, language: String?, listener: () -> Unit) {
        // conferenceId is preferred over conferenceName; if both are null, no request is made and
        // listener is never called.
        val conference = twilioCall.conferenceId ?: twilioCall.conferenceName
        conference?.let {
            val disposable =
                serviceUseCase.conferenceCustom(
                    twilioCall.callSid, it,
                    stringWrapper.getString(R.string.connecting_call), null, language, false,
                )
                    .subscribeOn(schedulerPlan.subscribeWith)
                    .observeOn(schedulerPlan.observeWith)
                    .subscribe({
                        // listener runs even when the returned number is empty and callHD dials
                        // nothing.
                        callHD(it.number, twilioCall)
                        listener()
                    }, {
                        // Errors are only logged; listener is not called.
                        Timber.e(it.message ?: "connectCall error")
                    })
            addDisposable(disposable)
        }
    }

    override fun hangup(onComplete: (CallManagerUseCase.Status) -> Unit) {
        // With url and language both null, the three-argument hangup uses the default locale for
        // the language.
        hangup(null, null, onComplete)
    }

    override fun hangupWithUrl(url: String, onComplete: (CallManagerUseCase.Status) -> Unit) {
        val twilioCall = twilioCall
        if (twilioCall != null) {
            val sid = if (twilioCall.parentCallSid.isNullOrEmpty())
                twilioCall.callSid
            else
                twilioCall.parentCallSid
            // When isOk() holds but the status is not Status.OK, the call details are still
            // deleted and ENDPOINT_ERROR is reported.
            val job = serviceUseCase.hangup(sid, url, false, { status ->
                if (status.isOk()) {
                    twilioPhone.deleteCallDetails(twilioCall)
                    if (status == Status.OK) {
                        onComplete(CallManagerUseCase.Status.OK)
                    } else {
                        onComplete(CallManagerUseCase.Status.ENDPOINT_ERROR)
                    }
                } else {
                    onComplete(CallManagerUseCase.Status.ERROR(status?.toMessage()))
                }
            }
            )
            addJob(job)
        } else {
            // OK is reported straight away, without any server request.
            hangup()
            onComplete(CallManagerUseCase.Status.OK)
        }
    }

    override fun hold(onComplete: (CallManagerUseCase.Status) -> Unit) {
        // No call gives NOT_YET_READY, while a missing conference name returns silently.
        val twilioCall = twilioCall ?: return onComplete(CallManagerUseCase.Status.NOT_YET_READY)
        val sid =
            if (twilioCall.parentCallSid.isNullOrEmpty()) twilioCall.callSid else twilioCall.parentCallSid
        val conference = twilioCall.conferenceName ?: return
        val answered = twilioCall.isAnswered
        val disposable = serviceUseCase.conference(sid, conference, null, answered, true)
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                // Only on OK are the conference and hold flags set; an endpoint failure leaves
                // them unchanged, unlike answer and conference(action), which clear them.
                if (it == Status.OK) {
                    twilioCall.setConference(true)
                    twilioCall.isOnHold = true
                    onComplete(CallManagerUseCase.Status.OK)
                } else {
                    onComplete(CallManagerUseCase.Status.ENDPOINT_ERROR)
                }
            }, {
                onComplete(CallManagerUseCase.Status.ERROR(it.message))
            })
        addDisposable(disposable)
    }

    override fun screenCall(
        text: String,
        reason: String?,
        flag: Boolean,
        onComplete: (String?) -> Unit
    ) {
        // Both a missing call and a missing conference name return without calling onComplete.
        val twilioCall = twilioCall ?: return
        val sid = if (twilioCall.parentCallSid.isNullOrEmpty())
            twilioCall.callSid
        else
            twilioCall.parentCallSid
        val conferenceName = twilioCall.conferenceName ?: return
        val disposable = serviceUseCase.screenCall(
            sid,
            conferenceName, text, reason
        )
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                if (it == Status.OK) {
                    onComplete(null)
                } else {
                    onComplete("problem with endpoint call")
                }
            }, {
                onComplete(it.message)
            })
        addDisposable(disposable)
    }

    override fun hangup(
        url: String?,
        language: String?,
        onComplete: (CallManagerUseCase.Status) -> Unit
    ) {
        val twilioCall = twilioCall

        // Without call details, any live call in twilioPhone is disconnected and removed locally,
        // with no server request.
        if (twilioCall == null) {
            val currentCall = twilioPhone.currentCall
            if (currentCall != null) {
                currentCall.disconnect()
                twilioPhone.deleteCall(currentCall)
                onComplete(CallManagerUseCase.Status.OK)
                return
            }
            onComplete(CallManagerUseCase.Status.NOT_YET_READY)
            return
        }
        val sid = if (twilioCall.parentCallSid.isNullOrEmpty())
            twilioCall.callSid
        else
            twilioCall.parentCallSid
        // A default locale of English in the US gives "en-US"; a locale with no country gives
        // "en-".
        val useLanguage = language ?: Locale.getDefault().language + "-" + Locale.getDefault().country
        // The voice setting defaults to "F", so male is true only for "M" or "m".
        val assistantVoice = BelroNiaClient.getAccountSetting("assistant_voice", "F")

        val male = "M".equals(assistantVoice, ignoreCase = true)
        val job = serviceUseCase.hangup(sid, url, useLanguage, male, false) { status ->
            if (status.isOk()) {
                // The live call, if any, is disconnected before its details are deleted.
                twilioCall.call?.disconnect()
                twilioPhone.deleteCallDetails(twilioCall)
                if (status == Status.OK) {
                    onComplete(CallManagerUseCase.Status.OK)
                } else {
                    // On an emulator a non-OK but accepted status runs the scripted hangup with
                    // callSid, not the parent sid, and reports OK.
                    if (Utils.isEmulator()) {
                        scriptManager.runHangup(twilioCall.callSid)
                        onComplete(CallManagerUseCase.Status.OK)
                    } else {
                        onComplete(CallManagerUseCase.Status.ENDPOINT_ERROR)
                    }
                }
            } else {
                // On an emulator even a failed status deletes the call details and reports OK.
                if (Utils.isEmulator()) {
                    twilioPhone.deleteCallDetails(twilioCall)
                    onComplete(CallManagerUseCase.Status.OK)
                } else {
                    onComplete(CallManagerUseCase.Status.ERROR(status?.toMessage()))
                }
            }
        }
        addJob(job)
    }

    override fun conference(action: CustomCallAction, onComplete: (String?) -> Unit) {
        val twilioCall = twilioCall ?: return onComplete("no call details")
        val sid = if (twilioCall.parentCallSid.isNullOrEmpty())
            twilioCall.callSid
        else
            twilioCall.parentCallSid
        val conferenceName = twilioCall.conferenceName ?: return
        val audioFile: String?
        val text: String?
        if (action.type == "audio") {
            audioFile = action.url
            text = null
        } else {
            audioFile = null
            text = action.text
        }
        // Unlike answer, which always passes false, this passes the call's isAnswered state.
        val disposable = serviceUseCase.conferenceCustom(
            sid, conferenceName, text as String?,
            audioFile, action.language, twilioCall.isAnswered
        )
            .subscribeOn(schedulerPlan.subscribeWith)
            .observeOn(schedulerPlan.observeWith)
            .subscribe({
                // There is no emulator bypass here, so only Status.OK sets the conference and hold
                // flags.
                if (it.status == Status.OK) {
                    twilioCall.setConference(true)
                    twilioCall.isOnHold = true
                    onComplete(null)
                } else {
                    twilioCall.isOnHold = false
                    twilioCall.setConference(false)
                    onComplete("Failed to talk to server")
                }
            }, {
                onComplete(it.localizedMessage)
            })
        addDisposable(disposable)
    }
}
