/*
 * Runs the screen for a call in progress. It turns call details, audio routing and call-manager
 * results into view state, and turns button taps into actions on the call. Call details are cached
 * in twilioCall. They are looked up lazily through queryTwilioCall and cleared whenever params
 * change or a connect event arrives, so the next query re-resolves them. init must run before
 * anything queries the call, because lookups read params. Lifecycle callbacks pair the
 * registrations: onCreate registers with the call manager, and onDestroy unregisters every
 * listener and cancels pending work.
 */
package com.belronia.android.ui.call.connected

import android.content.Context
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.data.TwilioCall
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.contact.BoundContactAccess
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.device.audio.AudioUseCase
import com.belronia.android.device.audio.BluetoothUseCase
import com.belronia.android.device.audio.BluetoothWorking
import com.belronia.android.di.BoundComponentRoot
import com.belronia.android.event.TwilioCallEvent
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.data.Feature
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.ui.call.common.CallControllerImpl
import com.belronia.android.ui.call.common.DetectProximityControl
import com.belronia.android.ui.call.common.timer.DurationTimer
import com.belronia.android.ui.call.connected.dialpad.DialpadButton
import com.belronia.android.ui.call.connected.dialpad.HASH
import com.belronia.android.ui.call.connected.dialpad.NUMBER
import com.belronia.android.ui.call.connected.dialpad.STAR
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils

import io.reactivex.rxjava3.disposables.Disposable

import java.util.Locale

import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * Construction registers the controller as a lifecycle observer, so the ON_CREATE, ON_RESUME,
 * ON_PAUSE and ON_DESTROY handlers below fire for that lifecycle.
 */
