/*
 * Shows progress and starts a greeting URL update for a number, handing the response to the shared
 * save handler; a synchronous error is reported, logged and hides progress.
 */
package com.belronia.android.ui.playback

internal fun RecordWizardActivity.performSaveGreetingUrl(url: String, number: String?) {
    try {
        progressBarVisible(true)
        coroutineJobs.add(serviceUseCase.updateGreetingUrl(url, number) { greetingResponse ->
            processSaveGreetingResponse(number, greetingResponse)
        })
    } catch (throwable: Throwable) {
        handleError(throwable)
        events.logError("saveGreetingUrl", "throwable", throwable)
        progressBarVisible(false)
    }
}
