/*
 * Shows progress and starts a text greeting update for a number and language, handing the response
 * to the shared save handler; a synchronous error is reported, logged and hides progress.
 */
package com.belronia.android.ui.playback

internal fun RecordWizardActivity.performSaveGreetingText(text: String, number: String?, language: String?) {
    try {
        progressBarVisible(true)
        coroutineJobs.add(serviceUseCase.updateGreetingText(text, number, language) { greetingResponse ->
            processSaveGreetingResponse(number, greetingResponse)
        })
    } catch (throwable: Throwable) {
        handleError(throwable)
        events.logError("saveGreetingText", "throwable", throwable)
        progressBarVisible(false)
    }
}
