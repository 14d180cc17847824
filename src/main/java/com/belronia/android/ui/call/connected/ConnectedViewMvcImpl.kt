/*
 * Binds the connected-call screen layout to a listener-based view: it inflates the layout, looks
 * up its widgets, and turns each button click into a call on every registered
 * ConnectedViewMvc.Listener. The controller drives the screen through setters that change text,
 * visibility, enabled, selected and tint state on those widgets. The dialpad is a nested
 * DialpadViewMvc shown in a bottom sheet. Listeners registered here are also registered on the
 * dialpad, and the sheet's state decides whether the hang-up button shows. The status-text
 * animation handle is kept so that fadeOutStatusCall and cleanup can cancel it.
 */
package com.belronia.android.ui.call.connected

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.belronia.android.R
import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.ui.call.connected.dialpad.DialpadViewMvc
import com.belronia.android.ui.call.connected.dialpad.DialpadViewMvcImpl
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * 접속 화면 MVC 뷰를 구현한다.
 *
 * @property animationUseCase [AnimationUseCase] 객체
 *
 * @see ObservableViewMvcImpl
 */
class ConnectedViewMvcImpl(
    inflater: LayoutInflater,
    parent: ViewGroup?,
    private val animationUseCase: AnimationUseCase
) : ObservableViewMvcImpl<ConnectedViewMvc.Listener>(), ConnectedViewMvc {

    /**
     * attachToRoot is false, so the caller must add rootView itself; parent only supplies layout
     * params.
     */
    override val rootView: View = inflater.inflate(R.layout.content_connected, parent, false)

    // 뷰 정의
    private val durationView: TextView = findViewById(R.id.callDurationText)
    /**
     * Property initializers run top to bottom, so these lookups run only after rootView above has
     * been inflated; moving a lookup above rootView would run it before inflation.
     */
    private val statusCallView: TextView  = findViewById(R.id.textCall)
    private val nameView: TextView = findViewById(R.id.textName)
    private val contactInitials: TextView = findViewById(R.id.contactInitials)
    private val contactImage: ImageView = findViewById(R.id.imageContact)
    private val buttonMuteView: ImageButton = findViewById(R.id.buttonMute)
    private val buttonSoundView: ImageButton = findViewById(R.id.buttonSound)
    private val buttonHoldView: ImageButton = findViewById(R.id.buttonHold)
    private val buttonDialpadView: ImageButton = findViewById(R.id.buttonDialpad)
    private val buttonBluetoothView: ImageButton = findViewById(R.id.buttonBluetooth)
    private val buttonHoldTextView: TextView = findViewById(R.id.buttonHoldText)
    private val buttonHangupView: ImageView = findViewById(R.id.buttonHangup)
    private val reconnectingView: ViewGroup = findViewById(R.id.reconnectingLayout)

    /**
     * The same dialpad view backs both the DialpadViewMvc wrapper and the bottom sheet.
     * BottomSheetBehavior.from throws IllegalArgumentException unless this view's layout params
     * are CoordinatorLayout params carrying a BottomSheetBehavior, so the layout must keep the
     * dialpad inside a CoordinatorLayout.
     */
    private val dialpadView = findViewById<View>(R.id.dialpad)
    private val dialpadViewMvc: DialpadViewMvc = DialpadViewMvcImpl(dialpadView)
    private val bottomSheetBehavior = BottomSheetBehavior.from(dialpadView)

    /**
     * Exposed as a container for the controller to fill; this class only looks the view up and
     * never touches it afterwards.
     */
    override val bannerAdView: FrameLayout = findViewById(R.id.bannerAdView)

    // 애니매이션
    private var statusCallAnimation: Animation? = null
    private var answerAnimation: AnimationSet? = null

    init {
        // 화면 클릭한다.
        rootView.setOnClickListener {
            // Only clicks that no child handles reach the root, so button taps never also raise
            // onRootWindowClick. Each click is forwarded to every listener returned by
            // getListeners, in that order.
            getListeners().forEach { it.onRootWindowClick() }
        }

        // 음소거 버튼을 클릭한다.
        buttonMuteView.setOnClickListener {
            getListeners().forEach { it.onMuteButtonClicked() }
        }

        // 스피커 버튼을 클릭한다.
        buttonSoundView.setOnClickListener {
            getListeners().forEach { it.onSpeakerButtonClicked() }
        }

        // 보류 버튼을 클릭한다.
        buttonHoldView.setOnClickListener {
            getListeners().forEach { it.onHoldButtonClicked() }
        }

        // 키패드 버튼을 클릭한다.
        buttonDialpadView.setOnClickListener {
            getListeners().forEach { it.onDialpadButtonClicked() }
        }

        // 블루투스 버튼을 클릭한다.
        buttonBluetoothView.setOnClickListener {
            getListeners().forEach { it.onBluetoothButtonClicked() }
        }

        // 종료 버튼을 클릭한다.
        buttonHangupView.setOnClickListener {
            // While the dialpad is expanded the sheet callback sets this button to GONE, and a
            // GONE view receives no clicks, so hang-up is only reachable with the dialpad hidden
            // or collapsed.
            getListeners().forEach { it.onHangupButtonClicked() }
        }

        // 키패드 상태 변화에 따라 종료 버튼을 처리한다.
        bottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            // COLLAPSED and HIDDEN show the hang-up button; EXPANDED hides it. Dragging and
            // settling states leave its visibility as it was.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // 키패드가 표시된다.
                        buttonHangupView.visibility = View.GONE                   }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        // 키패드가 접힌 경우 종료 버튼을 표시한다.
                        buttonHangupView.visibility = View.VISIBLE
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        // 키패드가 숨겨진 경우 종료 버튼을 표시한다.
                        buttonHangupView.visibility = View.VISIBLE
                    }
                }
            }

            // Only final sheet states matter, so partial slide offsets are ignored and the hang-up
            // button never fades with the drag.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // nothing to do
            }
        })
    }

    /**
     * @see ObservableViewMvcImpl.registerListener
     */
    override fun registerListener(listener: ConnectedViewMvc.Listener) {
        // The same listener object is also handed to the dialpad, so dialpad input reaches the
        // controller without a separate registration.
        super.registerListener(listener)
        dialpadViewMvc.registerListener(listener)
    }

    /**
     * @see ObservableViewMvcImpl.unregisterListener
     */
    override fun unregisterListener(listener: ConnectedViewMvc.Listener) {
        super.unregisterListener(listener)
        // Mirrors registerListener; both sides must stay paired, or the dialpad would keep
        // notifying a listener that this view has dropped.
        dialpadViewMvc.unregisterListener(listener)
    }

    /**
     * @see ConnectedViewMvc.fadeOutStatusCall
     */
    override fun fadeOutStatusCall() {
        // Cancelling the previous fade first means repeated calls never leave two animations
        // running on the status text. Only the newest handle is kept, which is the one cleanup
        // later cancels.
        statusCallAnimation?.cancel()
        statusCallAnimation = animationUseCase.fadeOut(statusCallView)
    }

    /**
     * @see ConnectedViewMvc.cleanup
     */
    override fun cleanup() {
        // Cancels both handles and then drops them, so a second call finds both fields null and
        // does nothing.
        statusCallAnimation?.cancel()
        answerAnimation?.cancel()
        statusCallAnimation = null
        answerAnimation = null
    }

    /**
     * @see ConnectedViewMvc.getDialpadText
     */
    override fun getDialpadText(): String = dialpadViewMvc.text

    /**
     * @see ConnectedViewMvc.name
     */
    override var name: String
        get() = nameView.text.toString()
        set(value) {
            nameView.text = value
        }

    /**
     * @see ConnectedViewMvc.isDialpadVisible
     */
    override fun isDialpadVisible(): Boolean = bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN

    /**
     * @see ConnectedViewMvc.setBluetoothState
     */
    override fun setBluetoothState(value: ConnectedViewMvc.BluetoothState) {
        when (value) {
            ConnectedViewMvc.BluetoothState.UNAVAILABLE -> {
                buttonBluetoothView.isEnabled = false
                buttonBluetoothView.visibility = View.VISIBLE
                buttonBluetoothView.setImageResource(R.drawable.ic_outlined_bluetooth_unavailable_24px)
            }
            // INVISIBLE keeps the button's layout space, and isEnabled is not touched here. For
            // example, UNAVAILABLE sets it to false, and a later DISABLED keeps it false until
            // AVAILABLE or CONNECTED sets it back to true.
            ConnectedViewMvc.BluetoothState.DISABLED -> {
                buttonBluetoothView.visibility = View.INVISIBLE
                buttonBluetoothView.setImageResource(R.drawable.ic_outlined_bluetooth_24px)
            }
            ConnectedViewMvc.BluetoothState.AVAILABLE -> {
                buttonBluetoothView.isEnabled = true
                buttonBluetoothView.visibility = View.VISIBLE
                buttonBluetoothView.setImageResource(R.drawable.ic_outlined_bluetooth_24px)
            }
            ConnectedViewMvc.BluetoothState.CONNECTED -> {
                buttonBluetoothView.isEnabled = true
                buttonBluetoothView.visibility = View.VISIBLE
                buttonBluetoothView.setImageResource(R.drawable.ic_outlined_bluetooth_connected_24px)
            }
            else -> {
                // Nothing to do
            }
        }
    }

    /**
     * @see ConnectedViewMvc.setDialpadButtonEnabled
     */
    override fun setDialpadButtonEnabled(value: Boolean) {
        buttonDialpadView.isEnabled = value
    }

    /**
     * @see ConnectedViewMvc.setDialpadText
     */
    override fun setDialpadText(value: String) {
        dialpadViewMvc.text = value
    }

    /**
     * @see ConnectedViewMvc.setDialpadVisible
     */
    override fun setDialpadVisible(value: Boolean) {
        if (value) {
            // Setting the state fires the sheet callback in init. EXPANDED therefore also sets the
            // hang-up button to GONE, and HIDDEN sets it back to VISIBLE. isDialpadVisible treats
            // every state except HIDDEN as visible, so a collapsed or dragging sheet still counts
            // as shown.
            bottomSheetBehavior.state =  BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior.state =  BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * @see ConnectedViewMvc.setDuration
     */
    override fun setDuration(value: String) {
        durationView.text = value
    }

    /**
     * @see ConnectedViewMvc.setDurationVisible
     */
    override fun setDurationVisible(value: Boolean) {
        // GONE removes the duration's space from the layout, unlike setInitialsVisible, which uses
        // INVISIBLE.
        durationView.visibility = (if (value) View.VISIBLE else View.GONE)
    }

    /**
     * @see ConnectedViewMvc.setHangupEnabled
     */
    override fun setHangupEnabled(value: Boolean) {
        buttonHangupView.isEnabled = value
    }

    /**
     * @see ConnectedViewMvc.setHangupVisible
     */
    override fun setHangupVisible(value: Boolean) {
        // The bottom-sheet callback writes this same visibility whenever the sheet settles, so
        // whichever runs last decides. For example, setHangupVisible(false) followed by the sheet
        // collapsing leaves the button VISIBLE.
        buttonHangupView.visibility = (if (value) View.VISIBLE else View.GONE)
    }

    /**
     * @see ConnectedViewMvc.setHoldSelected
     */
    override fun setHoldSelected(value: Boolean) {
        // Selected state and tint change together. Selecting tints the icon with call_assistant
        // using SRC_ATOP. Deselecting removes the tint list but leaves the tint mode as it was
        // set.
        buttonHoldView.isSelected = value
        if (value) {
            buttonHoldView.imageTintMode = PorterDuff.Mode.SRC_ATOP
            buttonHoldView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.call_assistant))
        } else {
            buttonHoldView.imageTintList = null
        }
    }

    /**
     * @see ConnectedViewMvc.setHoldText
     */
    override fun setHoldText(@StringRes id: Int) {
        // setText with an Int looks up a string resource, so the id must name an existing string
        // or the lookup throws Resources.NotFoundException.
        buttonHoldTextView.setText(id)
    }

    /**
     * @see ConnectedViewMvc.setHoldTextVisible
     */
    override fun setHoldTextVisible(value: Boolean) {
        // A when over a Boolean covering true and false is exhaustive, so no else branch is needed
        // to produce a value.
        buttonHoldTextView.visibility = when (value) {
            true -> View.VISIBLE
            false -> View.GONE
        }
    }

    /**
     * @see ConnectedViewMvc.setHoldVisible
     */
    override fun setHoldVisible(value: Boolean) {
        buttonHoldView.visibility = (if (value) View.VISIBLE else View.GONE)
    }

    /**
     * @see ConnectedViewMvc.setInitials
     */
    override fun setInitials(value: String) {
        contactInitials.text = value
    }

    /**
     * @see ConnectedViewMvc.setInitialsVisible
     */
    override fun setInitialsVisible(value: Boolean) {
        // INVISIBLE rather than GONE keeps the initials' layout space when hidden.
        contactInitials.visibility = (if (value) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * @see ConnectedViewMvc.setMuteSelected
     */
    override fun setMuteSelected(value: Boolean) {
        // Both branches swap the icon and set a tint. Muted shows the mic-off icon tinted
        // call_assistant, and unmuted shows the mic-none icon tinted call_assistant_light. Unlike
        // setHoldSelected, the tint is never cleared.
        buttonMuteView.isSelected = value
        if (value) {
            buttonMuteView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_outlined_mic_off_24px
                )
            )
            buttonMuteView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.call_assistant))
        } else {
            buttonMuteView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_outlined_mic_none_24px
                )
            )
            buttonMuteView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.call_assistant_light))
        }
    }

    /**
     * @see ConnectedViewMvc.setReconnectingVisible
     */
    override fun setReconnectingVisible(value: Boolean) {
        reconnectingView.visibility = (if (value) View.VISIBLE else View.GONE)
    }

    /**
     * @see ConnectedViewMvc.setSpeakerSelected
     */
    override fun setSpeakerSelected(value: Boolean) {
        // Follows the same pattern as setMuteSelected. On shows the volume-up icon tinted
        // call_assistant, and off shows the volume-mute icon tinted call_assistant_light.
        buttonSoundView.isSelected = value
        if (value) {
            buttonSoundView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_outlined_volume_up_24px
                )
            )
            buttonSoundView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.call_assistant))

        } else {
            buttonSoundView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_outlined_volume_mute_24px
                )
            )
            buttonSoundView.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.call_assistant_light))
        }
    }

    /**
     * @see ConnectedViewMvc.setStatusCall
     */
    override fun setStatusCall(@StringRes id: Int?) {
        // A non-null id both shows the status and sets its text. A null id only hides it with
        // INVISIBLE and keeps its space, so the old text stays and reappears with the next
        // non-null id.
        id?.let {
            statusCallView.visibility = View.VISIBLE
            statusCallView.setText(it)
        } ?: run {
            statusCallView.visibility = View.INVISIBLE
        }
    }

    /**
     * @see ConnectedViewMvc.contactImage
     */
    override fun contactImage(bitmap: Bitmap?) {
        // Passing null clears the image, because setImageBitmap(null) leaves the ImageView with no
        // drawable.
        contactImage.setImageBitmap(bitmap)
    }
}
