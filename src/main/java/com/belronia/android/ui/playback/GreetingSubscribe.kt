/*
 * Loads the current greeting for the record wizard as a Completable source. Without an account
 * token it logs and returns. Otherwise it shows progress and registers a greeting request job on
 * the activity. On a successful response it switches to the main thread and decides between a text
 * greeting and an audio one. It then syncs the language spinner, audio switch and saved-greeting
 * fields, sets the greeting text and layout, and completes the emitter. Exceptions thrown while
 * starting the request are toasted, logged and hide progress.
 */
package com.belronia.android.ui.playback

import com.belronia.android.R
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe
import timber.log.Timber
import java.util.Locale

internal class GreetingSubscribe(private val activity: RecordWizardActivity) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        try {
            // Returns without completing or failing the emitter, so subscribers see only the log
            // line.
            if (Utils.getAccountToken(activity) == null) {
                Timber.e("Error fetching greeting: Invalid Credentials")
                return
            }
            activity.progressBarVisible(visible = true)
            activity.coroutineJobs.add(activity.serviceUseCase.getGreeting(null) { greetingResponse ->
                if (greetingResponse.isOk) {
                    AndroidSchedulers.mainThread().scheduleDirect {
                        activity.progressBarVisible(visible = false)
                        val userName = activity.componentRoot.userInfoUseCase.userName ?: "[Your Name]"
                        val greetingView = activity.greetingText
                        var saveGreeting = false
                        var text = greetingResponse.text
                        val url = greetingResponse.url
                        // The text branch runs when text is non-empty or url is empty, so only
                        // empty text with a URL reaches the audio branch: text "" with url "x"
                        // goes to audio, and text "Hi" with url "x" stays text.
                        if (!(text.isNullOrEmpty()) || (url.isNullOrEmpty())) {
                            var lang = greetingResponse.language
                            val contextLang = Locale.getDefault()
                            val currentLanguage = contextLang.displayLanguage
                            if (lang.isNullOrEmpty()) {
                                // With no language in the response, the default locale forms a tag
                                // such as en-US from language en and country US.
                                lang = Locale.getDefault().language + "-" + Locale.getDefault().country
                            }
                            if (text == null) {
                                text = ""
                            }
                            val languages = activity.languageSpinner?.adapter
                            val size = languages?.count
                            if (size != null) {
                                for (i in 0 until size) {
                                    val item = languages.getItem(i) as Map<*, *>
                                    // The first spinner entry whose subText equals the tag is
                                    // selected without animation; with no match, the selection is
                                    // left as it was.
                                    if (lang == item["subText"]) {
                                        activity.languageSpinner?.setSelection(i, false)
                                        break
                                    }
                                }
                            }
                            activity.audioSwitch?.setOn(false)
                        } else {
                            // For an audio greeting the shown text falls back to the default
                            // greeting with the user's name, and the URL is kept on the activity.
                            text = activity.getString(R.string.default_greeting, userName)
                            saveGreeting = true
                            activity.audioSwitch?.setOn(true)
                            activity.greetingUrl = url
                        }
                        // Audio greetings store empty saved-greeting values, so the saved text
                        // reflects only an actual text greeting.
                        if (saveGreeting) {
                            activity.lastSavedGreeting = ""
                            activity.originalSavedGreeting = ""
                        } else {
                            activity.lastSavedGreeting = text
                            activity.originalSavedGreeting = text
                        }
                        greetingView?.setText(text)
                        activity.updateGreetingLayout()
                        emitter.onComplete()
                    }
                } else {
                    // A non-ok response only hides progress; the emitter is neither completed nor
                    // failed.
                    activity.progressBarVisible(visible = false)
                }
            })
        } catch (throwable: Throwable) {
            UI.showLongToast(activity, throwable.message)
            activity.events.logError("Record", "Record upload task", throwable)
            activity.progressBarVisible(visible = false)
        }
    }
}
