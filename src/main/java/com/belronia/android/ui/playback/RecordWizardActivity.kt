/*
 * Runs a four-page ViewPager wizard for a voicemail greeting. Page 0 records from the microphone,
 * picks an audio file or edits a text greeting; page 1 plays the recording back; page 2 picks a
 * number; page 3 uploads. A background thread streams 8000 Hz mono 16-bit PCM from AudioRecord
 * into a raw cache file while the recording flag is true, then converts it to WAV. Uploading sends
 * the bytes of wavOutputFile to Firebase Storage and hands the resulting URL to saveGreetingUrl.
 * One java.util.Timer is shared by the countdown, the per-second recording tick and the playback
 * progress task.
 */
package com.belronia.android.ui.playback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.data.GreetingItem
import com.belronia.android.data.NumberItem
import com.belronia.android.party.events.EventData
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.data.UpdateGreetingResponse
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.utils.FileUtils
import com.belronia.android.utils.SimpleMD5
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.gauravk.audiovisualizer.base.BaseVisualizer
import com.github.angads25.toggle.interfaces.OnToggledListener
import com.github.angads25.toggle.model.ToggleableView
import com.github.angads25.toggle.widget.LabeledSwitch
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageMetadata
import com.google.i18n.phonenumbers.PhoneNumberUtil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import simplesound.pcm.PcmAudioHelper
import simplesound.pcm.WavAudioFormat

import timber.log.Timber

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The activity finishes with RESULT_OK from the Done button or the home button, and with
 * RESULT_CANCELED when Back leaves the first page or the user leaves with a recording that was not
 * uploaded.
 */
class RecordWizardActivity : BaseActivity() {

  /**
   * These lazy lookups resolve on first access, so they must not be read before setContentView in
   * onCreate.
   */
  private val nextView: View by lazy { findViewById<View>(R.id.nextButton) }
  private val previousView: View by lazy { findViewById<View>(R.id.previousButton) }
  private val progressBar: View by lazy { findViewById<View>(R.id.progressBar) }
  private val viewPager: ViewPager by lazy { findViewById<ViewPager>(R.id.pager) }
  private val navBarBottom: ViewGroup by lazy { findViewById<ViewGroup>(R.id.recordGreetingBottom) }
  /**
   * Refreshes the number list for page 2 and is torn down in onDestroy.
   */
  private val verifyNumberUseCase: VerifyNumberUseCase by lazy { componentRoot.verifyNumberUseCase }
  val serviceUseCase: ServiceUseCase by lazy { componentRoot.serviceUseCase }
  /**
   * Collects the GlobalScope jobs launched by saveGreetingUrl and saveGreetingText so that
   * onDestroy can dispose of them.
   */
  val coroutineJobs = CoroutineJobs()
  /**
   * Comes from the "number" extra or from tapping a row on page 2. While it is null, page 2 cannot
   * be left and uploading is refused unless defaultGreeting is set.
   */
  private var selectedNumber: String? = null
  private var recordingTime: TextView? = null
  /**
   * Wall-clock milliseconds taken by startRecord and stopRec, used only to show the recording
   * length on page 2.
   */
  private var startTime: Long = 0
  private var stopTime: Long = 0
  var playingTime: TextView? = null
  /**
   * Read in a loop by the writer thread; setting it to false ends the capture and triggers the WAV
   * conversion.
   */
  var recording: Boolean = false
  private var recorder: AudioRecord? = null
  /**
   * Minimum buffer size in bytes from AudioRecord.getMinBufferSize; the writer reads buffsize / 2
   * shorts per pass.
   */
  private var buffsize: Int = 0
  private var recordingVisualizer: BaseVisualizer? = null
  /**
   * Raw PCM capture target, set in onCreate as myvoicemail.pcm in cacheDir.
   */
  private var outputFile: File? = null
  /**
   * File that playback and upload read. It starts as myvoicemail.wav and writeAudioBytesToFile
   * repoints it to myvoicemail.dat for picked or downloaded audio.
   */
  private var wavOutputFile: File? = null
  var mediaPlayer: MediaPlayer? = null
  /**
   * recorded without uploaded makes checkUpload block leaving the screen; startRecord clears both
   * flags.
   */
  private var uploaded: Boolean = false
  private var recorded: Boolean = false
  /**
   * Seconds counted by recordUpdateTick during a recording; reset to 0 by startRecord.
   */
  var time: Int = 0
  var timer: Timer? = null
  private var playLayout: View? = null
  private var recordingUpdate: RecordingUpdate? = null
  private var uploadLayout: View? = null
  private var selectFileLayout: View? = null
  /**
   * From the "default" extra; when true the number page is skipped in both directions.
   */
  private var defaultGreeting: Boolean = false
  /**
   * MIME type sent as Storage metadata. It is set from a picked file or to audio/wav after
   * conversion, and uploadGreeting falls back to audio/mp3 when it is still null.
   */
  private var audioType: String? = null
  private var isFromOnboarding = false
  var countingDown = false
  private var titleView: TextView? = null
  private var recordGreetingLayout: View? = null
  private var textGreetingLayout: Group? = null
  private var languageLayout: Group? = null
  private var textGreetingDoneButton: TextView? = null
  private var recordGreetingDoneButton: Button? = null
  private var playRecordedGreetingButton: Button? = null
  private var playGreetingFromTextButton: Button? = null

  private var resetView: ImageView? = null
  /**
   * Reset copies originalSavedGreeting back into the editor; lastSavedGreeting is the text the
   * save/done label and the reset icon compare against.
   */
  var originalSavedGreeting: String = ""
  var lastSavedGreeting = ""
  var greetingUrl: String? = null
  private var numbersLayout: LinearLayout? = null
  private var numbers: List<NumberItem>? = null
  var recordStatusText: TextView? = null
  var countdownText: TextView? = null
  var progressBarVoicemail: SeekBar? = null
  var greetingText: EditText? = null
  private var nextViewText: TextView? = null
  private var nextViewArrow: ImageView? = null
  var languageSpinner: Spinner? = null
  private var startRecordText: TextView? = null
  private var startRecordImage: ImageView? = null
  private var startRecordLayout: View? = null

  var audioSwitch: LabeledSwitch? = null

  /**
   * Gates forward movement per page: page 0 needs a finished recording, and page 2 needs a
   * selected number. Page 1 always passes but first stops any playback as a side effect. For
   * example, with currentItem 2 and selectedNumber null it returns false.
   */
  private fun canGoNextStep(): Boolean {
    val currentItem = viewPager.currentItem

    if (currentItem == 0 && !recorded) {
      return false
    }

    if (currentItem == 1) {
      if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
        stopPlay()
      }
    }

