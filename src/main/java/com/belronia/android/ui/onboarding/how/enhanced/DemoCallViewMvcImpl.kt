/*
 * Inflates the demo-call layout and binds its two switches, three buttons and backplane image to
 * the DemoCallViewMvc contract. The init block turns each switch change or button click into a
 * call on every entry in the observable base's listeners. The setters write state back into the
 * same widgets. The switch setters touch a widget only when its state differs, so programmatic
 * updates do not come back as user input.
 */
package com.belronia.android.ui.onboarding.how.enhanced

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView

import com.belronia.android.R
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl
import com.google.android.material.switchmaterial.SwitchMaterial

class DemoCallViewMvcImpl(
    inflater: LayoutInflater,
    parent: ViewGroup?
) : ObservableViewMvcImpl<DemoCallViewMvc.Listener>(),
    DemoCallViewMvc {

    /**
     * Inflated without attaching to parent, so the caller must add rootView to a container itself.
     */
    override val rootView =
        inflater.inflate(R.layout.content_demo_call, parent, false) as ViewGroup

    private val backgroundImage = findViewById<ImageView>(R.id.backgroundImage)

    private val knownButton = findViewById<Button>(R.id.button_known)
    private val unknownButton = findViewById<Button>(R.id.button_unknown)
    private val doneButton = findViewById<Button>(R.id.button_done)

    private val dialerSwitch = findViewById<SwitchMaterial>(R.id.switch_dialer_activate)
    private val pictureSwitch = findViewById<SwitchMaterial>(R.id.switch_picture_enable)

    /**
     * Used to build the BitmapDrawables for the contact images, scaled for this view's display
     * density.
     */
    private val resources: Resources = rootView.resources

    init {
        dialerSwitch.setOnCheckedChangeListener { _: CompoundButton, isChecked ->
            listeners.forEach {
                it.onActivateChecked(isChecked)
            }
        }

        pictureSwitch.setOnCheckedChangeListener { _: CompoundButton, isChecked ->
            listeners.forEach {
                it.onLoadedPicturesChecked(isChecked)
            }
        }

        knownButton.setOnClickListener { _: View ->
            listeners.forEach {
                it.onKnownClicked()
            }
        }

        unknownButton.setOnClickListener { _: View ->
            listeners.forEach {
                it.onUnknownClicked()
            }
        }

        doneButton.setOnClickListener { _: View ->
            listeners.forEach {
                it.onDoneClicked()
            }
        }
    }

    override fun clearBackplaneImage() {
        // Replaces the backplane drawable with the platform transparent color rather than nulling
        // the ImageView.
        backgroundImage.setImageResource(android.R.color.transparent)
    }

    override fun setActivated(activated: Boolean) {
        // Writing isChecked fires the change listener set in init, so an unchanged value is
        // skipped to avoid reporting onActivateChecked for a state the controller already set.
        if (activated != dialerSwitch.isChecked) {
            dialerSwitch.isChecked = activated
        }
    }

    override fun setBackgroundColor(colorRes: Int) {
        // setBackgroundResource accepts color resources as well as drawables, so both background
        // setters share one call.
        rootView.setBackgroundResource(colorRes)
    }

    override fun setBackgroundResource(drawableRes: Int) {
        rootView.setBackgroundResource(drawableRes)
    }

    override fun setBackplaneImage(drawableRes: Int) {
        backgroundImage.setImageResource(drawableRes)
    }

    override fun setKnownContactImage(bitmap: Bitmap) {
        // Places the bitmap above the button text (the top slot), sized to its intrinsic bounds.
        knownButton.setCompoundDrawablesWithIntrinsicBounds(
            null,
            BitmapDrawable(resources, bitmap),
            null,
            null
        )
    }

    override fun setPicturesLoaded(isLoaded: Boolean) {
        if (pictureSwitch.isChecked != isLoaded) {
            pictureSwitch.isChecked = isLoaded
        }
    }

    override fun setUnknownContactImage(bitmap: Bitmap) {
        unknownButton.setCompoundDrawablesWithIntrinsicBounds(
            null,
            BitmapDrawable(resources, bitmap),
            null,
            null
        )
    }
}
