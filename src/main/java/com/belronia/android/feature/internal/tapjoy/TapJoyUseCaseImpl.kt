/*
 * Connects the Tapjoy SDK once on construction and forwards the activity's start and stop to
 * Tapjoy through lifecycle callbacks. It also hands out controllers for a single rewarded
 * placement. Each controller requests content as soon as it is built. If the SDK is not yet
 * connected, that request is parked in a shared delayed-request slot, which onConnectSuccess sends
 * and then empties. show() plays the content when it is available and ready; otherwise it sets
 * showWhenReady and either reports a stored request error or requests again, so onContentReady can
 * show the content later. Placement and video callbacks become listener calls for closing, failure
 * and earned reward.
 */
package com.belronia.android.feature.internal.tapjoy

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.belronia.android.feature.internal.ViewControllerRewardListener
import com.belronia.android.utils.Utils
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.Tapjoy
import com.tapjoy.TapjoyLog
import timber.log.Timber
import java.util.Hashtable

class TapJoyUseCaseImpl(private val activity: AppCompatActivity) : TapJoyUseCase, LifecycleObserver {
    companion object {
        private val TAG = TapJoyUseCaseImpl::class.simpleName
        /**
         * Switch for debugging: when true it adds the SDK logging flag at connect time and lets
         * log() write to Timber; while false, both are off.
         */
        private const val LOGGING = false
    }

    /**
     * Set only by onConnectSuccess; it decides whether request() sends content requests at once or
     * parks them.
     */
    private var isConnected = false

    /**
     * Drives one placement for one listener; because init calls request(), loading starts as soon
     * as create() returns.
     */
    private inner class TapJoyViewController(private val listener: ViewControllerRewardListener) : TapJoyUseCase.Controller, TJPlacementListener, TJPlacementVideoListener {
        private var directPlayPlacement: TJPlacement? = null
        /**
         * Message of the last request failure; nothing here clears it, so once it is set, each
         * later show() without ready content reports it instead of requesting again.
         */
        private var gotError: String? = null
        /**
         * True while a show() waits for content; onContentReady, onRequestFailure,
         * onContentDismiss and dismiss() set it back to false.
         */
        private var showWhenReady = false

        init {
            request()
        }

        override fun show() {
            val dp = directPlayPlacement
            if (dp != null) {
                // Both checks must pass; content that is available but not ready still takes the
                // delayed path.
                if (dp.isContentAvailable() && dp.isContentReady()) {
                    log("show()")
                    dp.showContent()
                } else {
                    showWhenReady = true

                    val error = gotError
                    if (error != null) {
                        log("show() - GOT ERROR. Will not show. " + toString(dp))
                        listener.onRewardAdFailedToShow(error)
                    } else {
                        log("show() - delayed. Will show when ready. " + toString(dp))
                        // Each request fetches a new placement into directPlayPlacement;
                        // onContentReady then shows it because showWhenReady is set.
                        request()
                    }
                }
            }
        }

        /**
         * Only cancels a pending delayed show; it does not close content that is already on
         * screen.
         */
        override fun dismiss() {
            log("dismiss()")
            showWhenReady = false
        }

        private fun request() {
            // The current activity is set on Tapjoy before the placement is fetched and requested.
            Tapjoy.setActivity(activity)

            val placement = Tapjoy.getPlacement("reward_ad_placement", this)
            directPlayPlacement = placement
            placement.setVideoListener(this)

            // Until the SDK is connected, the request is kept and sent from onConnectSuccess
            if (isConnected) {
                placement.requestContent()
            } else {
                // The slot holds a single request, so a second controller built before connection
                // replaces the first one's parked request.
                setDelayedRequest(DelayedRequest(activity, placement))
            }
        }

        /**
         * Nothing is shown here; showing waits for onContentReady.
         */
        override fun onRequestSuccess(placement: TJPlacement?) {
            log("onRequestSuccess: show=$showWhenReady, " + toString(placement))
        }

        override fun onRequestFailure(placement: TJPlacement?, error: TJError?) {
            // Records the error; a pending show() is told now, otherwise the next show() that finds
            // no ready content reports it.
            val msg = error?.message ?: "request failure unknown error"
            gotError = msg
            Timber.e("onRequestFailure: $gotError")
            if (showWhenReady) {
                showWhenReady = false
                listener.onRewardAdFailedToShow(msg)
            }
        }

        /**
         * Sends the closed callback and drops any pending show.
         */
        override fun onContentDismiss(placement: TJPlacement?) {
            log("onContentDismiss")
            showWhenReady = false
            listener.onRewardAdClosed()
        }

        override fun onContentReady(placement: TJPlacement?) {
            log("onContentReady show=$showWhenReady, " + toString(placement))
            if (showWhenReady) {
                // Shows the placement passed in by the SDK; resetting the flag means a later ready
                // event shows nothing until show() sets it again.
                placement?.showContent()
                showWhenReady = false
            }
        }

        override fun onContentShow(placement: TJPlacement?) {
            TapjoyLog.i(TAG, "onContentShow " + placement?.name)
            log("onContentShow: " + toString(placement))
        }

        override fun onClick(placement: TJPlacement?) {
            TapjoyLog.i(TAG, "onClick " + placement?.name)
            log("onClick")
        }

        /**
         * Only video completion grants the reward; onRewardRequest below just logs.
         */
        override fun onVideoComplete(placement: TJPlacement?) {
            TapjoyLog.i(TAG, "onVideoComplete " + placement?.name)
            log("onVideoComplete")
            listener.onUserEarnedReward()
        }

        override fun onVideoStart(placement: TJPlacement?) {
            TapjoyLog.i(TAG, "onVideoStart " + placement?.name)
            log("onVideoStart")
        }

        /**
         * Video errors go to onRewardAdFailed, while request failures go to
         * onRewardAdFailedToShow.
         */
        override fun onVideoError(placement: TJPlacement?, msg: String?) {
            log("onVideoError msg=$msg")
            listener.onRewardAdFailed(msg ?: "video unknown error")
        }

        /**
         * Purchase requests are ignored.
         */
        override fun onPurchaseRequest(placement: TJPlacement?, actionRequest: TJActionRequest?, productId: String?) {
        }

        override fun onRewardRequest(placement: TJPlacement?, actionRequest: TJActionRequest?, itemId: String?, quantity: Int) {
            log("onRewardRequest")
        }
    }

