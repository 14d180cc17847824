/*
 * Drives an onboarding screen that demonstrates call actions with a circular button menu and a
 * pager. The pager's first page is a welcome page, and each later page shows one custom call
 * action. On lifecycle create, the controller either uses the default actions at once or, when
 * opened from the drawer, loads audio files and then the stored actions. Tapping a menu button
 * recolours the background, moves the pager and plays the action's audio or synthesised speech
 * through MediaUseCase, whose callbacks drive the progress bar and any hold music. Pages are
 * filled on demand through setup, which reads the customCallActionList and audioFiles that the
 * load path writes.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.data.AssistantAudioFile
import com.belronia.android.data.CustomCallAction
import com.belronia.android.data.WheelTheme
import com.belronia.android.device.audio.MediaUseCase
import com.belronia.android.feature.WheelThemeUseCase
import com.belronia.android.party.events.EventData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.storage.data.AudioFilesListener
import com.belronia.android.storage.data.CustomActionsListener
import com.belronia.android.ui.onboarding.data.OnboardingScreen
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

class HowItWorksControllerImpl(private val activity: AppCompatActivity,
                               private val adapter: HowItWorksAdapter,
                               private val viewMvc: HowItWorksViewMvc,
                               val screenNavigator: BoundScreenNavigator,
                               private val iconUseCase: IconUseCase,
                               private val firebaseStoreUseCase: FirebaseStoreUseCase,
                               private val mediaUseCase: MediaUseCase,
                               private val wheelThemeUseCase: WheelThemeUseCase,
                               private val preferenceUseCase: PreferenceUseCase,
                               val stringWrapper: StringWrapper,
                               private val events: EventsUseCase
) : HowItWorksController, HowItWorksViewMvc.Listener, MediaUseCase.Listener, LifecycleObserver {
    /**
     * Chooses the load path in onCreate, so it only matters if set before ON_CREATE is dispatched.
     */
    private var isFromDrawer = false
    /**
     * Holds the actions behind both the menu buttons and pages 1..n; it is replaced wholesale and
     * never modified in place.
     */
    private var customCallActionList = emptyList<CustomCallAction>()
    /**
     * Only filled on the drawer path; setup looks up audio-type actions here by URL to find their
     * description text.
     */
    private val audioFiles = mutableListOf<AssistantAudioFile>()
    /**
     * Created with no looper argument, so it posts to the looper of the constructing thread;
     * background work uses it to get back there for playback and menu animation.
     */
    val handler = Handler()

    init {
        // If the activity is already past CREATED, the lifecycle replays ON_CREATE during this
        // call, before setFromDrawer can run.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Set by each playMp3 call and read in onComplete to decide whether hold music follows the
     * clip.
     */
    private var customActionIsHold = false

    fun isFromDrawer(): Boolean {
        return isFromDrawer
    }

    override fun setFromDrawer(isFromDrawer: Boolean) {
        this.isFromDrawer = isFromDrawer
    }

    /**
     * Adds one for the welcome page, so 5 actions give 6 pages; no actions gives 0 pages, which
     * leaves even the welcome page out.
     */
    override fun getItemCount(): Int {
        return if (customCallActionList.isEmpty()) {
            0
        } else {
            customCallActionList.size + 1
        }
    }

    override fun setup(sectionNumber: Int, fragmentViewMvc: HowItWorksFragmentViewMvc) {
        // Section 0 is the welcome page, and section n maps to action n-1.
        if (sectionNumber > 0 && customCallActionList.isNotEmpty()) {
            val customCallAction = customCallActionList[sectionNumber - 1]
            fragmentViewMvc.setTitle(customCallAction.title)
            // For audio actions the description comes from the matching audio file's text, with a
            // generic placeholder when no file has that URL.
            if ("audio" == customCallAction.type) {
                val audioFile = getAudioFileByUrl(customCallAction.url)
                if (audioFile != null) {
                    fragmentViewMvc.setDescription(audioFile.text)
                } else {
                    fragmentViewMvc.setDescription(stringWrapper.getString(R.string.play_audio_file, "Custom Audio File"))
                }
            } else {
                fragmentViewMvc.setDescription(customCallAction.text)
            }
            // If loading the icon throws, the exception is logged and no fallback image is set,
            // because the fallbacks below only apply when iconId is 0.
            if (customCallAction.iconId != 0) {
                try {
                    fragmentViewMvc.setImage(iconUseCase.getIconDrawable(customCallAction.iconId!!))
                } catch (e: Exception) {
                    Timber.d(e, "Unable to load icon ${customCallAction.iconId!!}")
                }
            }
            // The first five actions get fixed fallback icons by position; for example, section 3
            // is action 2 and falls back to the phone-callback icon. From index 5 on, the page is
            // overwritten with the welcome content and the welcome audio plays.
            if (sectionNumber - 1 == 0) {
                if (customCallAction.iconId == 0) fragmentViewMvc.setImage(R.drawable.ic_outlined_person_24px)
            } else if (sectionNumber - 1 == 1) {
                if (customCallAction.iconId == 0) fragmentViewMvc.setImage(R.drawable.ic_outlined_pan_tool_24px)
            } else if (sectionNumber - 1 == 2) {
                if (customCallAction.iconId == 0) fragmentViewMvc.setImage(R.drawable.ic_outlined_phone_callback_24px)
            } else if (sectionNumber - 1 == 3) {
                if (customCallAction.iconId == 0) fragmentViewMvc.setImage(R.drawable.ic_outlined_people_24px)
            } else if (sectionNumber - 1 == 4) {
                if (customCallAction.iconId == 0) fragmentViewMvc.setImage(R.drawable.ic_outlined_fastfood_24px)
            } else {
                fragmentViewMvc.setTitle(R.string.try_assistant)
                fragmentViewMvc.setDescription(R.string.welcome_text)
                fragmentViewMvc.setImage(R.drawable.call_assistant_white_512)
                playDescription()
            }
        } else {
            fragmentViewMvc.setTitle(R.string.try_assistant)
            fragmentViewMvc.setDescription(R.string.welcome_text)
            fragmentViewMvc.setImage(R.drawable.call_assistant_white_512)
            playDescription()
        }
    }

    private fun getAudioFileByUrl(url: String?): AssistantAudioFile? {
        // Matching is by exact URL equality, and the first match wins; a null URL only matches a
        // file whose URL is also null.
        if (audioFiles.isEmpty()) return null
        try {
            for (audioFile in audioFiles) {
                if (audioFile.url == url) return audioFile
            }
        } catch (e: Exception) {
            events.logError("Audio File error", e)
        }
        return null
    }

    private fun onAcquiredAudioFiles(audioFiles: List<AssistantAudioFile>) {
        // Skips the update when the activity is already gone.
        if (activity.isDestroyed) return
        this@HowItWorksControllerImpl.audioFiles.clear()
        this@HowItWorksControllerImpl.audioFiles.addAll(audioFiles)
        // Call actions are requested only after audioFiles is filled, so pages built from those
        // actions can resolve audio descriptions.
        firebaseStoreUseCase.getCallActions(object : CustomActionsListener {
            override fun onCustomActions(actions: List<CustomCallAction>) {
                if (actions != null) {
                    customCallActionList = actions
                    setupCallActions(actions)
                } else {
                    customCallActionList = emptyList()
                }
            }
        })
    }

    /**
     * Speech is fetched off the main thread and played through the handler. Because it passes no
     * action, customActionIsHold becomes false and no hold music follows.
     */
    private fun playDescription() {
        GlobalScope.launch {
            try {
                val text = stringWrapper.getString(R.string.welcome_text)
                val welcomeAudio = BelroNiaClient.getInstance().getPollyAudio(text, "")
                handler.post { playMp3(welcomeAudio, null) }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    override fun onPrepared() {
        viewMvc.setProgressBarVisible(false)
    }

    override fun onPreparing() {
        viewMvc.setProgressBarVisible(true)
    }

    override fun onError() {
        viewMvc.setProgressBarVisible(false)
    }

    override fun onComplete() {
        if (customActionIsHold) {
            //Play the hold music and leave it playing until the activity is paused
            playHoldMusic()
        }
    }

    private fun playHoldMusic() {
        mediaUseCase.play(R.raw.hold)
    }

    /**
     * Null data is ignored. The bytes go to a temp file in the cache dir, the file entry is
     * removed once the input stream is open, and playback gets that stream's file descriptor; use
     * closes the stream after play returns.
     */
    fun playMp3(data: ByteArray?, customCallAction: CustomCallAction?) {
        if (data == null) return
        try {
            val temp = File.createTempFile("polly", "mp3", activity.cacheDir)
            temp.deleteOnExit()
            val fos = FileOutputStream(temp)
            fos.write(data)
            fos.close()
            val fis = FileInputStream(temp)
            temp.delete()
            // Hold music is armed only for actions whose operation is HOLD.
            customActionIsHold = customCallAction != null && customCallAction.operation == CustomCallAction.Operation.HOLD
            fis.use { mediaUseCase.play(it.fd) }
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Maps button positions 0 to 4 to fixed colours. Any other index sets the blue drawable
     * background and leaves id at 0, so no colour is applied. For example, index 2 gives the
     * call-back colour, pager page 3 and action 2.
     */
    private fun setButtonClicked(btnIndex: Int) {
        var id = 0
        id = when (btnIndex) {
            0 -> R.color.ic_ics_screener
            1 -> R.color.ic_ics_holdon
            2 -> R.color.ic_ics_call_back
            3 -> R.color.ic_ics_meeting
            4 -> R.color.ic_ics_eating
            else -> {
                viewMvc.setBackgroundRes(R.drawable.call_assistant_bg_blue)
                0
            }
        }

        if (id != 0) viewMvc.setBackgroundColor(id)
        // Offset by one because pager page 0 is the welcome page.
        viewMvc.setPagerCurrentItem(btnIndex + 1)
        testAction(customCallActionList[btnIndex])
    }

    /**
     * Labels at most getMenuSize() buttons, so extra actions get pages but no button. An icon is
     * applied, tinted white, only when iconId is nonzero and the drawable loads.
     */
    @Synchronized
    private fun setupCallActions(actions: List<CustomCallAction>) {
        for (i in actions.indices) {
            if (i >= viewMvc.getMenuSize()) break
            val customCallAction = actions[i]
            viewMvc.setCircleMenuViewLabel(i, customCallAction.title)

            if (customCallAction.iconId != 0) {
                val iconDrawable = iconUseCase.getIconDrawable(customCallAction.iconId!!)
                if (iconDrawable != null) {
                    viewMvc.setCircleMenuViewColorStateList(i, R.color.white)
                    viewMvc.setCircleMenuViewDrawable(i, iconDrawable)
                }
            }
        }
        // Notifies the adapter so the pager count picks up the new list from getItemCount.
        viewMvc.notifyAdapterContentsChanged()
        viewMvc.setCircleMenuViewVisible(true)
        // Opens the menu after 200 ms rather than at once.
        handler.postDelayed({ viewMvc.openCircleMenu(true) }, 200)
    }

    private fun testAction(customCallAction: CustomCallAction) {
        val mode = customCallAction.mode

        // Logs the event with the action's mode, using 0 when mode is null.
        events.logEvent(EventData.TEST_WELCOME_ICS(mode ?: 0))

        // The voice setting is read on the calling thread, with F as the default.
        val assistantVoice = BelroNiaClient.getAccountSetting("assistant_voice", "F")
        Utils.startThread {
            try {
                val mp3: ByteArray?
                if ("audio".equals(customCallAction.type, ignoreCase = true)) {
                    // An audio action without a URL only shows a toast and plays nothing.
                    if (Utils.isEmpty(customCallAction.url)) {
                        screenNavigator.showLongToast(R.string.please_select_audio_file)
                        return@startThread
                    }
                    // cached for 30 days
                    mp3 = customCallAction.url?.let { BelroNiaClient.getInstance().getCachedUrl(it, 2592000000L) }
                } else {
                    // Non-audio actions are spoken by synthesising the action text with the
                    // account's voice and the action's language.
                    mp3 = BelroNiaClient.getInstance().getPollyAudio(customCallAction.text, assistantVoice, customCallAction.language)
                }
                handler.post { playMp3(mp3, customCallAction) }
            } catch (e: IOException) {
                Timber.e(e)
            }
        }
    }

    override fun onContinueButtonPressed() {
        // Records that this onboarding step was completed before closing with RESULT_OK.
        preferenceUseCase.setSharedPreference("welcome_screen2", true)
        screenNavigator.finish(Activity.RESULT_OK)
    }

    override fun onCircleMenuButtonAnimationStart(buttonIndex: Int) {
        Timber.d("onButtonClickAnimationStart| index: $buttonIndex")
        // Waits 500 ms, presumably for the button animation, then re-checks the index against the
        // list as it is at that moment.
        handler.postDelayed({
            if (buttonIndex >= 0 && buttonIndex < customCallActionList.size) {
                setButtonClicked(buttonIndex)
            }
        }, 500)
    }

    override fun onCircleMenuButtonClicked(buttonIndex: Int) {
        viewMvc.openCircleMenu(true)
    }

    override fun onBackPressed() {
        // Closes with result code 0 and tags the result with this screen.
        screenNavigator.finish(0, OnboardingScreen.HOW_IT_WORKS)
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        mediaUseCase.registerListener(this)
        viewMvc.registerListener(this)
        if (!isFromDrawer()) {
            // Outside the drawer the default actions are used at once, with no audio files loaded.
            customCallActionList = firebaseStoreUseCase.defaultCallActions
            setupCallActions(customCallActionList)
        } else {
            // The drawer path loads audio files first; onAcquiredAudioFiles then requests the
            // stored actions.
            firebaseStoreUseCase.getAudioFiles(false, object : AudioFilesListener {
                override fun onAudioFiles(audioFiles: List<AssistantAudioFile>) {
                    onAcquiredAudioFiles(audioFiles)
                }
            })
        }
        // Whatever the fetch returns, the callback applies the white wheel theme.
        firebaseStoreUseCase.getWheelTheme(true) { viewMvc.applyWheelTheme(wheelThemeUseCase, WheelTheme.white) }
        viewMvc.setAdapter(adapter)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Pausing media also stops any hold music started in onComplete.
        mediaUseCase.pause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Shows the menu again and reopens it after 200 ms, as setupCallActions does.
        viewMvc.setCircleMenuViewVisible(true)
        handler.postDelayed({ viewMvc.openCircleMenu(true) }, 200)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mediaUseCase.unregisterListener(this)
        viewMvc.unregisterListener(this)
    }
}
