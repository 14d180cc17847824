/*
 * Runs PictureUseCase work off the calling thread and delivers the results to views, tying that
 * work to the owning activity's lifecycle. Blurring goes through an RxJava Single scheduled by the
 * SchedulerPlan, and its subscription is kept in RxDisposables. Contact pictures load in a
 * GlobalScope coroutine kept in CoroutineJobs, and the result is posted back through a Handler.
 * The constructor registers this object as a lifecycle observer, so onDestroy disposes both
 * containers on ON_DESTROY.
 */
package com.belronia.android.common.picture

import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.common.CoroutineJobs
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan

import io.reactivex.rxjava3.core.Single

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class PictureRxUseCaseImpl(
        override val pictureUseCase: PictureUseCase,
        activity: AppCompatActivity,
        private val schedulerPlan: SchedulerPlan) : PictureRxUseCase, LifecycleObserver {

    private val disposables: RxDisposables = RxDisposables()
    private val jobs: CoroutineJobs = CoroutineJobs()
    /**
     * Handler() binds to the looper of the thread that constructs it, so posted work runs there;
     * building this object on the main thread makes the view updates run on the main thread.
     */
    internal val handler : Handler = Handler()

    init {
        activity.lifecycle.addObserver(this)
    }

//////////////////////////////////////////////////////////////////////////////////////
    /* helpers */
    //////////////////////////////////////////////////////////////////////////////////////

    internal fun clearInitials(initalsView: View) {
        // GONE takes the initials out of the layout, so only the loaded photo shows.
        initalsView.visibility = View.GONE
    }

    private fun getContactBitmap(phoneNumber: String, rounded: Boolean, overlay: Boolean, size: Int, listener: BitmapListener): Job {

        // Runs in GlobalScope, so it is bound to no scope, and the returned Job is its only
        // handle; setContactBitmapClearInitials passes that Job to jobs.
        return GlobalScope.launch {

            val bitmap = pictureUseCase.getContactBitmap(phoneNumber, rounded, overlay, size)

            if (bitmap != null) {
                // The listener is called on the coroutine's worker thread, so a listener must
                // switch threads before it touches views.
                listener.onSuccess(bitmap)
            } else {
                listener.onError("unable to retrieve bitmap for $phoneNumber")
            }
        }
    }

    override fun fastBlur(imageView: ImageView, incoming : Bitmap, radius: Int) {
        // The subscription is stored so onDestroy can dispose it before a pending result reaches
        // the ImageView of a destroyed activity.
        disposables.add(fastBlurRx(incoming, radius)
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe(
                        { result -> imageView.setImageBitmap(result) },
                        { throwable -> Timber.e(throwable)}
                ))
    }

    private fun fastBlurRx(incoming : Bitmap, radius: Int): Single<Bitmap> {
        // Wraps the synchronous blur so it runs on the scheduler chosen by subscribeOn; any
        // throwable from fastBlur becomes an error signal, which the subscriber in fastBlur logs.
        return Single.create { e ->
            try {
                e.onSuccess(pictureUseCase.fastBlur(incoming, radius))
            } catch (ex: Throwable) {
                e.onError(ex)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        disposables.dispose()
        jobs.dispose()
    }

//////////////////////////////////////////////////////////////////////////////////////
    /* implementations */
    //////////////////////////////////////////////////////////////////////////////////////

    override fun setContactBitmapClearInitials(imageView: ImageView, initialsView: TextView, phoneNumber: String, size: Int) {
        // Requests a rounded picture without an overlay, at the size the caller gives.
        jobs.add(getContactBitmap(phoneNumber, true, false, size, object : BitmapListener {
            override fun onSuccess(bitmap: Bitmap) {
                // Posting moves both view updates from the coroutine's thread to the handler's
                // thread, so the photo appears and the initials disappear in the same step.
                handler.post {
                    imageView.setImageBitmap(bitmap)
                    clearInitials(initialsView)
                }
            }

            // A failed load changes neither view, so any initials stay visible.
            override fun onError(msg: String) {
            }
        }))
    }

//////////////////////////////////////////////////////////////////////////////////////
    /* nested types */
    //////////////////////////////////////////////////////////////////////////////////////

    interface BitmapListener {
        /**
         * Runs on whatever thread invokes it; in getContactBitmap that is the coroutine's worker
         * thread.
         */
        fun onSuccess(bitmap: Bitmap)
        fun onError(msg: String)
    }

}