    init {
        // Observing the activity lifecycle routes its start and stop to Tapjoy through onStart and
        // onStop.
        activity.lifecycle.addObserver(this)

        // The logging flag is added only when LOGGING is true, and the user id only when one is
        // known.
        val flags = Hashtable<String, String?>()
        if (LOGGING) {
            flags["TJC_OPTION_ENABLE_LOGGING"] = "true"
        }

        // A null account id leaves the user id flag out of the connect options.
        val id: String? = getUserId()
        if (id != null) {
            flags["TJC_OPTION_USER_ID"] = id
        }

        // Connection completes asynchronously; until onConnectSuccess runs, controllers park their
        // requests.
        Tapjoy.connect(activity, "YOUR_TAPJOY_SDK_KEY", flags, object : TJConnectListener {
            override fun onConnectSuccess() {
                isConnected = true
                Timber.i("onConnectSuccess")
                // Sends the parked request, if any, then empties the slot so the same request is
                // not sent twice.
                getDelayedRequest()?.apply()
                setDelayedRequest(null)
            }

            // On failure isConnected stays false, so parked requests are not sent and new ones
            // keep replacing the slot.
            override fun onConnectFailure() {
                Timber.e("onConnectFailure")
            }
        })
    }

    private fun getUserId(): String? {
        return Utils.getAccountId(activity)
    }

    /**
     * Single pending request shared by all controllers, read and written under this object's
     * monitor in the two accessors below.
     */
    private var delayedRequest: DelayedRequest? = null

    private fun getDelayedRequest(): DelayedRequest? {
        synchronized(this) {
            return delayedRequest
        }
    }

    private fun setDelayedRequest(value: DelayedRequest?) {
        synchronized(this) {
            delayedRequest = value
        }
    }

    /**
     * Debug text such as "Available=true, Ready=false", or NULL when there is no placement.
     */
    private fun toString(placement: TJPlacement?): String {
        placement ?: return "NULL"
        return "Available=" + placement.isContentAvailable() + ", Ready=" + placement.isContentReady()
    }

    /**
     * Captures the activity and placement so the request can be replayed after connection, with
     * the activity set first.
     */
    private inner class DelayedRequest(private val activity: AppCompatActivity, private val placement: TJPlacement) {
        fun apply() {
            Tapjoy.setActivity(activity)
            placement.requestContent()
        }
    }

    /**
     * Each call builds a new controller, which requests content immediately.
     */
    override fun create(listener: ViewControllerRewardListener): TapJoyUseCase.Controller {
        return TapJoyViewController(listener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        Tapjoy.onActivityStart(activity)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        Tapjoy.onActivityStop(activity)
    }

    /**
     * Writes only when LOGGING is true.
     */
    private fun log(msg: String) {
        if (LOGGING) Timber.d(msg)
    }
}
