/*
 * Drives the demo call screen. It shows whether the app is the default dialer and whether the
 * pictures module is on with pictures loaded, shows a random loaded picture as the backplane, and
 * loads sample contact images. It observes the activity lifecycle, registering with the view, the
 * module use case and the dialer use case on create and unregistering on destroy. View toggles
 * change the dialer role, or the pictures preference and module. The callbacks that follow then
 * refresh the buttons and the background.
 */
package com.belronia.android.ui.onboarding.how.enhanced

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.contact.ContactsCursorUseCase
import com.belronia.android.common.picture.LoadedPicturesUseCase
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.di.Ref
import com.belronia.android.module.ModuleUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import kotlin.random.Random

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DemoCallController(
        lifecycle: Lifecycle,
        val viewMvc: DemoCallViewMvc,
        private val defaultDialerUseCase: BoundDefaultDialerUseCase,
        private val moduleUseCase: ModuleUseCase,
        private val screenNavigator: BoundScreenNavigator,
        private val preferenceUseCase: PreferenceUseCase,
        private val contactsCursorUseCase: ContactsCursorUseCase,
        private val pictureUseCase: PictureUseCase,
        private val loadedPicturesUseCaseRef: Ref<LoadedPicturesUseCase>

): LifecycleObserver,
        DemoCallViewMvc.Listener,
        BoundDefaultDialerUseCase.Listener,
        ModuleUseCase.Listener {

    /**
     * Seeded with the current time, so the backplane picture can differ between visits.
     */
    private val random = Random(System.currentTimeMillis())
    /**
     * The no-argument Handler binds to the looper of the constructing thread. Bitmaps made in the
     * background coroutine are posted back through it.
     */
    private val handler = Handler()

    init {
        lifecycle.addObserver(this)
    }

    private fun configureKnownContact() {

        // If no known contact is found, or it yields no bitmap, the known image stays as it is.
        contactsCursorUseCase.queryRandomKnownContact()?.let { contact ->
            val contactBitmap: Bitmap? = pictureUseCase.getContactBitmap(contact.id.toLong(), true, false, getImageSize())

            contactBitmap?.let { bitmap ->
                handler.post {
                    viewMvc.setKnownContactImage(bitmap)
                }
            }

        }

    }

    private fun configureUnknownContact() {

        val size = getImageSize()
        // Builds a square bitmap at the known image size. A null result skips the view update.
        pictureUseCase.getBitmapFromXmlResource(
                pictureUseCase.getContactBodyImage(),
                false,
                size,
                size,
                getUnknownImagePadding())
                ?.let { bitmap ->
                    handler.post {
                        viewMvc.setUnknownContactImage(bitmap)
                    }

                }

    }

    private fun getImageSize(): Int {
        return viewMvc.rootView.resources.getDimensionPixelSize(R.dimen.demo_known_image_size)
    }

    private fun getLoadedPicturesUseCase(): LoadedPicturesUseCase {
        return loadedPicturesUseCaseRef.invoke()
    }

    private fun getPicturesDesired(): Boolean {
        return preferenceUseCase.getBooleanSharedPreference("enhanced_dialer_with_pictures", false)
    }

    private fun getUnknownImagePadding(): Int {
        return viewMvc.rootView.resources.getDimensionPixelSize(R.dimen.demo_unknown_image_padding)
    }

    private fun isActivated(): Boolean {
        return defaultDialerUseCase.isDefaultDialer
    }

    /**
     * True only when the user wants pictures, the PICTURES module is enabled, and at least one
     * picture is loaded.
     */
    private fun isPicturesLoaded(): Boolean {
        return getPicturesDesired() && moduleUseCase.isEnabled(ModuleUseCase.Module.PICTURES)
                && getLoadedPicturesUseCase().count > 0
    }

    private fun refreshBackground() {
        // Picks a random index from 0 until count; for a count of 3, nextInt gives 0, 1 or 2. This
        // check covers the preference and count but not the module state.
        val picture = if(getPicturesDesired() && getLoadedPicturesUseCase().count > 0) getLoadedPicturesUseCase()
                .queryPicture(random.nextInt(getLoadedPicturesUseCase().count)) else 0

        // A picture value of 0 means no picture was chosen. That case falls back to the blue
        // drawable with no backplane.
        if(picture != 0) {
            viewMvc.setBackplaneImage(picture)
            viewMvc.setBackgroundColor(R.color.call_assistant_incall_bg)

        } else {
            viewMvc.clearBackplaneImage()
            viewMvc.setBackgroundResource(R.drawable.call_assistant_bg_blue)
        }
    }

    private fun refreshButtons() {
        viewMvc.setPicturesLoaded(isPicturesLoaded())
        viewMvc.setActivated(isActivated())

    }

    override fun onActivateChecked(checked: Boolean) {
        // Checking asks for the default dialer role, and unchecking restores the previous default.
        // Denial and unset failure come back later through the dialer listener callbacks.
        if(checked) defaultDialerUseCase.check(true) else defaultDialerUseCase.restoreDefaultDialer()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        defaultDialerUseCase.onActivityResult(requestCode, resultCode, data)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        viewMvc.registerListener(this)
        moduleUseCase.registerListener(this)
        defaultDialerUseCase.registerListener(this)

        // Sets the initial button state directly. Later changes come through refreshButtons from
        // the module callbacks.
        viewMvc.setActivated(isActivated())
        viewMvc.setPicturesLoaded(isPicturesLoaded())
        refreshBackground()

        // Loads both sample images off the main thread. Each result reaches the view only via
        // handler.post.
        GlobalScope.launch {
            configureKnownContact()
            configureUnknownContact()
        }
    }

    override fun onDefaultDialerDenied() {
        // The dialer listener callbacks only show a toast. The success callback below does
        // nothing.
        screenNavigator.showLongToast( "Default dialer denied")

    }

    override fun onDefaultDialerSuccess() {
    }

    override fun onDefaultDialerUnsetFailed() {
        screenNavigator.showLongToast( "Could not unset default dialer. Go to System Settings to unset")

    }

    /**
     * Undoes the three registrations made in onCreate.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        viewMvc.unregisterListener(this)
        moduleUseCase.unregisterListener(this)
        defaultDialerUseCase.unregisterListener(this)
    }

    override fun onDoneClicked() {
        screenNavigator.finish()
    }

    override fun onKnownClicked() {

    }



    fun onHome() {
            screenNavigator.finish()
    }

    override fun onLoadedPicturesChecked(checked: Boolean) {

        // The preference is saved before the module call, so the refresh triggered by the module
        // callback reads the new value.
        preferenceUseCase.setSharedPreference("enhanced_dialer_with_pictures", checked)
        moduleUseCase.enable(ModuleUseCase.Module.PICTURES, checked)
    }

    /**
     * Buttons refresh for any module, but the background only changes when PICTURES does.
     */
    override fun onModuleDisabled(module: ModuleUseCase.Module) {
        refreshButtons()
        if(module == ModuleUseCase.Module.PICTURES) refreshBackground()
    }

    override fun onModuleEnableComplete(module: ModuleUseCase.Module, success: Boolean) {
        // The refresh is the same whether success is true or false, because the state is re-read
        // from the use cases.
        refreshButtons()
        if(module == ModuleUseCase.Module.PICTURES) refreshBackground()

    }

    override fun onUnknownClicked() {

    }
}