class ConnectedControllerImpl(
        private val context: Context,
        lifecycle: Lifecycle,
        boundComponentRoot: BoundComponentRoot,
        private val viewMvc: ConnectedViewMvc
) : CallControllerImpl(boundComponentRoot), LifecycleObserver, ConnectedController, ConnectedViewMvc.Listener, BluetoothUseCase.Listener, CallManagerUseCase.Listener {

    private val durationTimer: DurationTimer = boundComponentRoot.durationTimer
    private val contactAccess: BoundContactAccess = boundComponentRoot.boundContactAccess
    private val audioUseCase: AudioUseCase = boundComponentRoot.audioUseCase
    /**
     * The lambda redraws the bluetooth button. refreshBluetoothState checks isWorking first, so
     * the button shows DISABLED whenever this reports work in progress.
     */
    private val bluetoothWorking: BluetoothWorking = BluetoothWorking { refreshBluetoothState() }
    private val bluetoothUseCase: BluetoothUseCase = boundComponentRoot.bluetoothUseCase
    private val screenNavigator: BoundScreenNavigator = boundComponentRoot.screenNavigator
    private val adsUseCase: AdsUseCase = boundComponentRoot.adsUseCase
    private val twilioPhone: TwilioPhone = boundComponentRoot.twilioPhone
    private val notificationUseCase: NotificationUseCase = boundComponentRoot.notificationUseCase
    private val events: EventsUseCase = boundComponentRoot.events
    private val proximityControl: DetectProximityControl = boundComponentRoot.proximityControl
    private val pictureUseCase: PictureUseCase = boundComponentRoot.pictureUseCase
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so delayed label
     * refreshes run there.
     */
    private val handler: Handler = Handler()
    /**
     * A single shared Runnable lets removeCallbacks cancel any label refresh that is already
     * pending.
     */
    private val refreshLabelRunnable: Runnable = Runnable { refreshConnectedLabel() }
    /**
     * These collect what onDisposable and onJob hand over, so onDestroy can dispose all of it at
     * once.
     */
    private val disposables: RxDisposables = RxDisposables()
    private val jobs: CoroutineJobs = CoroutineJobs()
    private val featureUseCase: FeatureUseCase = boundComponentRoot.featureUseCase

    /**
     * Set only by reinit. Any call query before init throws, because refreshCallDetails reads it.
     */
    private lateinit var params: ConnectedController.Params

    private var adController: AdsUseCase.Controller? = null
    /**
     * The wall-clock time in milliseconds when the call was first seen on hold. Zero means no hold
     * is being timed.
     */
    private var holdPlayMusicTextDelay: Long = 0

    /**
     * Each read retries the lookup while the cache is null. It can still return null when no
     * source knows the call.
     */
    private val queryTwilioCall: TwilioCall?
        get() {
            if (twilioCall == null) {
                refreshCallDetails()
            }
            return twilioCall
        }

    init {
        lifecycle.addObserver(this)
    }

    /**
     * This vibrates for 50 ms, against 100 ms in showReconnecting, so the two states feel
     * different.
     */
    private fun hideReconnecting() {
        Utils.vibrate(context, 50)
        screenNavigator.showLongToast(R.string.call_reconnected)
        viewMvc.setReconnectingVisible(false)
    }

    /**
     * Digits outside 0–9 and any other button type play no tone.
     */
    private fun playTone(number: DialpadButton) {
        if (number is NUMBER) {
            when (number.number) {
                0 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_ZERO)
                1 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_ONE)
                2 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_TWO)
                3 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_THREE)
                4 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_FOUR)
                5 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_FIVE)
                6 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_SIX)
                7 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_SEVEN)
                8 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_EIGHT)
                9 -> audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_NINE)
            }
        } else if (number is HASH) {
            audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_POUND)
        } else if (number is STAR) {
            audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_STAR)
        }
    }

    /**
     * A working state takes priority over availability. Connected or available is checked only
     * when bluetooth exists.
     */
    private fun refreshBluetoothState() {
        if (bluetoothWorking.isWorking()) {
            viewMvc.setBluetoothState(ConnectedViewMvc.BluetoothState.DISABLED)
        } else if (bluetoothUseCase.isAvailable()) {
            if (bluetoothUseCase.isConnected()) {
                viewMvc.setBluetoothState(ConnectedViewMvc.BluetoothState.CONNECTED)
            } else {
                viewMvc.setBluetoothState(ConnectedViewMvc.BluetoothState.AVAILABLE)
            }
        } else {
            viewMvc.setBluetoothState(ConnectedViewMvc.BluetoothState.UNAVAILABLE)
        }
    }

    /**
     * Sources are tried in order: call id, then caller, then the phone's active call, then its
     * held call. Each step runs only if the earlier ones left nothing. Within the last step, a
     * held call overwrites the active call's details because it is assigned afterwards.
     */
    private fun refreshCallDetails() {
        if (twilioCall == null && (params.callId?.isNotEmpty() == true)) {
            twilioCall = callDetailsUseCase.getByCallIdentifier(params.callId!!)
        }
        if (twilioCall == null && (params.from?.isNotEmpty() == true)) {
            twilioCall = callDetailsUseCase.getByContact(params.from!!)
        }
        if (twilioCall == null) {
            twilioPhone.activeCall?.let { activeCall ->
                twilioCall = twilioPhone.getCallDetailsByCallSid(activeCall.sid)
            }
            twilioPhone.heldCallDetails?.let {
                twilioCall = it
            }
        }
    }

    /**
     * Cancelling first keeps at most one refresh pending. Example: hold is first seen at t=1000,
     * so the timestamp becomes 1000, "placing on hold" is shown and a refresh is queued for
     * t=5000. At t=5000 the difference is 4000, which is not below 4000, so "playing music" is
     * shown. Leaving hold resets the timestamp to 0.
     */
    fun refreshConnectedLabel() {
        handler.removeCallbacks(refreshLabelRunnable)

        queryTwilioCall?.let { call ->
            if (!call.isOnHold) {
                holdPlayMusicTextDelay = 0L
            }
            if (call.isOnHold) {
                if (holdPlayMusicTextDelay == 0L) {
                    holdPlayMusicTextDelay = System.currentTimeMillis()
                }
                if (System.currentTimeMillis() - holdPlayMusicTextDelay < 4000L) {
                    viewMvc.setStatusCall(R.string.placing_call_on_hold)
                    handler.postDelayed(refreshLabelRunnable, 4000L)
                } else {
                    viewMvc.setStatusCall(R.string.playing_music_hold)
                }
            } else if (call.isConnecting) {
                viewMvc.setStatusCall(R.string.connecting_call)
            } else if (call.isConnected) {
                viewMvc.setStatusCall(R.string.connected_call)
                viewMvc.fadeOutStatusCall()
            } else {
                viewMvc.setStatusCall(null)
            }
        } ?: viewMvc.setStatusCall(null)
    }

    /**
     * A contact photo hides the initials. Without one, the letter image from contactAccess (if
     * any) and the initials are shown. The name falls back to the raw contact string.
     */
    private fun refreshContactState() {
        queryTwilioCall?.let { call ->
            val bitmap = pictureUseCase.getContactBitmap(call.contact,
                    true, false, context.resources.getDimensionPixelSize(R.dimen.twilio_contact_image_size))
            if (bitmap != null) {
                viewMvc.contactImage(bitmap)
                viewMvc.setInitialsVisible(false)
            } else {
                contactAccess.queryLetter(call.contact)?.let {
                    viewMvc.contactImage(it)
                }
                viewMvc.setInitials(UI.getInitials(context, call.contact))
                viewMvc.setInitialsVisible(true)
            }

            viewMvc.name = contactAccess.queryName(call.contact) ?: call.contact
        }
    }

    /**
     * The dialpad is enabled only for a known call that is neither ringing nor on hold. A null
     * call disables it.
     */
    private fun refreshDialpadButtonState() {
        viewMvc.setDialpadButtonEnabled(queryTwilioCall.let {
            it != null && !it.isRinging && !it.isOnHold
        })
    }

    fun refreshHoldState() {
        queryTwilioCall?.let {
            viewMvc.setHoldVisible(true)
            // A call on hold shows a selected "resume" button. A call that is not on hold shows
            // an unselected "hold" button and its text.
            if (it.isOnHold) {
                viewMvc.setHoldText(R.string.resume)
                viewMvc.setHoldSelected(true)
            } else {
                viewMvc.setHoldText(R.string.hold)
                viewMvc.setHoldSelected(false)
                viewMvc.setHoldVisible(true)
                viewMvc.setHoldTextVisible(true)
            }
        } ?: run {
            // With no call found, both the hold button and its text are hidden.
            viewMvc.setHoldVisible(false)
            viewMvc.setHoldTextVisible(false)
        }
    }

    private fun refreshMuteButtonState() {
        viewMvc.setMuteSelected(audioUseCase.isMicrophonMuteOn())
    }

    /**
     * This reads the name from the view, so it relies on refreshContactState having set
     * viewMvc.name, as reinit does first.
     */
    private fun refreshNotificationState() {
        notificationUseCase.showOngoingCallNotification(queryTwilioCall?.contact, viewMvc.name)
    }

    private fun refreshSpeakerButtonState() {
        viewMvc.setSpeakerSelected(audioUseCase.isSpeakerOn())
    }

    /**
     * Every button plus the status label is redrawn from current state. refreshConnectedLabel may
     * queue a delayed refresh of itself.
     */
    private fun refreshUIState() {
        refreshBluetoothState()
        refreshMuteButtonState()
        refreshHoldState()
        refreshSpeakerButtonState()
        refreshConnectedLabel()
        refreshDialpadButtonState()
    }

    /**
     * Digits are dropped silently when no call or no underlying call object exists.
     */
    private fun sendDigits(key: String) {
        queryTwilioCall?.let {
            it.call?.sendDigits(key)
        }
    }

    private fun showHangupButton() {
        viewMvc.setHangupVisible(true)
        viewMvc.setHangupEnabled(true)
    }

    private fun showReconnecting() {
        Utils.vibrate(context, 100)
        screenNavigator.showLongToast(R.string.reconnecting_call)
        viewMvc.setReconnectingVisible(true)
    }

    /**
     * Example: 125 seconds formats as "2:05". Locale.US fixes the digits regardless of the device
     * locale.
     */
    private fun startDurationTimer() {
        viewMvc.setDurationVisible(true)
        durationTimer.start { seconds ->
            viewMvc.setDuration(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60))
        }
    }

    /**
     * reinit runs first so params exist before refreshUIState queries the call. EventBus
     * registration comes last, after the view is populated.
     */
    override fun init(params: ConnectedController.Params) {
        reinit(params)

        viewMvc.registerListener(this)
        bluetoothUseCase.registerListener(this)

        adsUseCase.loadBannerAdIfRequired(viewMvc.bannerAdView) { adController = it }

        refreshUIState()

        EventBus.getDefault().register(this)
    }

    /**
     * The toast only warns. The toggle via setConnected is still attempted when bluetooth is
     * unavailable. Afterwards the button is redrawn and the speaker button is deselected.
     */
    override fun onBluetoothButtonClicked() {
        events.logEvent("connected_bluetooth")
        if (!bluetoothUseCase.isAvailable()) {
            screenNavigator.showLongToast(R.string.bluetooth_unavailable)
        }
        bluetoothUseCase.setConnected(!bluetoothUseCase.isConnected())
        refreshBluetoothState()
        viewMvc.setSpeakerSelected(false)
    }

    /**
     * A digit is sent over the call as DTMF, played locally, and appended to the dialpad text,
     * along with a 200 ms vibration.
     */
    override fun onButtonNumberClicked(number: DialpadButton) {
        Utils.vibrate(context, 200)
        sendDigits(number.text)
        playTone(number)
        viewMvc.setDialpadText(viewMvc.getDialpadText() + number.text)
    }

    /**
     * This is paired with the unregister call in onDestroy.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        callManagerUseCase.registerListener(this)
    }

    /**
     * removeCallbacksAndMessages(null) also drops any queued label refresh, so it cannot run after
     * the view is cleaned up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        durationTimer.end()
        disposables.dispose()
        jobs.dispose()
        viewMvc.unregisterListener(this)
        viewMvc.cleanup()
        handler.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        bluetoothUseCase.unregisterListener(this)
        callManagerUseCase.unregisterListener(this)
        adController?.remove()
    }

    /**
     * This toggles the dialpad's visibility.
     */
    override fun onDialpadButtonClicked() {
        events.logEvent("connected_dialpad")
        viewMvc.setDialpadVisible(!viewMvc.isDialpadVisible())
    }

    override fun onDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /**
     * Delivered on the main thread, so view calls here are made on that thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TwilioCallEvent) {
        Timber.d("onEvent($event)")
        when (event.type) {
            TwilioCallEvent.Type.RECONNECTING -> showReconnecting()
            TwilioCallEvent.Type.RECONNECTED -> hideReconnecting()
            TwilioCallEvent.Type.CONNECT,
            TwilioCallEvent.Type.CONNECTED -> {
                // Both connect event types clear the cache so the label, hold and dialpad states
                // below are computed from freshly looked-up details.
                twilioCall = null // reset call details
                startDurationTimer()
                refreshHoldState()
                refreshConnectedLabel()
                refreshDialpadButtonState()
                showHangupButton()
            }
            // After hanging up, the screen leaves only when no other call remains active.
            TwilioCallEvent.Type.END -> {
                callManagerUseCase.hangup()
                if (!twilioPhone.hasActiveCalls()) {
                    screenNavigator.showRewardsAdOrFinish()
                }
            }
            else -> {
            }
        }
    }

    /**
     * The button is disabled at once to absorb repeated taps. It is re-enabled only when calls
     * remain and the manager answers NOT_YET_READY.
     */
    override fun onHangupButtonClicked() {
        events.logEvent("connected_hangup")
        viewMvc.setHangupEnabled(false)
        audioUseCase.playSound(AudioUseCase.Sound.END)

        callManagerUseCase.hangup { status ->
            if (!twilioPhone.hasActiveCalls()) {
                screenNavigator.showRewardsAdOrFinish()
            } else if (status == CallManagerUseCase.Status.NOT_YET_READY) {
                viewMvc.setHangupEnabled(true)
            }
        }
    }

    /**
     * Resuming uses connectCallHD when the HD audio feature is live, otherwise conference().
     * Holding goes through hold and then conference().
     */
    override fun onHoldButtonClicked() {
        showHangupButton()

        queryTwilioCall?.let {
            if (it.isOnHold) {
                events.logEvent("connected_resume_call")
                screenNavigator.showShortToast(R.string.resuming_call)
                if (featureUseCase.isLive(Feature.AUDIO_HD_QUALITY)) {
                    callManagerUseCase.connectCallHD(it, null) { }
                } else {
                    callManagerUseCase.conference()
                }
            } else {
                events.logEvent("connected_hold_call")
                screenNavigator.showShortToast(R.string.putting_call_on_hold)
                callManagerUseCase.hold { _ ->
                    if (callManagerUseCase.conference()) {
                        // The cached call is marked on hold directly, and only when conference()
                        // reports true, so the refreshes below show hold immediately.
                        it.isOnHold = true
                        refreshHoldState()
                        refreshConnectedLabel()
                    }
                }
            }
        }
    }

    override fun onJob(job: Job) {
        jobs.add(job)
    }

    override fun onMuteButtonClicked() {
        events.logEvent("connected_mute")
        audioUseCase.setMicrophonMuteOn(!audioUseCase.isMicrophonMuteOn())
        viewMvc.setMuteSelected(audioUseCase.isMicrophonMuteOn())
    }

    /**
     * The proximity control is held only between resume and pause.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        proximityControl.release()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        proximityControl.acquire()
    }

    /**
     * A tap outside closes an open dialpad through the same toggle, which also logs the dialpad
     * event.
     */
    override fun onRootWindowClick() {
        if (viewMvc.isDialpadVisible()) {
            onDialpadButtonClicked()
        }
    }

    override fun onSpeakerButtonClicked() {
        events.logEvent("connected_speaker")
        audioUseCase.setSpeakerOn(!audioUseCase.isSpeakerOn())
        viewMvc.setSpeakerSelected(audioUseCase.isSpeakerOn())
    }

    /**
     * A connection change redraws the bluetooth button and re-evaluates whether the dialpad may be
     * used.
     */
    override fun onStateChanged(connected: Boolean) {
        refreshBluetoothState()
        refreshDialpadButtonState()
    }

    override fun onTwilioCallChanged(twilioCall: TwilioCall?) {
        // not used
    }

    override fun reinit(params: ConnectedController.Params) {
        this.params = params
        // Clearing the cache makes the contact and operation lookups below resolve from the new
        // params rather than a previous call.
        twilioCall = null // reset call details
        refreshContactState()
        val op = params.op
        // With no operation the ongoing-call notification is refreshed. OP_HANGUP hangs up and
        // OP_ANSWER joins the call's conference, both only when some call can be found.
        if (op != null) {
            when (op) {
                ConnectedController.Operation.OP_ANSWER -> {
                    queryTwilioCall?.let {
                        callManagerUseCase.conference()
                    }
                }
                ConnectedController.Operation.OP_HANGUP -> {
                    queryTwilioCall?.let {
                        callManagerUseCase.hangup()
                    }
                }
            }
        } else {
            refreshNotificationState()
        }
    }
}
