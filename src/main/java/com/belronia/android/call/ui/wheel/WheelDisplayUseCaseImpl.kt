/*
 * Shows a circular call-action menu as a draggable overlay window during a call, together with a
 * full-width strip at the bottom of the screen that acts as a drop zone for closing. show()
 * records the number and an active flag, then fetches the call actions asynchronously.
 * displayWheel inflates and configures the views, and postWheelInWindow adds both views to the
 * WindowManager and opens the menu after a short delay. The touch listener drags the wheel
 * vertically within a screen boundary and stores its final y position in preferences. Releasing
 * near the bottom, or finishing an action, detaches everything. Atomic active, posted and closing
 * flags are shared by show(), the sensor callback and the menu listener to decide whether the
 * windows should be added or removed.
 */
package com.belronia.android.call.ui.wheel

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.CustomCallAction
import com.belronia.android.device.DisplayControl
import com.belronia.android.event.WheelTouchEvent
import com.belronia.android.ui.base.BaseService
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Implements SensorEventListener so proximity readings can hide or restore the windows, and
 * OnGlobalLayoutListener so the menu's position can be checked once after it opens; inflation is
 * scoped to the service's lifecycle.
 */
class WheelDisplayUseCaseImpl(val context: BaseService) : SensorEventListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Each collaborator is resolved lazily from the application's componentRoot on first access,
     * so declaration order among these lazies does not matter.
     */
    private val events by lazy { componentRoot.events }
    private val preferenceUseCase by lazy { componentRoot.preferenceUseCase }
    private val componentRoot by lazy { (context.applicationContext as BelroNiaApplication).componentRoot }
    private val wheelThemeUseCase by lazy { componentRoot.wheelThemeUseCase }
    private val animationUseCase by lazy { componentRoot.animationUseCase }
    private val iconUseCase by lazy { componentRoot.iconUseCase }
    private val callActionMasterUseCase by lazy { componentRoot.callActionUseCase }
    private val firebaseStoreUseCase by lazy { componentRoot.firebaseStoreUseCase }
    private val speedTestUseCase by lazy { componentRoot.speedTestUseCase }
    /**
     * A sentinel value so that the first reading is not treated as unchanged unless the sensor
     * itself reports -1.
     */
    private var lastSensor = -1f

    /**
     * Assigned in displayWheel; touching it before the first successful display throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var menuView: CircleMenuView
    private lateinit var closerView: FrameLayout
    private lateinit var menuLayoutParams: WindowManager.LayoutParams
    /**
     * Only set as a side effect of initialising mMoveBoundary, and stays 0 until then; onMove
     * reads the boundary in locationPositionOkay before computeCloserAlpha uses this distance.
     */
    private var mCloserFullyVisibleDistance: Int = 0
    private var number: String? = null

    /**
     * The listener holds only a weak reference back to this object, and its isMenuClosed flag
     * decides whether a tap opens or closes the wheel.
     */
    private val menuEventListener by lazy { AssistantMenuEventListener(this) }
    internal class AssistantMenuEventListener(context: WheelDisplayUseCaseImpl) : CircleMenuView.EventListener() {
        private val contextWeakReference: WeakReference<WheelDisplayUseCaseImpl> = WeakReference(context)
        var isMenuClosed = true
            private set

        val context: WheelDisplayUseCaseImpl?
            get() = contextWeakReference.get()

        override fun onButtonClickAnimationEnd(view: CircleMenuView, index: Int) {
            Timber.d("onButtonClickAnimationEnd| index: $index")
        }

        /**
         * Runs the action at the tapped index with the current number; its completion callback
         * marks the wheel as closing, schedules a tagged close after 500 ms and detaches
         * immediately, so detach runs before the delayed close.
         */
        override fun onButtonClickAnimationStart(view: CircleMenuView, index: Int) {
            Timber.d("onButtonClickAnimationStart| index: $index")
            contextWeakReference.get()?.run {
                val num = this.number
                callActionMasterUseCase.executeCallAction(index, num) {
                    setWheelClosing(true)
                    menuView.postDelayed({
                        trace("WHEEL close because of action index $index")
                        // The tag makes onMenuCloseAnimationEnd detach; closes triggered by a
                        // plain tap leave the tag unset, and a fresh menuView is inflated on each
                        // display, so the tag does not carry over.
                        menuView.tag = "close"
                        menuView.close(true)
                    }, 500)
                    detachWithExtraSafety()
                }
            }
        }

        override fun onMenuCloseAnimationEnd(view: CircleMenuView) {
            Timber.d("onMenuCloseAnimationEnd")
            isMenuClosed = true
            // Only closes started by an action detach the windows; a user toggle just leaves the
            // menu shown closed.
            if ("close" == view.tag) {
                contextWeakReference.get()?.run {
                    log("WHEEL close animation end")
                    detach()
                }
            }
        }

        override fun onMenuCloseAnimationStart(view: CircleMenuView) {
            Timber.d("onMenuCloseAnimationStart")
            isMenuClosed = true
        }

        override fun onMenuOpenAnimationEnd(view: CircleMenuView) {
            Timber.d("onMenuOpenAnimationEnd")
            // After each open animation, registers for the next layout pass so that
            // resetIfOffscreen can recentre a wheel restored at a saved position that no longer
            // fits.
            contextWeakReference.get()?.also { context -> context.detectInitialPosition() }
            isMenuClosed = false
        }

        override fun onMenuOpenAnimationStart(view: CircleMenuView) {
            Timber.d("onMenuOpenAnimationStart")
            isMenuClosed = false
        }
    }

    /**
     * Detaches only while the overlay permission is still granted; any exception is logged rather
     * than propagated into the action callback.
     */
    internal fun detachWithExtraSafety() {
        val context = context
        if (Settings.canDrawOverlays(context)) {
            try {
                trace("WHEEL detach from hideBelroNiaIncomingCallOverlay")
                detach()
            } catch (e: java.lang.Exception) {
                events.logError("hide bubble", e)
            }
        }
    }

    /**
     * The parent is menuLayout, the view whose window layout is moved; as an inner class it reads
     * and writes the outer menuLayoutParams and closerView directly.
     */
    private inner class OverlayOnTouchListener(private val parent: ViewGroup, z: Boolean) : View.OnTouchListener {

        /**
         * Releasing the finger within this distance of the bottom of the display detaches the
         * wheel; while dragging inside it, the menu shrinks further.
         */
        private val closeThreshold = Utils.convertDpToPixel(getApplicationContext(), 150)
        /**
         * The menu's on-screen position at press time, which is the base for every bounds check
         * during that drag.
         */
        private val menuPressScreenLocation = IntArray(2)
        private var initialTouchY = 0f
        private val displaySize: Point = Point()
        private var didMove = false
        private var addedCloser = false
        private var initialLayoutY = 0

        init {
            mWindowManager.defaultDisplay.getSize(displaySize)
        }

        /**
         * With CENTER gravity, y is an offset from the centre, so positive values move the wheel
         * down. For example, with a distance of 480 (display height 2000) and y = 240, the alpha
         * is 0.5; a y at or above the centre gives 0.
         */
        private fun computeCloserAlpha() {
            val topLayoutParam = menuLayoutParams.y
            val alpha: Float = when {
                topLayoutParam <= 0 -> 0f
                topLayoutParam >= mCloserFullyVisibleDistance -> 1f
                else -> topLayoutParam.toFloat() / mCloserFullyVisibleDistance
            }
            closerView.alpha = alpha
        }

        /**
         * Only vertical bounds are checked. For example, with a boundary top of 400 and bottom of
         * 2000, a press at top 900, height 300 and dy = -600 gives top 300, so the move is
         * rejected.
         */
        private fun locationPositionOkay(dy: Int): Boolean {
            val layout: ViewGroup = menuLayout ?: return false
            val top = menuPressScreenLocation[1] + dy
            val bottom = top + layout.measuredHeight - 1
            return top >= mMoveBoundary.top && bottom <= mMoveBoundary.bottom
        }

        /**
         * Every move shrinks the menu to 0.9, and the first move of a gesture fades the closer
         * strip in; dy is measured from the press, so moves of 3 px or less are ignored as jitter.
         */
        private fun onMove(view: View, event: MotionEvent) {
            menuView.doPartialClose(0.9f)
            if (!addedCloser) {
                addedCloser = true
                closerView.visibility = View.VISIBLE
                animationUseCase.fadeIn(closerView, 1000, true)
            }
            if (event.rawY > displaySize.y - closeThreshold) {
                menuView.doPartialClose(0.7f)
            }
            val dy = (event.rawY - initialTouchY).roundToInt()
            if (abs(dy) > 3) {
                if (locationPositionOkay(dy)) {
                    didMove = true
                    // Set from the press-time y plus the total dy rather than incrementally, so
                    // rejected moves leave no drift; the closer alpha is still recomputed even
                    // when the move is rejected.
                    menuLayoutParams.y = initialLayoutY + dy
                    mWindowManager.updateViewLayout(parent, menuLayoutParams)
                }
                computeCloserAlpha()
            }
        }

        /**
         * Resets the per-gesture state and broadcasts a WheelTouchEvent on the default EventBus so
         * other components know the wheel was touched.
         */
        private fun onPressed(event: MotionEvent) {
            didMove = false
            addedCloser = false
            menuLayout?.getLocationOnScreen(menuPressScreenLocation)
            initialLayoutY = menuLayoutParams.y
            initialTouchY = event.rawY
            EventBus.getDefault().post(WheelTouchEvent())
        }

        /**
         * Restores the full size and hides the closer. A gesture with no accepted move counts as a
         * tap, which toggles the menu according to isMenuClosed.
         */
        private fun onReleased(view: View, event: MotionEvent) {
            menuView.doPartialClose(1.0f)
            closerView.visibility = View.GONE
            if (!didMove) {
                if (menuEventListener.isMenuClosed) {
                    log("WHEEL open because of was closed in action up")
                    menuView.open(true)
                } else {
                    log("WHEEL close because of action up")
                    menuView.close(true)
                }
            }
            // Uses the release point, not the wheel's position: ending inside the bottom threshold
            // vibrates and detaches, while any other release stores the current y, even if it did
            // not change.
            if (event.rawY > displaySize.y - closeThreshold) {
                Utils.vibrate(getApplicationContext(), 150)
                log("WHEEL detach because of threshold")
                detach()
            } else {
                if (event.eventTime - event.downTime < 60) {
                    view.performClick()
                }
                storeYPosition(menuLayoutParams.y.toLong())
            }
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Masking strips the pointer index, so only the base action is matched and other
            // actions are ignored; returning true consumes the whole gesture so that move and up
            // events keep arriving.
            val action = event.action and MotionEvent.ACTION_MASK
            when (action) {
                MotionEvent.ACTION_DOWN -> onPressed(event)
                MotionEvent.ACTION_UP -> onReleased(view, event)
                MotionEvent.ACTION_MOVE -> onMove(view, event)
            }
            parent.invalidate()
            return true
        }
    }

    private var rootView: ViewGroup? = null
    private var bottomView: ViewGroup? = null
    private var menuLayout: ViewGroup? = null

    /**
     * The boundary is 10% of the width in from each side, 20% of the height down from the top, and
     * the full height at the bottom. For example, 1080x2000 gives Rect(108, 400, 972, 2000) and a
     * closer distance of 480.
     */
    private val mMoveBoundary: Rect by lazy {
        val displaymetrics = DisplayMetrics()
        mWindowManager.defaultDisplay.getMetrics(displaymetrics)
        val h = displaymetrics.heightPixels.toFloat()
        val w = displaymetrics.widthPixels.toFloat()
        val left = (w * 0.1f).toInt()
        mCloserFullyVisibleDistance = (h * 0.24f).toInt()
        Rect(left, (h * 0.20f).toInt(), (w - left).toInt(), (h - h * 0).toInt())
    }

    private val mWindowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * If any edge of the wheel lies outside the boundary, x and y are reset to 0, which centres
     * the window under CENTER gravity; the stored preference is not updated here, and failures
     * from updateViewLayout are swallowed.
     */
    private fun resetIfOffscreen() {
        val v = menuLayout
        v?.let { view ->
            val offset = intArrayOf(0, 0)
            v.getLocationOnScreen(offset)
            val left = offset[0]
            val top = offset[1]
            val right = left + view.width - 1
            val bottom = top + view.height - 1
            val insideMoveBoundary = left >= mMoveBoundary.left && right <= mMoveBoundary.right && top >= mMoveBoundary.top && bottom <= mMoveBoundary.bottom
            if (insideMoveBoundary) {
                return
            }
            val lp = view.layoutParams as WindowManager.LayoutParams
            lp.x = 0
            lp.y = 0
            try {
                mWindowManager.updateViewLayout(v, lp)
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Closing is set when an action completes and cleared in displayWheel; posted tracks whether
     * the windows were added; active mirrors the last show() request.
     */
    private val isWheelClosingRef = AtomicBoolean(false)

    private val isWheelPostedRef = AtomicBoolean(false)

    private fun isWheelPosted(): Boolean = isWheelPostedRef.get()

    private fun setWheelPosted(flag: Boolean) = isWheelPostedRef.set(flag)

    private fun isWheelClosing(): Boolean = isWheelClosingRef.get()

    internal fun setWheelClosing(flag: Boolean) = isWheelClosingRef.set(flag)

    /**
     * The value is stored as a Long; 0 doubles as "unset", which matches the centre position, so
     * displayWheel treats both cases alike.
     */
    private fun storeYPosition(y: Long) {
        preferenceUseCase.setSharedPreference("menu_y_position", y)
    }

    private fun getYPosition(): Long {
        return preferenceUseCase.getLongSharedPreference("menu_y_position", 0)
    }

    private val isWheelActiveRef = AtomicBoolean(false)

    private fun isWheelActive(): Boolean = isWheelActiveRef.get()

    private fun setWheelActive(flag: Boolean) = isWheelActiveRef.set(flag)

    /**
     * Created with the no-argument constructor, so it posts to the looper of the constructing
     * thread; it only carries the delayed open, which is cancelled whenever the windows are
     * removed.
     */
    private val postWheelHandler = Handler()

    /**
     * Existing windows are removed before inflating so that two wheels never coexist; if any
     * required view is missing, the method returns quietly without posting anything.
     */
    private fun displayWheel(list: MutableList<CustomCallAction>) {
        trace("WHEEL displayWheel()")
        setWheelClosing(false)
        removeWheelFromWindow()
        bottomView = LifecycleLazy(context.lifecycle) { LayoutInflater.from(context).inflate(R.layout.incoming_call_assistant_bottom, null) as? ViewGroup }.value
        rootView = LifecycleLazy(context.lifecycle) { LayoutInflater.from(context).inflate(R.layout.incoming_call_assistant, null) as? ViewGroup }.value
        if (rootView == null || bottomView == null) {
            return
        }
        menuLayout = rootView!!.findViewById(R.id.menuLayout)
        if (menuLayout == null) {
            return
        }
        val parent = bottomView!!
        menuView = rootView!!.findViewById<CircleMenuView>(R.id.menuView) ?: return
        closerView = parent.findViewById<FrameLayout>(R.id.closer) ?: return
        setupCallActions(list)
        menuView.setDurationClose(500)
        menuView.setDurationOpen(500)
        menuView.setDurationRing(500)
        menuView.setEventListener(menuEventListener)
        // Because the window does not take key focus, the call screen behind it keeps input focus;
        // the overlay type needs the draw-over-apps permission.
        menuLayoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // The listener handles the central button's touches but moves the whole menuLayout window.
        val onTouchListener = OverlayOnTouchListener(menuLayout!!, false)
        menuView.setCentralButtonClickListener(onTouchListener)
        if (isNonIntrusive()) {
            menuView.setTextColorFromAssignedColors()
        }
        val size = Point()
        mWindowManager.defaultDisplay.getSize(size)
        menuLayoutParams.gravity = Gravity.CENTER
        val yPos = getYPosition()
        // Restores the last stored drag position; without one, the wheel stays centred.
        if (yPos != 0L) {
            menuLayoutParams.y = yPos.toInt()
        }
        callActionMasterUseCase.setDefaultAction()
        setupProximitySensor()
        // menuLayoutParams, the listener and the actions must all be set up before this point,
        // because posting adds the window and schedules menuView.open.
        postWheelInWindow()
        speedTestUseCase.performSpeedTestIfNecessary()

        if (isShowIndicators()) {
            shakeAnimation(menuView)
            val applicationContext: Context = getApplicationContext()
            UI.showCustomToast(context, applicationContext.getString(R.string.toast_try_dragging_wheel), Toast.LENGTH_LONG)
        }
    }

    /**
     * The counter is stored as a string. Values 0 and 1 return true and increment it, so the hint
     * shows on the first two displays; a null preference shows the hint without counting.
     */
    private fun isShowIndicators(): Boolean = preferenceUseCase.getSharedPreference("incoming_call_screen_wheel_shows", "0")?.toInt()?.let { i ->
        if (i < 2) {
            preferenceUseCase.setSharedPreference("incoming_call_screen_wheel_shows", "${i + 1}")
            true
        } else {
            false
        }
    } ?: true

    private fun shakeAnimation(view: View) = view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_up_down))

    private fun detectInitialPosition() {
        menuLayout?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    fun onDestroy() {
        trace("WHEEL detach on destroy")
        detach()
    }

    /**
     * Dropping rootView makes postWheelInWindow a no-op until the next displayWheel, so a later
     * sensor reading cannot bring back a detached wheel.
     */
    private fun detach() {
        removeWheelFromWindow()
        rootView = null
        bottomView = null
        disableProximitySensor()
    }

    override fun onGlobalLayout() {
        // Removes itself first, so the check runs only once per open.
        menuLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        resetIfOffscreen()
    }

    /**
     * Fills at most as many slots as the menu has labels, and extra actions are ignored. An icon
     * is set, tinted white, only for a nonzero iconId that resolves to a drawable. The theme is
     * requested once per filled slot.
     */
    private fun setupCallActions(list: MutableList<CustomCallAction>) {
        val mCount = list.size
        for (i in 0 until mCount) {
            if (i < menuView.labels.size) {
                val action = list[i]
                val textView = menuView.labels[i] as TextView
                val actionTitle = action.title
                textView.text = actionTitle
                if (action.iconId != 0) {
                    iconUseCase.getIconDrawable(action.iconId)?.also { it ->
                        (menuView.buttons[i] as FloatingActionButton).imageTintList = ColorStateList.valueOf(context.getColor(R.color.white))
                        (menuView.buttons[i] as FloatingActionButton).setImageDrawable(it)
                    }
                }
                firebaseStoreUseCase.getWheelTheme(true) { wheelTheme ->
                    wheelThemeUseCase.applyTheme(wheelTheme, menuView)
                }
            }
        }
    }

    private fun setupProximitySensor() {}

    private val sensorManager: SensorManager by lazy {
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }

    private val proxSensor by lazy {
        sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    }

    private fun disableProximitySensor() {}

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * A reading of exactly 0 counts as near and any other value as far; repeated readings are
     * ignored. The windows are removed only while active and posted, and re-posted only while
     * active and not posted.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val distance = event.values[0]
        try {
            when {
                distance == lastSensor -> Timber.w("sensor unchanged: $distance")
                distance == 0f -> {
                    Timber.w("sensor detected proximity")
                    if (isWheelActive() && isWheelPosted()) {
                        removeWheelFromWindow()
                    }
                }
                else -> {
                    Timber.w("sensor detected no proximity")
                    if (isWheelActive() && !isWheelPosted()) {
                        postWheelInWindow()
                    }
                }
            }
        } catch (t: Throwable) {
            events.logError("onSensorChanged", t)
        } finally {
            // Updated even after a failure, so the same reading is not processed twice.
            lastSensor = distance
        }
    }

    private fun removeWheelFromWindow() {
        // Pending opens are cancelled first so that menuView.open cannot run on a window that has
        // been removed.
        postWheelHandler.removeCallbacksAndMessages(null)
        removeView(menuLayout)
        removeView(bottomView)
        setWheelPosted(false)
    }

    private fun postWheelInWindow() {
        if (rootView == null) {
            return
        }
        // The views must be taken out of their inflated parent before each can be added as its own
        // window; after the first post they have no parent, so these calls do nothing on later
        // re-posts.
        rootView!!.removeView(menuLayout)
        rootView!!.removeView(bottomView)
        mWindowManager.addView(menuLayout, menuLayoutParams)
        // The closer strip spans the full width and is pinned to the bottom edge, matching the
        // bottom threshold used on release.
        val layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.verticalMargin = 0.0f
        mWindowManager.addView(bottomView, layoutParams)

        setWheelPosted(true)
        postWheelHandler.removeCallbacksAndMessages(null)
        // The open is delayed by 200 ms after the windows are added; any earlier pending open is
        // cleared first so that only one runs.
        postWheelHandler.postDelayed({
            trace("WHEEL open on show")
            menuView.open(true)
        }, 200L)
    }

    private fun removeView(view: View?) {
        // Failures are logged but not rethrown, so removeWheelFromWindow always goes on to the
        // second view and clears the posted flag.
        view?.run {
            // only views still attached to a window can be removed
            if (windowToken != null) {
                try {
                    mWindowManager.removeView(this)
                } catch (ignored: Exception) {
                    Timber.e(ignored, "removeView failed")
                }
            }
        }
    }

    /**
     * In non-intrusive mode, displayWheel colours the label text from the assigned colours.
     */
    private fun isNonIntrusive() = displayControl.isNonIntrusive()

    private val displayControl by lazy {
        DisplayControl(context)
    }

    private fun getApplicationContext() = context.applicationContext

    private fun trace(s: String) {
        events.logTrace(s)
    }

    private fun log(s: String) {
        Timber.d(s)
    }

    private fun error(s: String) {
        events.logTraceError(s)
    }

    /**
     * The number and active flag are set before the asynchronous fetch, so a show(false) that
     * arrives before the actions do makes the callback abort; only exceptions raised while show
     * itself runs are caught and logged here.
     */
    fun show(shouldDisplay: Boolean, number: String?) {
        this.number = number
        setWheelActive(shouldDisplay)
        trace("show($shouldDisplay) isClosing=${isWheelClosing()} isPosted=${isWheelPosted()}")
        try {
            if (shouldDisplay) {
                callActionMasterUseCase.getCallActions { actions ->
                    if (isWheelActive()) {
                        displayWheel(ArrayList(actions))
                    } else {
                        trace("show() aborted")
                    }
                }
            } else {
                detach()
            }
        } catch (ex: Exception) {
            error(ex.message ?: "WHEEL error while trying to display")
            events.logError("WheelDisplay", ex)
        }
    }
}
