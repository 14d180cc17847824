/*
 * Base for the app's activities. It hands each subclass lazily created use cases from two sources:
 * a root bound to this activity and the application-wide root. It also provides window and toolbar
 * helpers that subclasses call when they need them. Activity results are passed on to the
 * permission, default-dialer and sign-in handlers, so a subclass that overrides onActivityResult
 * must call super. The RxDisposables container is disposed in onDestroy, which ends subscriptions
 * tied to the activity.
 */
package com.belronia.android.ui.base

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.di.BoundComponentRoot
import com.belronia.android.di.BoundViewMvcFactory
import com.belronia.android.di.ComponentRoot
import com.belronia.android.di.ControllerFactory
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCase
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.jaeger.library.StatusBarUtil

open class BaseActivity : AppCompatActivity(),
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Built lazily around this activity, so each activity instance gets its own bound root on
     * first use.
     */
    val boundComponentRoot: BoundComponentRoot by lazy { BoundComponentRoot(this) }
    /**
     * Casts applicationContext, so the application class must be BelroNiaApplication or this
     * throws ClassCastException.
     */
    val componentRoot: ComponentRoot by lazy { (applicationContext as BelroNiaApplication).componentRoot }
    @JvmField
    val compositeDisposable = RxDisposables()
    protected val permissionUseCase: BoundPermissionUseCase by lazy { boundComponentRoot.boundPermissionUseCase }
    /**
     * A getter rather than lazy, so each access asks the bound root again.
     */
    private val defaultDialerUseCase: BoundDefaultDialerUseCase
        get() = boundComponentRoot.boundDefaultDialerUseCase
    private val googleSignInWrapper: BoundFirebaseAuthUseCase by lazy { boundComponentRoot.boundFirebaseAuthUseCase }
    protected val controllerFactory: ControllerFactory by lazy { boundComponentRoot.controllerFactory }
    protected val viewMvcFactory: BoundViewMvcFactory by lazy { boundComponentRoot.viewMvcFactory }
    protected val adUseCase: AdsUseCase by lazy { boundComponentRoot.adsUseCase }
    val events: EventsUseCase by lazy { boundComponentRoot.events }

    /**
     * Empty body that satisfies the listener interface; subclasses may override it.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    }

    protected fun applyLightThemeIfRequested() {
        // The mask keeps only the night bits of uiMode, so the light flags apply whenever night
        // mode is not on, including when it is undefined.
        if (Configuration.UI_MODE_NIGHT_YES != (resources.getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK)) {
            // Gated at API 26 because the light navigation bar flag exists only from that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Assignment replaces every existing system UI flag rather than adding to them.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                window.navigationBarColor = Color.WHITE
            }
        }
    }

    protected fun buildCommonToolbar() {
        // findViewById fails if the current layout has no view with this id, so setContentView
        // must run first, as InviteActivity does.
        val toolbar: Toolbar = findViewById(com.belronia.android.R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The !! throws if the arrow drawable cannot be loaded.
        var upArrow = AppCompatResources.getDrawable(this, com.belronia.android.R.drawable.ic_outlined_keyboard_arrow_left_24px)!!
        // The drawable is wrapped before tinting so DrawableCompat can apply the accent tint on
        // older API levels too.
        upArrow = DrawableCompat.wrap(upArrow)
        DrawableCompat.setTint(upArrow, ContextCompat.getColor(this, com.belronia.android.R.color.colorAccent))
        supportActionBar?.setHomeAsUpIndicator(upArrow)
        supportActionBar?.let {
            UI.applyActionBar(it, true, Color.WHITE)
            it.setHomeAsUpIndicator(upArrow)
        }
        // StatusBarUtil makes the status bar transparent after the action bar is styled.
        StatusBarUtil.setTransparent(this)
    }

    protected fun hideActionBar() {
        supportActionBar?.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to all three handlers in this order, whatever its request code;
        // nothing is filtered here.
        permissionUseCase.onActivityResult(requestCode, resultCode, data)
        defaultDialerUseCase.onActivityResult(requestCode, resultCode, data)
        googleSignInWrapper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and ends all subscriptions added during the activity's life.
        compositeDisposable.dispose()
    }

    protected fun setLightsOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same flags as applyLightThemeIfRequested, but with no night-mode check and no
            // navigation bar colour.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }

    protected fun setOrientationPortrait() {
        // Tablets keep free rotation; only other devices are locked to portrait.
        if (!Utils.isTablet(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    protected fun setScreenOn() {
        // Keeps the screen on, shows the window above the lock screen and turns the screen on when
        // the window appears.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}
