/*
 * Chains a storage upload to a download-URL lookup: once the upload task finishes, it either fails
 * with the upload's exception or returns the reference's download-URL task.
 */
package com.belronia.android.ui.playback

import android.net.Uri
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class UploadGreetingContinuation(private val ref: StorageReference) :
    Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    @Throws(Exception::class)
    override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri> {
        if (!task.isSuccessful) {
            // Throwing here makes the chained Task fail with the upload's own exception instead of
            // requesting a URL.
            throw task.exception!!
        }
        return ref.downloadUrl
    }
}
