package com.belronia.android.ui.call.screener

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.CallNavigator
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.contact.BoundContactAccess
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.data.ScreenCallAction
import com.belronia.android.device.audio.AudioUseCase
import com.belronia.android.di.BoundComponentRoot
import com.belronia.android.event.ScreenerRepeatEvent
import com.belronia.android.event.ScreenerTextEvent
import com.belronia.android.event.TwilioConfirmEvent
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.storage.data.ScreenActionsListener
import com.belronia.android.ui.call.common.CallControllerImpl
import com.belronia.android.ui.call.smart.SmartReplyUseCase
import com.belronia.android.ui.call.stream.AudioStreamHandlerImpl
import com.belronia.android.ui.call.stream.AudioStreamUseCase

import io.reactivex.rxjava3.disposables.Disposable

import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * Controller of the live screener screen: shows the transcript of the screened call (caller and
 * assistant lines from the screener pushes), the smart replies, the live audio of the caller and
 * the wheel of screen actions, and steers the call through the call manager (answer, hold, hang
 * up, block, say a text).
 */
class ScreenerControllerImpl(
        lifecycle: Lifecycle,
        boundComponentRoot: BoundComponentRoot,
        private val viewMvc: ScreenerViewMvc
) : CallControllerImpl(boundComponentRoot), LifecycleObserver, ScreenerController, ScreenerViewMvc.Listener,
        CallManagerUseCase.Listener, ScreenActionsListener {

    private val screenNavigator: BoundScreenNavigator = boundComponentRoot.screenNavigator
    private val callNavigator: CallNavigator = boundComponentRoot.componentRoot.callNavigator
    private val twilioPhone: TwilioPhone = boundComponentRoot.twilioPhone
    private val contactAccess: BoundContactAccess = boundComponentRoot.boundContactAccess
    private val stringWrapper: StringWrapper = boundComponentRoot.stringWrapper
    private val events: EventsUseCase = boundComponentRoot.events
    private val audioUseCase: AudioUseCase = boundComponentRoot.audioUseCase
    private val featureUseCase: FeatureUseCase = boundComponentRoot.featureUseCase
    private val smartReplyUseCase: SmartReplyUseCase = boundComponentRoot.smartReplyUseCase
    private val audioStreamUseCase: AudioStreamUseCase = boundComponentRoot.audioStreamUseCase
    private val firebaseStoreUseCase: FirebaseStoreUseCase = boundComponentRoot.firebaseStoreUseCase
    private val iconUseCase: IconUseCase = boundComponentRoot.iconUseCase
    private val audioStreamHandler = AudioStreamHandlerImpl(viewMvc, audioStreamUseCase)
    private val disposables: RxDisposables = RxDisposables()
    private val jobs: CoroutineJobs = CoroutineJobs()

    private var params: ScreenerController.Params = ScreenerController.Params()
    private var registered = false
    private var screenActions: List<ScreenCallAction> = emptyList()
    private var lastCallerLine: ScreenerViewMvc.Transcription? = null
    private var lastSpokenText: String? = null
    private var streamCallSid: String? = null

    /** The caller's number: the one the screen was opened for, else the call's contact. */
    private val number: String?
        get() = params.number ?: twilioCall?.contact

    init {
        lifecycle.addObserver(this)
    }

    override fun init(params: ScreenerController.Params?) {
        Timber.d("init($params)")
        if (params == null) {
            screenNavigator.finish()
            return
        }
        this.params = params
        if (!registered) {
            registered = true
            viewMvc.registerListener(this)
            callManagerUseCase.registerListener(this)
            EventBus.getDefault().register(this)
        }

        refreshCallDetails()
        lastSpokenText = params.textToSpeak

        viewMvc.setTitle(stringWrapper.getString(R.string.screening_call))
        viewMvc.setName(contactAccess.queryName(number) ?: number)
        refreshTranscript()
        refreshButtons()
        refreshAudioStream()
        refreshScreenActions()

        if (params.operation == ScreenerController.Operation.OP_HANGUP) {
            onHangupClicked()
        }
    }

    // CALL DETAILS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The call is looked up by its Twilio SID, then by the activation id of the call action, then
     * by the caller; the call the manager already holds is kept when none of them matches.
     */
    private fun refreshCallDetails() {
        val callSid = params.callSid
        var call: TwilioCall? = null
        if (!callSid.isNullOrEmpty()) {
            call = twilioPhone.getCallDetailsByCallSid(callSid) ?: callDetailsUseCase.getByCallIdentifier(callSid)
        }
        val contact = params.number
        if (call == null && !contact.isNullOrEmpty()) {
            call = callDetailsUseCase.getByContact(contact)
        }
        if (call != null) {
            twilioCall = call
        }
    }

    private fun refreshButtons() {
        val hasCall = twilioCall != null
        viewMvc.setAnswerEnabled(hasCall)
        viewMvc.setHoldVisible(true)
        viewMvc.setHoldEnabled(hasCall)
        viewMvc.setHangupEnabled(hasCall)
        viewMvc.setBlockEnabled(hasCall)
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        viewMvc.setAnswerEnabled(enabled)
        viewMvc.setHoldEnabled(enabled)
        viewMvc.setHangupEnabled(enabled)
        viewMvc.setBlockEnabled(enabled)
    }

    // TRANSCRIPT
    // ////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows every line the call has collected so far; without any, the text the assistant was
     * asked to say opens the transcript.
     */
    private fun refreshTranscript() {
        viewMvc.clearTranscriptions()
        lastCallerLine = null
        val messages = twilioCall?.messages
        if (!messages.isNullOrEmpty()) {
            for (message in ArrayList(messages)) {
                addLine(message.id, message.text, message.isAssistant, false)
            }
        } else {
            params.textToSpeak?.let { addLine(null, it, true, false) }
        }
        viewMvc.setLoadingVisible(lastCallerLine == null)
        viewMvc.scrollDown()
    }

    private fun addLine(id: String?, text: String?, assistant: Boolean, animated: Boolean): ScreenerViewMvc.Transcription {
        val line = viewMvc.addTranscriptionLine()
        line.setId(id)
        line.setTitle(stringWrapper.getString(if (assistant) R.string.screener_assistant_said else R.string.caller_said))
        line.setAnimated(animated)
        line.setText(text ?: "")
        if (!assistant) {
            lastCallerLine = line
        }
        return line
    }

    private fun isForThisCall(from: String?): Boolean {
        val number = number
        return from == null || number == null || from == number
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ScreenerTextEvent) {
        Timber.d("onEvent($event)")
        if (!isForThisCall(event.number)) {
            return
        }
        val assistant = event.isAssistantReply
        // A partial result is replaced by the next result carrying the same screener id.
        val line = if (event.screenerId.isNotEmpty()) viewMvc.queryTranscriptionWith(event.screenerId) else null
        if (line != null) {
            line.setAnimated(false)
            line.setText(event.screenerText ?: "")
            if (!assistant) {
                lastCallerLine = line
            }
        } else {
            addLine(event.screenerId, event.screenerText, assistant, true)
        }
        if (!event.partial) {
            val text = event.screenerText
            if (!text.isNullOrEmpty()) {
                if (assistant) {
                    smartReplyUseCase.addAssistantText(text)
                } else {
                    smartReplyUseCase.addCallerText(text, event.number ?: "")
                }
            }
        }
        if (!assistant) {
            viewMvc.setLoadingVisible(false)
        }
        viewMvc.scrollDown()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ScreenerRepeatEvent) {
        Timber.d("onEvent($event)")
        if (!isForThisCall(event.from)) {
            return
        }
        // The caller asked to hear the last text again.
        lastSpokenText?.let { say(it, params.language) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TwilioConfirmEvent) {
        Timber.d("onEvent($event)")
        twilioCall = event.callDetails
        refreshButtons()
    }

    // AUDIO STREAM
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private fun refreshAudioStream() {
        val callSid = twilioCall?.callSid ?: params.callSid
        if (streamCallSid != null && streamCallSid != callSid) {
            audioStreamUseCase.removeStreamHandler(streamCallSid, audioStreamHandler)
        }
        streamCallSid = callSid
        audioStreamUseCase.updateStreamHandler(callSid, audioStreamHandler)
        if (audioStreamUseCase.hasAudioTrack(callSid)) {
            audioStreamHandler.updateAudio()
        } else {
            viewMvc.setLiveContainerVisible(false)
        }
    }

    override fun onAudioStreamClicked() {
        events.logEvent("screener_audio_stream")
        streamCallSid?.let {
            audioStreamHandler.toggleAudio(it)
            audioStreamHandler.updateAudio()
        }
    }

    // SCREEN ACTIONS (WHEEL)
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private fun refreshScreenActions() {
        firebaseStoreUseCase.getScreenActions(true, this)
    }

    override fun onScreenActions(screenActions: List<ScreenCallAction>) {
        this.screenActions = screenActions
        val size = minOf(screenActions.size, viewMvc.circleMenuSize)
        for (index in 0 until size) {
            val action = screenActions[index]
            iconUseCase.getIconDrawable(action.iconId)?.let {
                viewMvc.circleMenuConfigureItem(index, action.title ?: "", it)
            }
        }
        viewMvc.setCircleMenuVisible(true)
        viewMvc.setCircleMenuBackPlaneVisible(true)
        viewMvc.circleMenuOpen = true
    }

    override fun onCircleMenuItemAnimationStarted(position: Int) {
        val action = screenActions.getOrNull(position) ?: return
        events.logEvent("screener_action", "hangup", action.hangup)
        val text = action.text ?: return
        if (action.hangup) {
            // Ends the call with the action's text said to the caller.
            setButtonsEnabled(false)
            callManagerUseCase.hangup(text, action.language) { status -> onHangupResult(status) }
        } else {
            say(text, action.language)
        }
    }

    override fun onCircleMenuItemAnimationEnded(position: Int) {
        viewMvc.circleMenuOpen = true
    }

    override fun onCircleMenuCloseAnimationStarted() {
        viewMvc.setCircleMenuBackPlaneVisible(false)
    }

    override fun onCircleMenuCloseAnimationEnded() {
        viewMvc.circleMenuOpen = false
    }

    // QUICK REPLIES
    // ////////////////////////////////////////////////////////////////////////////////////////////

    override fun onQuickRepliesClicked() {
        events.logEvent("screener_quick_replies")
        if (!smartReplyUseCase.getEnabled()) {
            return
        }
        featureUseCase.hasWithoutCreditDeduction(Feature.SMART_REPLIES) { hasFeature ->
            if (hasFeature) {
                smartReplyUseCase.querySuggestions { replies ->
                    lastCallerLine?.setQuickReplies(replies)
                    viewMvc.scrollDown()
                }
            }
        }
    }

    override fun onQuickReplyClicked(text: String) {
        events.logEvent("screener_quick_reply")
        viewMvc.clearQuickReplies()
        say(text, params.language)
    }

    /** Has the assistant say the text to the caller. */
    private fun say(text: String, language: String?) {
        lastSpokenText = text
        callManagerUseCase.screenCall(text, language, false) { error ->
            if (error != null) {
                Timber.w("screenCall: $error")
                screenNavigator.showLongToast(R.string.error_try_again)
            }
        }
    }

    // BUTTONS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    override fun onAnswerClicked() {
        events.logEvent("screener_answer")
        val call = twilioCall ?: return
        setButtonsEnabled(false)
        // The caller is moved into the conference, then this phone joins it.
        callManagerUseCase.answer(stringWrapper.getString(R.string.connecting_call)) { error ->
            if (error == null) {
                callManagerUseCase.conference()
                showConnectedScreen(call)
            } else {
                Timber.w("answer: $error")
                screenNavigator.showLongToast(R.string.error_try_again)
                refreshButtons()
            }
        }
    }

    override fun onHoldClicked() {
        events.logEvent("screener_hold")
        val call = twilioCall ?: return
        setButtonsEnabled(false)
        callManagerUseCase.hold { status ->
            if (status == CallManagerUseCase.Status.OK) {
                showConnectedScreen(call)
            } else {
                screenNavigator.showLongToast(R.string.error_try_again)
                refreshButtons()
            }
        }
    }

    override fun onHangupClicked() {
        events.logEvent("screener_hangup")
        setButtonsEnabled(false)
        audioUseCase.playSound(AudioUseCase.Sound.END)
        callManagerUseCase.hangup { status -> onHangupResult(status) }
    }

    override fun onBlockClicked() {
        events.logEvent("screener_block")
        if (twilioCall == null) return
        setButtonsEnabled(false)
        callManagerUseCase.blockNumber { error ->
            if (error == null) {
                screenNavigator.showLongToast(R.string.call_blocked)
            } else {
                Timber.w("blockNumber: $error")
            }
        }
        callManagerUseCase.hangup { status -> onHangupResult(status) }
    }

    override fun onDoneClicked() {
        events.logEvent("screener_done")
        screenNavigator.finish()
    }

    private fun onHangupResult(status: CallManagerUseCase.Status) {
        if (status == CallManagerUseCase.Status.OK) {
            callNavigator.screeningCallClear()
            screenNavigator.finish()
        } else {
            screenNavigator.showLongToast(R.string.error_try_again)
            refreshButtons()
        }
    }

    private fun showConnectedScreen(call: TwilioCall) {
        callNavigator.screeningCallClear()
        screenNavigator.showConnectedCallScreen(call.callIdentifier ?: call.callSid, call.contact)
        screenNavigator.finish()
    }

    // CALL MANAGER LISTENER
    // ////////////////////////////////////////////////////////////////////////////////////////////

    override fun onDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onJob(job: Job) {
        jobs.add(job)
    }

    override fun onTwilioCallChanged(twilioCall: TwilioCall?) {
        // not used
    }

    // LIFECYCLE
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
        jobs.dispose()
        if (registered) {
            viewMvc.unregisterListener(this)
            callManagerUseCase.unregisterListener(this)
            EventBus.getDefault().unregister(this)
        }
        audioStreamUseCase.removeStreamHandler(streamCallSid, audioStreamHandler)
        viewMvc.releaseLiveVisualizer()
    }
}
