/*
 * Drives the in-app help dialog on top of a general feedback delegate, routing its rows to
 * feedback, Zendesk chat, the Zendesk ticket list and log capture. Other operations reach the
 * delegate through Kotlin delegation, and the overridden ones try initialization first.
 * showNeedHelp hides rows that don't apply and waits for an asynchronous ticket query before
 * showing the dialog.
 */
package com.belronia.android.party.feedback

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.party.events.LogbackController
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import timber.log.Timber
import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.PreChatFormFieldStatus
import zendesk.messaging.MessagingActivity
import zendesk.support.Request
import zendesk.support.RequestProvider
import zendesk.support.Support
import zendesk.support.requestlist.RequestListActivity

class BoundFeedbackUseCaseImpl(
    private val act: AppCompatActivity,
    private val feedbackUseCase: FeedbackUseCase,
    private val alertUseCase: BoundAlertUseCase,
    private val logback: LogbackController,
    private val screenNavigator: BoundScreenNavigator
  ) : BoundFeedbackUseCase, FeedbackUseCase by feedbackUseCase {

  /**
   * The delegate must be a FeedbackUseCaseImpl, or constructing this class throws
   * ClassCastException; the cast gives access to helpers the interface lacks.
   */
  private val feedback = feedbackUseCase as FeedbackUseCaseImpl
  private val traceEnabled: Boolean
    get() = logback.getTraceEnabled()

  override fun initializeIfNeeded(): Boolean {
    if (!feedbackUseCase.initializeIfNeeded()) {
      logback.logVerboseError("onFeedbackClicked(): unable to initialize ZENDESK")
      return false
    }
    return true
  }

  /**
   * Initialization is attempted, and logged on failure, but the delegate is called whatever the
   * outcome; showSurvey does the same.
   */
  override fun showFeatureRequests() {
    initializeIfNeeded()
    feedbackUseCase.showFeatureRequests()
  }

  override fun showSurvey(survey: FeedbackUseCase.Survey): Boolean {
    initializeIfNeeded()
    return feedbackUseCase.showSurvey(survey)
  }

  override fun showNeedHelp() {
    // Nothing is shown when initialization fails or when the activity is already finishing or
    // destroyed.
    if (!initializeIfNeeded()) return
    if (!act.isDestroyed && !act.isFinishing) {

      val view by LifecycleLazy(act.lifecycle) {
        LayoutInflater.from(act).inflate(R.layout.feedback_alert_dialog, null)
      }

      val tvFeedback = view.findViewById<TextView>(R.id.feedback)
      tvFeedback.setOnClickListener {
        onFeedbackClicked()
      }

      val tvFeedbackDetail = view.findViewById<TextView>(R.id.feedback_detail)
      tvFeedbackDetail.setOnClickListener {
        onFeedbackClicked()
      }

      val tvChat = view.findViewById<TextView>(R.id.chat)
      tvChat.setOnClickListener {
        onChatClicked()
      }

      val tvChatDetail = view.findViewById<TextView>(R.id.chat_detail)
      tvChatDetail.setOnClickListener {
        onChatClicked()
      }

      val tvTickets = view.findViewById<TextView>(R.id.tickets)
      tvTickets.setOnClickListener {
        onTicketsClicked()
      }

      val tvTicketsDetail = view.findViewById<TextView>(R.id.tickets_detail)
      tvTicketsDetail.setOnClickListener {
        onTicketsClicked()
      }

      val tvLogs = view.findViewById<TextView>(R.id.logs)
      tvLogs.setOnClickListener {
        onLogsClicked()
      }

      val tvLogsDetail = view.findViewById<TextView>(R.id.logs_detail)
      tvLogsDetail.setOnClickListener {
        onLogsClicked()
      }

      if (traceEnabled.not()) {
        tvLogs.visibility = View.GONE
        tvLogsDetail.visibility = View.GONE
      }

      // The dialog appears only from this callback, after the ticket query answers, and both
      // ticket rows are hidden when the user has none.
      hasTickets {
        if (!it) {
          tvTickets.visibility = View.GONE
          tvTicketsDetail.visibility = View.GONE
        }

        alertUseCase.showDialog(view)
          .setIcon(R.drawable.ic_outlined_feedback_24px)
          .setTitle(R.string.feedback)
          .show()
      }
    }
  }

  private fun isZendeskEnabled() = feedback.isZendeskEnabled()
  /**
   * Looked up once on first use and then cached, including a null result.
   */
  private val requestProvider: RequestProvider? by lazy { Support.INSTANCE.provider()?.requestProvider() }

  private fun hasTickets(function: (Boolean) -> Unit) {
    // getAllRequests returns nothing, so the elvis branch runs only when there is no provider and
    // answers false at once. Otherwise the callback reports true only for a non-empty list and
    // treats errors as no tickets.
    requestProvider?.getAllRequests(object : ZendeskCallback<List<Request>>() {
      override fun onSuccess(result: List<Request>?) {
        function(result.isNullOrEmpty().not())
      }

      override fun onError(error: ErrorResponse?) {
        function(false)
      }
    }) ?: function(false)
  }

  private fun onFeedbackClicked() {
    // Dialogs are cleared only when the delegate calls onDone.
    feedback.feedback(act.baseContext) {
      alertUseCase.clearDialogs()
    }
  }

  private fun onLogsClicked() {
    screenNavigator.showLogCaptureActivity()
    alertUseCase.clearDialogs()
  }

  private fun onTicketsClicked() {
    if (isZendeskEnabled()) {
      // Unlike the other rows, this one leaves the help dialog open.
      RequestListActivity.builder().show(act.baseContext)
    }
    else {
      feedback.showNotEnabled("onTicketsClicked")
    }
  }

  private fun onChatClicked() {
    if (isZendeskEnabled()) {
      try {
        val profileProvider = Chat.INSTANCE.providers()?.profileProvider()
        // Existing visitor info is only logged; chatIdentify runs when either the profile provider
        // or its visitor info is null.
        profileProvider?.visitorInfo?.let { visitorInfo ->
          Timber.d("NAME %S EMAIL %s", visitorInfo.name, visitorInfo.email)
        } ?: run {
          feedback.chatIdentify()
        }

        // The pre-chat form requires name and email and makes phone optional, with transcripts and
        // agent availability switched on.
        val engineConfiguration: ChatConfiguration = ChatConfiguration.builder()
          .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
          .withEmailFieldStatus(PreChatFormFieldStatus.REQUIRED)
          .withPhoneFieldStatus(PreChatFormFieldStatus.OPTIONAL)
          .withTranscriptEnabled(true)
          .withAgentAvailabilityEnabled(true)
          .build()

        val chatIntentBuilder = MessagingActivity.builder()
        chatIntentBuilder.withEngines(ChatEngine.engine())
        chatIntentBuilder.show(act.baseContext, engineConfiguration)
      }
      catch (e: Exception) {
        Timber.e(e)
      }
      alertUseCase.clearDialogs()
    }
    else {
      feedback.showNotEnabled("onChatClicked")
    }
    // Runs in both branches, so even a disabled chat turns tracing on and makes the logs rows
    // visible in later help dialogs.
    Timber.d("Enabling tracing because of chat")
    logback.setTraceEnabled(true)
  }
}
