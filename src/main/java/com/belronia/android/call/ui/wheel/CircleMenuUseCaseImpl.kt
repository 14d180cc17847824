/*
 * Fills a CircleMenuView with call actions from firebaseStoreUseCase and reports the chosen action
 * to listeners. post installs click callbacks, opens the menu after a delay and sets labels and
 * icons by index. A click looks up that same index in callActionsList and may stream the action's
 * audio through one shared MediaPlayer. That player is released when the observed activity is
 * destroyed.
 */
package com.belronia.android.call.ui.wheel

import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.CustomCallAction
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.utils.UI
import com.belronia.libs.recover.common.observable.BaseObservableImpl
import com.google.android.material.floatingactionbutton.FloatingActionButton

import timber.log.Timber

class CircleMenuUseCaseImpl constructor(

    private val context: AppCompatActivity,
    private val iconUseCase: IconUseCase,
    private val firebaseStoreUseCase: FirebaseStoreUseCase

) : BaseObservableImpl<CircleMenuUseCase.Listener>(),
    CircleMenuUseCase, LifecycleObserver {

    /**
     * Refreshed on each post. A selection indexes into whatever list is stored at the moment the
     * delayed click fires.
     */
    private var callActionsList: List<CustomCallAction> = firebaseStoreUseCase.defaultCallActions

    private val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }

    init {
        context.lifecycle.addObserver(this)
    }

    private fun onSelected(index: Int, playAudio: Boolean) {
        val item = callActionsList.get(index)
        if (playAudio) {
            item.url?.let { playMp3(url = it) }
        }
        listeners.forEach { it.onSelected(item) }
    }

    private fun playMp3(url: String) {
        try {
            // Reset first so the shared player accepts a new data source after an earlier clip.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(url)
            mediaPlayer.setOnErrorListener { _, _, _ ->
                UI.showLongToast(context, R.string.unknown_error)
                false
            }
            mediaPlayer.setOnPreparedListener { player -> player?.start() }
            // Prepares without blocking and starts playback in the prepared listener. Thrown
            // exceptions are only logged, so listeners are still notified.
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Touching the lazy player here creates it if no clip was ever played.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        mediaPlayer.release()
    }

    override fun post(binding: CircleMenuView, playAudio: Boolean) {
        binding.setEventListener(object : CircleMenuView.EventListener() {

            override fun onButtonClickAnimationStart(view: CircleMenuView, buttonIndex: Int) {
                Timber.d("onButtonClickAnimationStart| index: $buttonIndex")
                // The selection is reported 500 ms into the click animation rather than at its
                // end.
                view.postDelayed({ onSelected(buttonIndex, playAudio) }, 500L)
            }

            override fun onButtonClickAnimationEnd(view: CircleMenuView, buttonIndex: Int) {
                // Reopening after both the click and close animations keeps the menu open.
                view.open(true)
            }

            override fun onMenuCloseAnimationEnd(view: CircleMenuView) {
                view.open(true)
            }
        })

        binding.postDelayed({
            binding.open(true)
        }, 500L)

        callActionsList = firebaseStoreUseCase.defaultCallActions
        // Every action needs a matching label and FloatingActionButton at the same index in the
        // view.
        for (index in 0 until callActionsList.size) {
            val item = callActionsList[index]
            (binding.labels[index] as TextView).text = item.title
            // An iconId of 0 or a null drawable leaves the button's existing image.
            if (item.iconId != 0) {
                val drawable = iconUseCase.getIconDrawable(item.iconId)
                drawable?.let {
                    (binding.buttons[index] as FloatingActionButton).imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                    (binding.buttons[index] as FloatingActionButton).setImageDrawable(drawable)
                }
            }
        }
    }

}