    return if (currentItem == 2 && selectedNumber == null) {
      false
    } else true
  }

  /**
   * Returns false and shows a dialog when a recording exists but was not uploaded. Pressing OK in
   * that dialog finishes with RESULT_CANCELED; callers treat false as "already handled" and stop
   * their own exit path.
   */
  private fun checkUpload(): Boolean {
    if (recorded && !uploaded) {
      boundComponentRoot.boundAlertUseCase.showDialog(R.string.record_voicemail,
          R.string.voicemail_greeting_not_uploaded,
          R.drawable.microphone_list_white).positive(android.R.string.ok) {
        setResult(Activity.RESULT_CANCELED)
        finish()
      }.negative(android.R.string.cancel).show()
      return false
    }
    return true
  }
  /**
   * Builds the playback page. The seek bar is in milliseconds because playRecFile sets its max to
   * the player duration. Seeking happens only when a drag ends, not on every progress change.
   */
  private fun getStepPlayFileView(container: ViewGroup): View {
    val inflater = layoutInflater
    val layout = inflater.inflate(R.layout.record_step_play, container, false)
    recordingTime = layout.findViewById(R.id.recordingTime)
    playingTime = layout.findViewById(R.id.playTime)
    progressBarVoicemail = layout.findViewById(R.id.progressBarVoicemail)
    progressBarVoicemail?.let { progressBarVoicemail ->
      progressBarVoicemail.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
          mediaPlayer?.seekTo(seekBar.progress)
        }
      })
      progressBarVoicemail.progress = 0
      progressBarVoicemail.setOnDragListener(NoDragListener)
    }
    playLayout = layout.findViewById(R.id.playRecordingLayout)
    // Each tap toggles playback: playRecFile stops a running player instead of starting a new one.
    playLayout?.setOnClickListener { view ->
      try {
        events.logEvent("record_play")
        AnimationUtils.applyFadeInAnimation(view, 500)
        playRecFile()

      } catch (e: Exception) {
        events.logError("Record", "Record play", e)
      }
    }
    return layout
  }

  /**
   * Builds page 0 with both the audio layout and the text layout. The audio switch picks which one
   * is shown through updateGreetingLayout, which also runs once at the end so the first frame
   * matches the switch state.
   */
  private fun getStepRecordView(container: ViewGroup): View {
    val inflater = layoutInflater
    val layout = inflater.inflate(R.layout.voicemail_content_main, container, false)
    audioSwitch =  layout.findViewById(R.id.audioSwitch)
    titleView = layout.findViewById(R.id.title)
    textGreetingLayout = layout.findViewById(R.id.textGreetingLayout)
    recordGreetingLayout = layout.findViewById(R.id.recordGreetingLayout)

    audioSwitch?.setOnToggledListener(object: OnToggledListener {
      override fun onSwitched(toggleableView: ToggleableView?, isOn: Boolean) {
        updateGreetingLayout()
      }
    })

    recordGreetingDoneButton = layout.findViewById(R.id.secondaryDoneButton)
    recordGreetingDoneButton?.setOnClickListener {
      onDoneButtonClicked()
    }

    playRecordedGreetingButton = layout.findViewById(R.id.playRecordedGreetingButton)
    playGreetingFromTextButton = layout.findViewById(R.id.playGreetingFromTextButton)

    greetingText =  layout.findViewById(R.id.greetingText)
    greetingText?.addTextChangedListener(object: TextWatcher {
      override fun afterTextChanged(editable: Editable?) {}

      override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

      // Each keystroke recomputes the save/done label and reset icon against lastSavedGreeting.
      override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        val voicemailText = charSequence?.toString() ?: ""
        setGreetingText(voicemailText)
      }
    }
    )

    resetView =  layout.findViewById(R.id.reset)
    resetView?.setOnClickListener {
     onResetClicked()
    }

    // updateGreetingLayout at the end of this method can set the button visible again when the
    // audio switch is on.
    if (!Utils.hasVoicemailGreeting(this)) {
      playRecordedGreetingButton?.visibility = View.GONE
    }

    languageSpinner = layout.findViewById(R.id.voicemail_language_spinner)
    Utils.setupLanguageSpinner(this, languageSpinner)
    val languageSpinner = languageSpinner
    if (languageSpinner != null) {
      val adapter = languageSpinner.adapter
      if (adapter != null) {
        // Builds a tag such as "en-US" and preselects the first adapter entry whose "subText"
        // equals it, without animation. With no match, the spinner keeps the position chosen by
        // setupLanguageSpinner.
        val lang = Locale.getDefault().language + "-" + Locale.getDefault().country
        val count = adapter.count
        for (i in 0 until count) {
          // Adapter items are maps, and the language tag is stored under the "subText" key.
          val entry = adapter.getItem(i) as Map<String, String?>
          if (lang == entry["subText"]) {
            this.languageSpinner?.setSelection(i, false)
            break
          }
        }
      }
    }

    languageLayout = layout.findViewById(R.id.languageLayout)
    playGreetingFromTextButton?.setOnClickListener {
      onPlayGreetingFromTextClicked()
    }

    textGreetingDoneButton =  layout.findViewById(R.id.saveGreetingTextButton)
    textGreetingDoneButton?.setOnClickListener {
     onSaveTextGreetingButtonClicked()
    }
    textGreetingDoneButton?.setText(R.string.done)

    playRecordedGreetingButton?.setOnClickListener {
      onPlayGreetingFromRecordingClicked()
    }

    recordingVisualizer = layout.findViewById(R.id.recordingVisualizer)
    recordingVisualizer?.visibility = View.GONE

    countdownText = layout.findViewById(R.id.textViewRecordCountdown)
    countdownText?.visibility = View.GONE

    recordStatusText = layout.findViewById(R.id.textViewRecordStatus)
    recordStatusText?.visibility = View.INVISIBLE

    startRecordText = layout.findViewById(R.id.startRecordText)
    startRecordImage = layout.findViewById(R.id.startRecordImage)

    startRecordLayout = layout.findViewById(R.id.startRecordLayout)
    // One listener handles start, cancelling the countdown and stopping, depending on countingDown
    // and recording.
    startRecordLayout?.setOnClickListener(StarClickListener())

    selectFileLayout = layout.findViewById(R.id.selectFileLayout)
    selectFileLayout?.setOnClickListener {
      selectAudioFile()
    }

    updateGreetingLayout()

    return layout
  }

  /**
   * Fetches numbers from the server only when the database read in onCreate returned null;
   * otherwise rows are built by updateNumbers when page 1 is selected.
   */
  private fun getStepSelectNumberView(container: ViewGroup): View {
    val inflater = this.layoutInflater
    val layout = inflater.inflate(R.layout.record_step_select_number, container, false)
    numbersLayout = layout.findViewById(R.id.numbersLayout)
    if (numbers == null) {
      updateNumbersTask()
    }
    return layout
  }

  /**
   * The upload button repeats the checks and upload path of the Done button in nextViewClicker.
   */
  private fun getStepUploadView(container: ViewGroup): View {
    val inflater = this.layoutInflater
    val layout = inflater.inflate(R.layout.record_step_upload, container, false)
    uploadLayout = layout.findViewById(R.id.uploadRecordingLayout)
    uploadLayout?.setOnClickListener {
      if (selectedNumber == null && !defaultGreeting) {
        UI.showLongToast(this, R.string.invalid_number)
      } else {
        try {
          events.logEvent(EventData.RECORD_UPLOADED)
          AnimationUtils.applyFadeInAnimation(it, 500)
          UI.showShortToast(this, R.string.uploading_voicemail)
          uploadGreeting()
        } catch (e: Exception) {
          Timber.e(e, "record error")
          events.logError("Record", "Record upload", e)
        }
      }
    }
    return layout
  }

  /**
   * No selection means no language is chosen, so null is returned.
   */
  private fun getVoicemailTextLanguage(): String? {
    // A selected entry yields the "subText" of its map, for example "en-US".
    val languageSpinner = languageSpinner ?: return null
    val languagePosition = languageSpinner.selectedItemPosition
    if (languagePosition < 0) {
      return null
    }
    val languageAdapter = this.languageSpinner?.adapter
    val lang = languageAdapter?.getItem(languagePosition)

    return (lang as Map<String, String?>)["subText"]
  }

  /**
   * Shows the throwable's message as a long toast.
   */
  fun handleError(t: Throwable) {
    UI.showLongToast(this, t.message)
  }

  /**
   * Page 3 is the last page. With defaultGreeting, moving forward from page 1 skips the number
   * page: currentStep 1 becomes nextStep 2, then 3.
   */
  private fun next() {
    val currentStep = viewPager.currentItem
    if (currentStep >= 3) {
      return
    }

    if (canGoNextStep()) {
      var nextStep = currentStep + 1
      // If default, don't jump to number selection
      if (currentStep == 1 && defaultGreeting) {
        nextStep++
      }
      viewPager.setCurrentItem(nextStep, true)
    }
  }

  /**
   * On page 1 the next button is labelled Done and starts the upload; on other pages it advances
   * through next().
   */
  private fun nextViewClicker(view: View) {
    val useGreeting = (viewPager.currentItem == 1)
    if (useGreeting) {
      // "Done" button
      if (selectedNumber == null && !defaultGreeting) {
        UI.showLongToast(this, R.string.invalid_number)
      } else {
        try {
          events.logEvent(EventData.RECORD_UPLOADED)
          AnimationUtils.applyFadeInAnimation(view, 500)
          UI.showShortToast(this, R.string.uploading_voicemail)
          uploadGreeting()
        } catch (e: Exception) {
          Timber.e(e, "record error")
          events.logError("Record", "Record upload", e)
        }
      }
    } else {
      AnimationUtils.applyFadeOutAnimation(view, 300)

      next()
    }
  }

  /**
   * Pages are created on demand as the ViewPager instantiates them, so fields such as
   * numbersLayout or uploadLayout stay null until their page is built. They are reassigned if a
   * page is rebuilt.
   */
  private inner class RecordPagerAdapter : PagerAdapter() {

    override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
      container.removeView(o as View)
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
      val layout: View? = when (position) {
        0 -> {
          getStepRecordView(collection)
        }
        1 -> {
          getStepPlayFileView(collection)
        }
        2 -> {
          getStepSelectNumberView(collection)
        }
        3 -> {
          getStepUploadView(collection)
        }
        else -> null
      }
      collection.addView(layout)
      // getCount returns 4, so the else branch yielding null is not reached by ViewPager.
      return layout!!
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
      return view == o
    }

    override fun getCount(): Int {
      return 4
    }

  }

  /**
   * Disabling the button first keeps repeated taps from logging twice. It stores
   * "voicemail_will_done_later" and logs a different event depending on the "setup" extra before
   * finishing with RESULT_OK.
   */
  private fun onDoneButtonClicked() {
    recordGreetingDoneButton?.isEnabled = false
    setResult(Activity.RESULT_OK)
    componentRoot.preferenceUseCase.setSharedPreference("voicemail_will_done_later", true)
    if (isFromOnboarding) {
      events.logEvent("greeting_setup_complete")
    } else {
      events.logEvent("record_later")
    }
    finish()
  }

  /**
   * Prefers the first non-VoIP number in the database that has a greeting, then greetingUrl. If
   * neither exists it toasts and returns from the whole function, because run is inline.
   */
  private fun onPlayGreetingFromRecordingClicked() {
    events.logEvent("greeting_play")
    val intent = Intent(this, PlaybackGreetingActivity::class.java)
    val number = BelroNiaApplication.getInstance(this).sqlLiteOpenHelper
        .readNumbersFromDatabase()?.firstOrNull { !it.isVoip && it.hasGreeting() }

    try {
      val item = number?.let {
        GreetingItem(this, it)
      } ?: greetingUrl?.let {
        GreetingItem("Greeting", it)
      } ?: run {
        UI.showLongToast(this, "No default recorded greeting")
        return
      }
      intent.putExtra("item", item)
      startActivity(intent)
    } catch (ex: Exception) {
      Timber.e(ex, "Error Playing Recording")
    }
  }

  /**
   * Stops any playing MediaPlayer before requesting text playback. The progress bar shown here is
   * hidden by playMp3's completion or error listener.
   */
  private fun onPlayGreetingFromTextClicked() {
    events.logEvent("record_play_text")
    try {
      mediaPlayer?.run {
        if(this.isPlaying) {
          stop()
        }
      }
    } catch (e: Exception) {
      Timber.w(e, "Error stopping greeting")
    }

    try {
      progressBar.visibility = View.VISIBLE
      playText(greetingText?.text.toString(), getVoicemailTextLanguage())
    } catch (e: IOException) {
      Timber.w(e, "Error playing greeting text")
    }
  }

  /**
   * setText fires the text watcher, which sees the text equal to lastSavedGreeting and so hides
   * reset and restores the Done label.
   */
  private fun onResetClicked() {
    lastSavedGreeting = originalSavedGreeting
    greetingText?.setText(originalSavedGreeting)
  }

  /**
   * Unchanged text acts as Done and closes the screen; empty text is rejected. Any other text is
   * saved in the background with no number and becomes the new comparison baseline at once, before
   * the server answers.
   */
  private fun onSaveTextGreetingButtonClicked() {
    val text = greetingText?.text.toString()
    if (lastSavedGreeting == text) {
      onDoneButtonClicked()
    } else {
      events.logEvent("record_update_text")
      if (text.isEmpty()) {
        UI.showLongToast(this, R.string.please_type_greeting_text)
      } else {
        saveGreetingText(text, getVoicemailTextLanguage(), null)
        lastSavedGreeting = text
        textGreetingDoneButton?.setText(R.string.done)
      }
    }
  }

  //Service Response
  fun processSaveGreetingResponse(updatedNumberId: String?, updateResponse: UpdateGreetingResponse) {
    // A non-ok response only hides the progress bar, without a message.
    if (!updateResponse.isOk) {
      progressBarVisible(false)
      return
    }
    val greeting = updateResponse.greeting
    // The rest touches views, shows toasts and finishes, so it is scheduled on the main thread.
    AndroidSchedulers.mainThread().scheduleDirect {
      progressBarVisible(false)
      if (!greeting.isNullOrEmpty()) {
        updatedNumberId?.let { updatedNumberId ->
          if (updatedNumberId.isNotEmpty()) {
            val helper = BelroNiaApplication.getInstance(this).sqlLiteOpenHelper
            val list = helper.readNumbersFromDatabase()
            if (list != null) {
              for (item in list) {
                // Only the first database row whose number matches gets the new greeting.
                if (updatedNumberId == item.number) {
                  item.greeting = greeting
                  helper.updateNumberToDatabase(item)
                  break
                }
              }
            }
          }
        }
        // Marking uploaded lets checkUpload pass, so finish proceeds without the unsaved-recording
        // dialog.
        componentRoot.preferenceUseCase.setSharedPreference("has_greeting", greeting)
        uploaded = true
        events.logEvent("record_updated")
        UI.showLongToast(this, R.string.voicemail_updated)
        finish()
      } else {
        events.logEvent(EventData.RECORD_UPLOAD_FAIL)
        UI.showLongToast(this, R.string.upload_failed)
      }
    }
  }

  private inner class RecordingWizardOnPageChangeListener : ViewPager.OnPageChangeListener {

    /**
     * Later assignments override earlier ones: page 0 ends with nextView GONE, page 3 with
     * INVISIBLE, and pages 1 and 2 with VISIBLE. canGoNextStep is still called for page 0, so its
     * playback-stopping side effect runs.
     */
    override fun onPageSelected(i: Int) {
      events.logEvent("record_step_" + (i + 1))
      if (i == 0) {
        previousView.visibility = View.INVISIBLE
        recordStatusText?.visibility = View.INVISIBLE
        nextViewArrow?.visibility = View.VISIBLE
        nextViewText?.setText(R.string.next)
        recordGreetingDoneButton?.visibility = View.VISIBLE
        if (!canGoNextStep()) {
          nextView.visibility = View.INVISIBLE
        } else {
          nextView.visibility = View.VISIBLE
        }
      } else {
        previousView.visibility = View.VISIBLE
        nextView.visibility = View.VISIBLE
      }
      if (i == 3) {
        nextView.visibility = View.INVISIBLE
      } else {
        nextView.visibility = View.VISIBLE
      }
      // Entering page 1 prebuilds the number rows for page 2 and relabels the next button as Done
      // without its arrow.
      if (i == 1) {
        updateNumbers()
        nextViewText?.setText(R.string.done)
        nextViewArrow?.visibility = View.INVISIBLE
      }
      // Keep countdown out of sight
      countdownText?.visibility = View.GONE
      // The length prints as minutes zero and padded seconds; for example, a span of 12,400 ms
      // gives 12 and shows "0:12".
      if (i == 2 && startTime > 0 && stopTime > 0 && recordingTime != null) {
        // Update voicemail message length
        recordingTime?.text = String.format("0:%02d", (stopTime - startTime) / 1000)
      }

      if (i == 0) {
        nextView.visibility = View.GONE
      }
    }

    override fun onPageScrolled(i: Int, v: Float, i2: Int) {
      return
    }

    override fun onPageScrollStateChanged(i: Int) {
      // Do nothing
    }

  }

  /**
   * Runs on the Timer thread and hands the block returned by recordUpdateTick to the UI thread.
   */
  inner class RecordingUpdate : TimerTask() {
    val activity: RecordWizardActivity get() = this@RecordWizardActivity

    override fun run() {
      runOnUiThread(recordUpdateTick(this))
    }
  }

  /**
   * Posts to the UI thread, so background callbacks may call it directly.
   */
  fun progressBarVisible(visible: Boolean) {
    runOnUiThread {
      progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }

  /**
   * Releases any previous player, writes the bytes to a temp file in cacheDir, and gives
   * MediaPlayer its descriptor before deleting the file. Playback starts from the prepared
   * callback after prepareAsync. Null input throws at the non-null assertion and is only logged.
   */
  fun playMp3(mp3SoundByteArray: ByteArray?) {
    try {
      mediaPlayer?.release()
    } catch (e: Exception) {
      Timber.d(e, "PlayMP3 Error")
    }
    try {
      val player = MediaPlayer()
      mediaPlayer = player
      player.apply {
        // Create a temporary file
        val temp = File.createTempFile("polly", "mp3", cacheDir)
        temp.deleteOnExit()
        // Write the data to the temporary file
        val fos = FileOutputStream(temp)
        fos.write(mp3SoundByteArray!!)
        fos.close()
        // Read it using a FileInputStream
        val fis = FileInputStream(temp)
        this.setDataSource(fis.fd)
        fis.close()
        temp.delete()
        setOnCompletionListener {
          progressBar.visibility = View.GONE
        }

        setOnErrorListener { _, i, i1 ->
          progressBar.visibility = View.GONE
          UI.showLongToast(this@RecordWizardActivity, R.string.unknown_error)
          // Returning false tells MediaPlayer the error was not handled, so the completion
          // listener is also called.
          false
        }
        setOnPreparedListener {
          mediaPlayer?.start()
        }

        prepareAsync()
        progressBar.visibility = View.VISIBLE
      }
    } catch (ex: Exception) {
      Timber.w(ex, "playMp3")
    }
  }

  /**
   * A second call while a player exists stops playback instead. Otherwise it prepares the WAV
   * synchronously, starts it, and schedules a 500 ms task that moves the seek bar and the seconds
   * label. For example, a duration of 7,300 ms sets the seek bar max to 7300 and the label to
   * "7s".
   */
  private fun playRecFile() {
    Utils.vibrate(applicationContext, 50)
    try {
      if (mediaPlayer != null) {
        // Calling play again will stop
        stopPlay()
        return
      }
    } catch (e: Exception) {
      Timber.e(e, "Error play release")
    }

    try {
      val player = MediaPlayer()
      mediaPlayer = player
      player.apply {
        setDataSource(wavOutputFile?.absolutePath)
        prepare()
        start()
        setOnCompletionListener {
          playLayout?.visibility = View.VISIBLE
          stopPlay()
        }

        if (timer == null) {
          timer = Timer()
        }

        // Moves the seek bar and the played seconds along with the playback
        timer?.schedule(object : TimerTask() {
          override fun run() {
            // Identity check: once stopPlay nulls the field or a newer player replaces it, this
            // task cancels itself.
            if (mediaPlayer !== player) {
              cancel()
              return
            }
            if (mediaPlayer != null) {
              progressBarVoicemail?.post { mediaPlayer?.let { progressBarVoicemail?.progress = it.currentPosition } }
              playingTime?.post {
                try {
                  playingTime?.text = String.format("%ds", mediaPlayer!!.currentPosition / 1000)
                } catch (e: Exception) {
                  Timber.e(e, "Error Updating playing text")
                }
              }
            }
          }
        }, 0, 500)
        progressBarVoicemail?.max = duration
        recordingTime?.text = String.format(
          Locale.US, "%ds",
          duration / 1000
        )
      }
    } catch (e: Exception) {
      Timber.e(e, "Error play")
      events.logError("Record", "Record play", e)
      mediaPlayer?.release()
      mediaPlayer = null
    }

  }

  /**
   * Reads the "assistant_voice" account setting, defaulting to "F", and runs PlayTextRunnable on
   * its own thread.
   */
  private fun playText(text: String?, lang: String?) {
    Utils.vibrate(applicationContext, 50)
    val voice = BelroNiaClient.getAccountSetting("assistant_voice", "F")
    Utils.startThread(PlayTextRunnable(this, text, voice, lang))
  }

  /**
   * Mirrors the skip in next(): with defaultGreeting, going back from page 3 lands on page 1, not
   * page 2.
   */
  private fun previous() {
    val currentStep = viewPager.currentItem
    if (currentStep <= 0) {
      return
    }
    var nextStep = currentStep - 1 // Previous step
    if (currentStep == 3 && defaultGreeting) {
      nextStep = 1
    }
    viewPager.setCurrentItem(nextStep, true)
  }

  /**
   * Three-state record button: during the countdown a tap cancels it, during a recording a tap
   * stops it, and otherwise a tap starts a countdown from 3 ticking every second.
   */
  inner class StarClickListener : View.OnClickListener {

    override fun onClick(view: View) {
      recordGreetingDoneButton?.visibility = View.GONE
      AnimationUtils.applyFadeInAnimation(view, 500)

      try {
        Utils.vibrate(applicationContext, 50)
        if (countingDown) {
          timer?.cancel()
          // Timer.cancel drops every scheduled task, playback progress included, and a cancelled
          // Timer rejects new tasks, so a fresh one replaces it.
          timer = Timer()
          countingDown = false
          recordUpdateUI()
        } else if (recording) {
          stopRec()
        } else {
          if (timer == null) {
            timer = Timer()
          }
          events.logEvent("record_start")
          countingDown = true
          countdownText?.text = 3.toString()
          recordUpdateUI()
          timer?.schedule(CountdownTimerTask(), 0, 1000)
        }
      } catch (e: Exception) {
        events.logError("Record", "Record error", e)
      }

    }

    /**
     * Holds the countdown value starting at 3, runs once per second on the Timer thread and passes
     * itself to CountdownRunnable on the UI thread.
     */
    inner class CountdownTimerTask : TimerTask() {

      var countdown = 3
      val activity: RecordWizardActivity get() = this@RecordWizardActivity

      override fun run() {
        runOnUiThread(CountdownRunnable(this))
      }


    }


  }

  /**
   * Brings the record button, countdown, visualizer and status text in line with countingDown and
   * recording, so it must be called after either flag changes.
   */
  private fun recordUpdateUI() {
    if (countingDown || recording) {
      startRecordImage?.setImageResource(R.drawable.ic_stop_recording)
      startRecordText?.setText(R.string.btn_stop_recording)
      selectFileLayout?.visibility = View.GONE
      playRecordedGreetingButton?.visibility = View.GONE
    } else {
      startRecordImage?.setImageResource(R.drawable.microphone_list_white)
      startRecordText?.setText(R.string.btn_start_recording)
      selectFileLayout?.visibility = View.VISIBLE
      playRecordedGreetingButton?.visibility = View.VISIBLE
    }
    if (countingDown) {
      countdownText?.visibility = View.VISIBLE
    } else {
      countdownText?.visibility = View.GONE
    }

    if (recording) {

      recordingVisualizer?.visibility = View.VISIBLE
      startRecordText?.setText(R.string.btn_stop_recording)
      playRecordedGreetingButton?.isEnabled = false
      recordStatusText?.visibility = View.VISIBLE
      recordStatusText?.text = getString(R.string.record_time_secs, time)
    } else {
      recordingVisualizer?.visibility = View.GONE
      playRecordedGreetingButton?.isEnabled = true
    }
  }

  /**
   * Releases any earlier recorder, deletes the old PCM file and clears recorded and uploaded
   * before opening a new AudioRecord. recording is set to true before the writer thread starts;
   * otherwise its loop would exit at once.
   */
  fun startRecord() {
    countingDown = false
    recorder?.release()
    outputFile?.let {
      if (it.exists()) {
        it.delete()
      }
    }
    startTime = System.currentTimeMillis()
    recorded = false
    uploaded = false
    // The size is in bytes for 8000 Hz mono 16-bit audio, matching the WAV header written after
    // capture.
    buffsize = AudioRecord.getMinBufferSize(8000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT)

    recorder = AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT, buffsize)
    recorder?.apply {
      try {
        startRecording()
        recording = true
        time = 0
        recordingUpdate = RecordingUpdate()
        if (timer == null) {
          timer = Timer()
        }
        // The first tick comes one second after the start, so time counts whole elapsed seconds.
        timer?.schedule(recordingUpdate, 1000, 1000)
        Utils.startThread { writeAudioDataToFile() }
        Utils.vibrate(applicationContext, 50)
        recordUpdateUI()

      } catch (e: Exception) {
        UI.showShortToast(this@RecordWizardActivity, "Error: " + e.message)
        events.logError("Recordng error", e)
        recorder = null
       recordingVisualizer?.visibility = View.GONE
      }
    }
  }

  /**
   * Nulling mediaPlayer also makes playRecFile's progress task cancel itself on its next run; the
   * labels and seek bar return to zero.
   */
  private fun stopPlay() {
    Utils.vibrate(applicationContext, 50)

    try {
      mediaPlayer?.let {
        it.stop()
        it.release()
        mediaPlayer = null
      }
    } catch (e: Exception) {
      Timber.e(e, "Stop player error")
    }

    playingTime?.text = "0s"
    playLayout?.visibility = View.VISIBLE
    progressBarVoicemail?.progress = 0
  }

  /**
   * Clearing recording first lets the writer thread leave its loop and convert the PCM to WAV on
   * that thread. Only the tick task is cancelled; the shared Timer stays usable. The wizard then
   * moves to the playback page.
   */
  fun stopRec() {
    events.logEvent("record_stop")
    stopTime = System.currentTimeMillis()
    try {
      recording = false
      recorder?.let {
        it.stop()
        it.release()
        recorder = null
      }

    } catch (ex: Exception) {
      events.logError("Record", "Record stop", ex)
    }
    Utils.vibrate(applicationContext, 50)
    recorded = true
    recordingUpdate?.cancel()
    viewPager.setCurrentItem(1, true)
    recordUpdateUI()
    UI.showShortToast(this, R.string.voicemail_done)
  }

  /**
   * Runs GreetingSubscribe on the RxJava io scheduler; the subscription is not kept.
   */
  fun getGreeting() {
    Completable.create(GreetingSubscribe(this))
        .subscribeOn(Schedulers.io())
        .subscribe()
  }

  /**
   * The switch on selects audio mode; the switch off or missing selects text mode. In text mode
   * the language row is hidden when the device locale's country equals the network country,
   * ignoring case, so "us" and "US" hide it.
   */
  fun updateGreetingLayout() {

    if(audioSwitch?.isOn == true) {
      navBarBottom.visibility = View.VISIBLE
      playRecordedGreetingButton?.visibility = View.VISIBLE
      textGreetingLayout?.visibility = View.GONE
      recordGreetingLayout?.visibility = View.VISIBLE
      selectFileLayout?.visibility = View.VISIBLE
      greetingText?.visibility = View.GONE
      titleView?.setText(R.string.record_voicemail)
      languageLayout?.visibility = View.GONE
      recordGreetingDoneButton?.visibility = View.VISIBLE
      textGreetingDoneButton?.visibility = View.GONE
      resetView?.visibility = View.GONE

    } else {
      textGreetingLayout?.visibility = View.VISIBLE
      playRecordedGreetingButton?.visibility = View.GONE
      recordGreetingLayout?.visibility = View.GONE
      selectFileLayout?.visibility = View.GONE
      greetingText?.visibility = View.VISIBLE
      navBarBottom.visibility = View.GONE
      titleView?.setText(R.string.type_voicemail)
      recordGreetingDoneButton?.visibility = View.GONE
      textGreetingDoneButton?.visibility = View.VISIBLE

      languageLayout?.let { languageLayout ->

        val countryCode =  componentRoot.telephonyUseCase.getNetworkCountry(false)

        if(Locale.getDefault().country.equals(countryCode, ignoreCase = true)) {
          languageLayout.visibility = View.GONE
        } else {
          languageLayout.visibility = View.VISIBLE
        }
      }
      updateResetView()

    }
  }

  /**
   * The result arrives in onActivityResult with request code 1. A failure to launch the chooser is
   * shown as a snackbar.
   */
  private fun selectAudioFile() {
    val target = Intent()
    target.action = Intent.ACTION_GET_CONTENT
    target.type = "audio/*"
    try {
      startActivityForResult(
        Intent.createChooser(target, getString(R.string.select_greeting)),
        1
      )
    } catch (e: Exception) {
      e.message?.let {
        UI.showSnackLong(this, it)
      }
    }
  }

  /**
   * Shows Save and the reset icon only while the text differs from lastSavedGreeting.
   */
  private fun setGreetingText(newText: String?) {
    if(newText != lastSavedGreeting) {
      textGreetingDoneButton?.setText(R.string.save)
      resetView?.visibility = View.VISIBLE
    } else {
      textGreetingDoneButton?.setText(R.string.done)
      resetView?.visibility = View.GONE
    }
  }

  /**
   * Same comparison as setGreetingText, but it leaves the button label alone.
   */
  private fun updateResetView() {
    val newGreeting = greetingText?.text.toString()

    if(newGreeting != lastSavedGreeting) {
      resetView?.visibility = View.VISIBLE
    } else {
      resetView?.visibility = View.GONE
    }
  }

  /**
   * The expression body returns a lambda instead of running it; RecordingUpdate passes that lambda
   * to runOnUiThread. Each tick adds one second, and on the tick where time reaches 101 the task
   * cancels and the recording stops.
   */
  private fun recordUpdateTick(recUpdate: RecordingUpdate) = {
    startRecordLayout?.visibility = View.VISIBLE
    try {
      time++
      recordStatusText?.text = getString(R.string.record_time_secs, time)
      if (time > 100) {
        recUpdate.cancel()
        UI.showShortToast(this, R.string.voicemail_limit)
        stopRec()
      }
    } catch (e: Exception) {
      Timber.e(e, "Recording Tick Error")
    }

  }

  /**
   * Rebuilds the rows from scratch, skipping VoIP numbers, and does nothing in default-greeting
   * mode. The type label comes from libphonenumber with no default region, so only numbers in "+"
   * international form parse; others throw, are logged, and keep the layout's label.
   */
  private fun updateNumbers() {
    val layout = numbersLayout

    if (layout != null && !defaultGreeting) {
      layout.removeAllViews()
      val numberList = numbers
      if (!numberList.isNullOrEmpty()) {
        numberList.forEach {
          if (!it.isVoip) {
            val number = it.number
            val view = layoutInflater.inflate(R.layout.record_step2_number, numbersLayout, false)
            view.findViewById<View>(R.id.defaultIcon).visibility = View.INVISIBLE
            val upperCasePrettyText = view.findViewById<TextView>(R.id.numberText)
            val typeDescription = view.findViewById<TextView>(R.id.numberDescription)

            try {
              val phoneUtil = Utils.phoneUtil
              val pn = phoneUtil.parse(number, null)
              when (phoneUtil.getNumberType(pn)) {
                PhoneNumberUtil.PhoneNumberType.MOBILE -> typeDescription.setText("Mobile")
                PhoneNumberUtil.PhoneNumberType.FIXED_LINE -> typeDescription.setText("Fixed")
                else -> typeDescription.setText("Other")
              }
            } catch (ex: Exception) {
              Timber.e("Error parsing number $number")
            }

            val prettyText = Utils.getPrettyNumber(this, number)
            upperCasePrettyText.setText(prettyText)
            val iconView = view.findViewById<View>(R.id.defaultIcon)
            if (number == selectedNumber) {
              iconView.visibility = View.VISIBLE
            } else {
              iconView.visibility = View.INVISIBLE
            }
            // A tap stores the number and rebuilds the list so the check icon moves to the tapped
            // row.
            view.setOnClickListener {
              selectedNumber = number
              viewPager.setCurrentItem(2, true)
              updateNumbers()
            }
            numbersLayout?.addView(view)
          }
        }
      }
    }
  }

  /**
   * Shows the spinner until refreshAndStore answers; a failed result leaves numbers unchanged.
   */
  private fun updateNumbersTask() {
    progressBarVisible(true)
    verifyNumberUseCase.refreshAndStore {
      progressBarVisible(false)
      if (it.isOk) {
        numbers = it.list
        updateNumbers()
      }
    }
  }

  /**
   * Stores picked or downloaded audio bytes as they are, without conversion, in myvoicemail.dat
   * and points wavOutputFile there. Null or empty input is ignored. On success it marks the
   * recording done and advances the wizard on the UI thread.
   */
  private fun writeAudioBytesToFile(results: ByteArray?) {
    if (results != null && results.isNotEmpty()) {

      wavOutputFile = File(cacheDir, "myvoicemail.dat")
      var fos: FileOutputStream? = null
      try {
        fos = FileOutputStream(wavOutputFile!!)
        fos.write(results)
      } catch (exception: Exception) {
        Timber.e(exception, "Error writing audio file")
        return
      } finally {
        if (fos != null) {
          try {
            fos.close()
          } catch (e: IOException) {
            e.printStackTrace()
          }
        }
      }
      recorded = true
      runOnUiThread {
        next()
      }
      Timber.i("onActivityResult: Mimetype $audioType")
    }
  }

  /**
   * Only RESULT_OK is handled. Code 2 reads a "url" extra and downloads on a worker thread; code 1
   * reads a picked content URI on the calling thread.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (resultCode == Activity.RESULT_OK) {
      var pickedAudioStream: InputStream? = null
      try {
        if (requestCode == 2) {
          Utils.startThread {
            val url = data?.getStringExtra("url")
            try {
              // The type is guessed from the file name extension only.
              val mimeType = URLConnection.guessContentTypeFromName(url)
              if (!supportsType(mimeType)) {
                UI.showLongToast(this@RecordWizardActivity, R.string.invalid_file_type)
                return@startThread
              }
              if (url != null) {
                // The L suffix keeps the product 2,592,000,000 ms (30 days) in Long range; as Int
                // it would exceed 2,147,483,647.
                val data = BelroNiaClient.getInstance().getCachedUrl(url, 30L * 24 * 60 * 60 * 1000)
                audioType = mimeType
                writeAudioBytesToFile(data)
              } else {
                UI.showLongToast(this@RecordWizardActivity, "Unexpected invalid url")
              }
            } catch (e: IOException) {
              Timber.e(e, "Error writting file")
            }
          }
        }
        if (requestCode == 1) {
          events.logEvent("greeting_file")
          val file = data?.data
          if (file != null) {
            pickedAudioStream = contentResolver.openInputStream(file)
            // getMimeType answers only for content URIs, so other schemes yield null and are
            // rejected.
            val mimeType = getMimeType(this, file)
            if (supportsType(mimeType)) {
              audioType = mimeType
              if (pickedAudioStream != null) {
                val results = FileUtils.getStreamData(pickedAudioStream)
                writeAudioBytesToFile(results)
              }
            } else {
              UI.showLongToast(this, R.string.invalid_file_type)
            }
          }
        }
      } catch (e: Exception) {
        Timber.e(e, "onActivityResult")
        e.message?.let {
          UI.showSnackLong(this, it)
        }
      } finally {
        // Only the request-code 1 branch opens pickedAudioStream. For code 2 it stays null, and the download
        // stream is handled elsewhere.
        try {
          pickedAudioStream?.close()
        } catch (ignore: IOException) {
        }
      }
    }
  }

  /**
   * Whitelist of accepted MIME types; null or empty gives false, and so does any unlisted type
   * such as "audio/ogg".
   */
  private fun supportsType(mimeType: String?): Boolean {
    if (!Utils.isEmpty(mimeType) && mimeType != null) {
      when (mimeType) {
        "audio/x-wav" -> return true
        "audio/x-gsm" -> return true
        "audio/x-aifc" -> return true
        "audio/x-aiff" -> return true
        "audio/mp3" -> return true
        "audio/ulaw" -> return true
        "audio/wav" -> return true
        "audio/mpeg" -> return true
        "audio/wave" -> return true
        "audio/gsm" -> return true
        "audio/aiff" -> return true
      }
    }
    return false
  }

  /**
   * Writes each sample little-endian, low byte first: 0x1234 becomes 0x34 then 0x12. It also
   * zeroes each source sample as it goes.
   */
  private fun short2byte(sData: ShortArray): ByteArray {
    val shortArrsize = sData.size
    val bytes = ByteArray(shortArrsize * 2)
    for (i in 0 until shortArrsize) {
      bytes[i * 2] = (sData[i].toInt() and 0x00FF).toByte()
      bytes[i * 2 + 1] = (sData[i].toInt() shr 8).toByte()
      sData[i] = 0  //clean the buffer
    }
    return bytes
  }

  /**
   * Runs on the worker thread started by startRecord. It reads buffsize / 2 shorts per pass while
   * recording holds, then closes the raw file and converts it to WAV at 8000 Hz, mono, 16 bits,
   * matching the AudioRecord setup.
   */
  private fun writeAudioDataToFile() {
    val data = ShortArray(buffsize / 2)
    var outputStream: FileOutputStream? = null
    try {
      outputStream = FileOutputStream(outputFile!!)
    } catch (e: FileNotFoundException) {
      Timber.e(e, "File Error")
      return
    }
    val rec = recorder
    if (rec != null) {
      while (recording) {
        rec.read(data, 0, buffsize / 2)
        Timber.d("Short writing to file" + data.contentToString())
        try {
          // writes the data to file from buffer
          // stores the voice buffer
          val bData = short2byte(data)
          // Writes the whole converted buffer, buffsize bytes, on each pass.
          outputStream!!.write(bData, 0, buffsize)
          recordingVisualizer?.let {
            // Views are updated through post because this code is not on the UI thread.
            it.post(VisualizerRawBytesRunnable(it, bData))
          }

        } catch (e: IOException) {
          e.printStackTrace()
        }

      }
    }
    try {
      outputStream?.close()
      val builder = WavAudioFormat.Builder()
      builder.sampleRate(8000)
      builder.channels(1)
      builder.sampleSizeInBits(16)
      PcmAudioHelper.convertRawToWav(builder.build(), outputFile, wavOutputFile)
      audioType = "audio/wav"
    } catch (e: IOException) {
      e.printStackTrace()
      events.logError("Record", "Record save", e)
    } finally {
      recordingVisualizer?.let {
        it.post(HideVisualizerRunnable(it))
      }
    }

  }

  /**
   * setContentView must run before any lazy view property is read. Phones are locked to portrait.
   * The extras "default", "setup" and "number" configure the flow, and the number list is
   * preloaded from the local database.
   */
  public  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    UI.setCurrentActivity(this)
    val tabletSize = Utils.isTablet(this)
    if (!tabletSize) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    applyLightThemeIfRequested()

    events.logEvent("show_record")
    setContentView(R.layout.voicemail_wizard)
    UI.configureTabletView(this, findViewById<View>(R.id.pager), R.id.pager)

    defaultGreeting = intent.getBooleanExtra("default", false)
    isFromOnboarding = intent.getBooleanExtra("setup", false)
    // Set up custom toolbar
    buildCommonToolbar()

    progressBar.visibility = View.GONE

    selectedNumber = intent.getStringExtra("number")
    numbers = BelroNiaApplication.getInstance(this).sqlLiteOpenHelper.readNumbersFromDatabase()

    // Instantiate a ViewPager and a PagerAdapter.
    viewPager.adapter = RecordPagerAdapter()
    outputFile = File(cacheDir, "myvoicemail.pcm")
    wavOutputFile = File(cacheDir, "myvoicemail.wav")
    viewPager.setOnTouchListener(ConsumeTouchListener)
    viewPager.addOnPageChangeListener(RecordingWizardOnPageChangeListener())

    nextView.setOnClickListener { v -> nextViewClicker(v) }

    nextViewText = findViewById(R.id.nextViewButton)
    nextViewArrow = findViewById(R.id.nextViewArrow)


    previousView.visibility = View.INVISIBLE
    previousView.setOnClickListener { view ->
      AnimationUtils.applyFadeOutAnimation(view, 300)
      previous()
    }
    setTitle(R.string.record_greeting)
    if (defaultGreeting) {
      // The third step indicator is hidden because default mode skips the number page.
      val indicator = findViewById<View>(R.id.indicator3)
      indicator.visibility = View.GONE
    }
    nextView.visibility = View.INVISIBLE

    getGreeting()

  }

  /**
   * Cancelling the timer drops every pending countdown, tick and progress task. Clearing recording
   * ends the writer loop before the recorder is released.
   */
  public override fun onDestroy() {
    super.onDestroy()
    timer?.cancel()

    try {
      if (mediaPlayer != null) {
        mediaPlayer!!.release()
      }
    } catch (ex: Exception) {
      Timber.e(ex, "Voicemail record destroy error")
    }

    try {
      recording = false
      if (recorder != null) {
        recorder!!.release()
      }
    } catch (ex: Exception) {
      Timber.e(ex, "Voicemail record destroy error")
    }

    verifyNumberUseCase.onDestroy()

    coroutineJobs.dispose()
  }

  /**
   * Back steps to the previous page. On the first page, an unuploaded recording shows the dialog
   * and consumes the key; otherwise the result is RESULT_CANCELED and default handling runs.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    if (event.keyCode == KeyEvent.KEYCODE_BACK) {
      val currentStep = viewPager.currentItem
      if (currentStep > 0) {
        previous()

        return true
      } else {
        if (!checkUpload()) {
          return true
        }
        setResult(RESULT_CANCELED)
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  /**
   * Home closes with RESULT_OK only if checkUpload passes, and reports the item as handled either
   * way.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      events.logEvent("record_close")
      if (checkUpload()) {
        setResult(RESULT_OK)
        finish()
      }
      return true
    }
    return false
  }

  /**
   * Needs an account token and account id, and returns quietly without either. It reads all of
   * wavOutputFile into memory and stores it under the account id plus an MD5 of the current time
   * in milliseconds. The continuation's Uri is passed as a string, with selectedNumber, to
   * saveGreetingUrl.
   */
  fun uploadGreeting() {

    if (Utils.getAccountToken(this) == null) {
      Timber.e("Error uploading greeting: Invalid Credentials")
      return
    }

    if (audioType == null) {
      audioType = "audio/mp3"
    }

    val userId = Utils.getAccountId(this)
    if (userId == null) {
      Timber.e("Error uploading greeting: Invalid account id")
      return
    }

    val fileInput = FileInputStream(wavOutputFile!!)

    val arr = FileUtils.getStreamData(fileInput)

    val mountainImagesRef = componentRoot.firebaseStoreUseCase.firebaseStorage.getReference("$userId/" + SimpleMD5.MD5(System.currentTimeMillis().toString() + ""))

    val metadata = StorageMetadata.Builder().setContentType(audioType).build()

    val uploadTask = mountainImagesRef.putBytes(arr, metadata)
    uploadTask.continueWithTask(UploadGreetingContinuation(mountainImagesRef))
        .addOnCompleteListener(object : OnCompleteListener<Uri> {
          override fun onComplete(task: Task<Uri>) {
            if (task.isSuccessful) {
              saveGreetingUrl(task.result.toString(), null, selectedNumber)
            } else {
              UI.showLongToast(this@RecordWizardActivity, R.string.error_try_again)
            }
          }
        })
  }

  /**
   * Launches performSaveGreetingUrl in GlobalScope and tracks the job so that onDestroy can
   * dispose of it; isTextOpt is not forwarded.
   */
  fun saveGreetingUrl(url: String, isTextOpt: String?, selectedNumber: String?) {
    coroutineJobs.add(GlobalScope.launch { performSaveGreetingUrl(url, selectedNumber) })
  }

  /**
   * Note the argument order: performSaveGreetingText receives the number before the language.
   */
  private fun saveGreetingText(text: String, lang: String?, number: String?) {
    coroutineJobs.add(GlobalScope.launch { performSaveGreetingText(text, number, lang) })
  }

  companion object {

    /**
     * Resolves a MIME type through the content resolver for content URIs only; any other scheme,
     * or null, gives null.
     */
    fun getMimeType(context: Context, uri: Uri?): String? {
      return if (uri != null && uri.scheme == "content") context.contentResolver.getType(uri) else null
    }

    /**
     * Both overloads set "default", so the number page is skipped. This one waits for a result and
     * passes the "setup" flag.
     */
    fun newInstance(context: Activity, setup: Boolean, requestCode: Int) {
      val intent = Intent(context, RecordWizardActivity::class.java)
      intent.putExtra("default", true)
      intent.putExtra("setup", setup)
      context.startActivityForResult(intent, requestCode)
    }

    fun newInstance(context: Context) {
      val intent = Intent(context, RecordWizardActivity::class.java)
      intent.putExtra("default", true)
      context.startActivity(intent)
    }
  }

}
