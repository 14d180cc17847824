/*
 * Decides from remote config and a stored timestamp whether a remotely hosted video may play, and
 * asks the screen navigator to open it. Every remote value is fetched again through the remote use
 * case on each property access. shouldPlayOurVideo needs the play flag, a non-empty URL and enough
 * elapsed time, and logs the first check that fails.
 */
package com.belronia.android.feature.internal.ours

import android.net.Uri
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import timber.log.Timber
import java.util.concurrent.TimeUnit

class OurVideoUseCaseImpl(
    private val preferenceUseCase: PreferenceUseCase,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val screenNavigator: BoundScreenNavigator
) : OurVideoUseCase {

    private val ourPlayIntervalSeconds: Int
        get() {
            val value = remoteUseCase.getLong("ca_video_ad_interval_seconds").toInt()
            // A remote value of 0 becomes 7 seconds; any other value, even a negative one, is used
            // as is.
            return if (value == 0) 7 else value
        }

    private val remoteForceLandscape: Boolean
        get() { return remoteUseCase.getBoolean("ca_video_ad_force_landscape") }

    private val remoteUrlVideo: String?
        get() {
            val value = remoteUseCase.getString("ca_video_ad_url")
            // An empty remote string counts as no URL, which makes both shouldPlayOurVideo and
            // playOurVideo return false.
            return if (value.isEmpty()) null else value
        }

    override val remoteIndicatesShouldPlay: Boolean
        get() { return remoteUseCase.getBoolean("ca_video_ad_should_play") }

    override val shouldPlayOurVideo: Boolean
        get() {
            // Remote must indicate we should play
            if (!remoteIndicatesShouldPlay) {
                Timber.d("Remote indicated we should not play")
                return false
            }

            // URL must be set by remote
            remoteUrlVideo ?: run {
                Timber.d("Remote did not have a video")
                return false
            }

            // Last time we played, must be long enough
            val lastPlayTime = preferenceUseCase.getLongSharedPreference(PREF_LAST_REWARD_ADS_VIDEO, 0)
            // With an interval of 7 the limit is 7000 ms, so a play stored 5000 ms ago fails and
            // one 7000 ms ago passes; with nothing stored, the default of 0 lets any current clock
            // pass.
            val shouldPlay = System.currentTimeMillis() - lastPlayTime >= TimeUnit.SECONDS.toMillis(ourPlayIntervalSeconds.toLong())
            if (!shouldPlay) {
                Timber.d("We recently played our video")
                return false
            }

            return true
        }

    /**
     * Checks only the URL, not the remote play flag or the interval; true means the launch was
     * requested.
     */
    override fun playOurVideo(toolbarColor: Int?): Boolean {
        val urlVideo = remoteUrlVideo
        urlVideo ?: return false

        Timber.d("Playing our video!")

        // Launch Activity
        screenNavigator.showRewardsAdActivity(
            Uri.parse(urlVideo),
            remoteForceLandscape,
            toolbarColor
        )
        return true
    }

    companion object {
        private const val PREF_LAST_REWARD_ADS_VIDEO = "last_our_video_reward_play"
    }
}
