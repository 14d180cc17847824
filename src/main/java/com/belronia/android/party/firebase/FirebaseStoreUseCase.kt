/*
 * Declares saving and loading of per-user data such as call actions, screen actions, wheel themes,
 * assistant audio files and rewards data, and exposes a FirebaseStorage handle. Most getters
 * deliver results asynchronously through listeners or callbacks, and several take a refresh flag.
 */
package com.belronia.android.party.firebase

import com.belronia.android.data.AssistantAudioFile
import com.belronia.android.data.CustomCallAction
import com.belronia.android.data.ScreenCallAction
import com.belronia.android.data.WheelTheme
import com.belronia.android.feature.internal.FeatureGeneralData
import com.belronia.android.feature.internal.FeatureUserData
import com.belronia.android.storage.data.AudioFilesListener
import com.belronia.android.storage.data.CustomActionsListener
import com.belronia.android.storage.data.ScreenActionsListener
import com.google.firebase.storage.FirebaseStorage

interface FirebaseStoreUseCase {

    fun init()

    fun updateLastLogin()
    fun saveTheme(wheelTheme: WheelTheme)

    fun saveCallActions(actions: List<CustomCallAction>?)
    fun saveScreenActions(actions: List<ScreenCallAction>?)

    val firebaseStorage: FirebaseStorage

    val defaultCallActions: List<CustomCallAction>
    fun getCallActions(listener: CustomActionsListener)
    fun getCallActions(refresh: Boolean, callback: (List<CustomCallAction>) -> Unit)
    fun getScreenActions(listener: ScreenActionsListener)
    fun getScreenActions(refresh: Boolean, listener: ScreenActionsListener)
    fun getWheelThemes(refresh: Boolean, callback: (List<WheelTheme>) -> Unit)
    fun getWheelTheme(refresh: Boolean, callback: (WheelTheme) -> Unit)

    fun getAudioFiles(refresh: Boolean, listener: AudioFilesListener)
    /**
     * Searches only the list passed in, so it returns synchronously and may return null.
     */
    fun getAudioFileByUrl(files: List<AssistantAudioFile>?, url: String): AssistantAudioFile?

    fun queryRewardsGeneralData(callback: (FeatureGeneralData) -> Unit)
    fun queryRewardsUserData(callback: (userData: FeatureUserData?, firstTime: Boolean) -> Unit)
    fun updateRewardsUserData(userData: FeatureUserData)
}
