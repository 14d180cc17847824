/*
 * Callback through which a list of AssistantAudioFile items is delivered at once.
 */
package com.belronia.android.storage.data

import com.belronia.android.data.AssistantAudioFile

interface AudioFilesListener {
    fun onAudioFiles(audioFiles : List<AssistantAudioFile>)
}
