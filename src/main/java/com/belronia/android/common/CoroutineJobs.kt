package com.belronia.android.common

import kotlinx.coroutines.Job

/**
 * When the UI disposes this, all of the jobs will be canceled.
 */
class CoroutineJobs {

    private val list = mutableListOf<Job>()

    fun add(job: Job) {
        list.add(job)
    }

    fun dispose() {
        list.forEach { job ->
            job.cancel()
        }
        // Cleared so a later dispose does not cancel these jobs again.
        list.clear()
    }
}
