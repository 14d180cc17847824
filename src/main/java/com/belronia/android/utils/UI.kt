/*
 * Shared UI helpers built around a soft reference to the current activity, which
 * setCurrentActivity replaces and which toasts, snackbars, home refreshes and error logging fall
 * back on when the caller gives no usable activity. The snackbar overloads resolve a content view
 * and funnel into the private showSnack, which refuses to show anything unless the current
 * activity is alive, then colours the text and lifts it above the navigation bar. The string toast
 * overloads end in showToast(Context, String, Int), which posts to the main thread through either
 * the current activity or a main-looper Handler. The remaining helpers style action bars, pad
 * tablet lists, pick a contact's initial, animate visibility changes and clear image drawables in
 * a view tree.
 */
package com.belronia.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.common.anim.AnimationUtils
import com.belronia.android.common.picture.ImageUtil
import com.belronia.android.data.ContactDetails
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.main.BelroNiaMainActivity
import com.google.android.material.snackbar.Snackbar

import java.lang.ref.SoftReference

import timber.log.Timber

object UI {
    /**
     * Held softly so this holder does not keep an activity reachable; get() can return null once
     * the collector clears it, and callers treat that as no current activity.
     */
    private var CURRENT = SoftReference<Activity?>(null)

    /**
     * A null bar is ignored. A colorRes of -1 keeps the theme background. When showHomeAsUp is
     * set, the up indicator becomes a cross icon.
     */
    @JvmStatic
    fun applyActionBar(bar: ActionBar?, showHomeAsUp: Boolean, colorRes: Int) {
        if (bar == null) {
            return
        }
        if (colorRes != -1) {
            bar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(bar.themedContext, colorRes)))
        }
        if (showHomeAsUp) {
            bar.setHomeAsUpIndicator(R.drawable.icon_dripicon_cross)
        }
        bar.setDisplayShowTitleEnabled(true)
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp)
        bar.setDisplayShowHomeEnabled(true)
    }

    @JvmStatic
    fun configureTabletView(activity: Context, listContainer: View?, padding: Int) {
        if (listContainer == null) {
            Timber.e("empty list container")
            return
        }
        // On tablets the side padding is 40dp in portrait and 180dp in landscape, while top and
        // bottom get 40 raw pixels. The context must then be an Activity, because it is cast for
        // the orientation check.
        if (Utils.isTablet(activity)) {
            var px = ImageUtil.convertDiptoPix(activity, 40f)
            if (!isPortrait(activity as Activity)) {
                px = ImageUtil.convertDiptoPix(activity, 180f)
            }
            listContainer.setPadding(px, 40, px, 40)
        }
    }

    @JvmStatic
    fun getCurrentActivity(): Activity? {
        return CURRENT.get()
    }

    /**
     * Reached through the current activity's application, so this is null whenever no activity is
     * registered.
     */
    private fun getEvents(): EventsUseCase? {
        return (getCurrentActivity()?.applicationContext as? BelroNiaApplication)?.events
    }

    /**
     * Takes the name from the device contact if there is one, otherwise from the client's cached
     * lookup, and returns its first letter: '3 Bob' gives 'B'. An invalid number, a missing name,
     * a name without letters, or any throwable gives '?'.
     */
    @JvmStatic
    fun getInitials(context: Context, number: String?): String {
        try {
            if (Utils.isInvalidNumber(number)) {
                return "?"
            }
            val contact = ((context.applicationContext) as BelroNiaApplication)
                .componentRoot.contactAccess.queryContactDetails(number)
            val name = if (contact != null) contact.name else BelroNiaClient.getInstance().cachedLookupNumber(number)
            if (name != null) {
                for (c in name.toCharArray()) {
                    if (Character.isLetter(c)) {
                        return c.toString()
                    }
                }
                return "?"
            }
        } catch (t: Throwable) {
            getEvents()?.logError("Get Initials", t)
            return "?"
        }

        return "?"
    }

    /**
     * Looks up the platform dimen by name. getIdentifier returns 0 when no such resource exists,
     * and then the height counts as 0.
     */
    private fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier(
            "navigation_bar_height",
            "dimen", "android"
        )
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    /**
     * Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which asks the system to collapse open system
     * dialogs such as the notification shade.
     */
    @JvmStatic
    fun hideNotificationBar(context: Context?) {
        if (context == null) {
            return
        }
        context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }

    /**
     * Equal width and height counts as landscape, because the test is strict.
     */
    private fun isPortrait(activity: Activity): Boolean {
        val w = activity.windowManager
        val d = w.defaultDisplay
        val metrics = Point()
        d.getSize(metrics)

        //simple math to determine if you are in portrait or landscape mode
        return metrics.x < metrics.y
    }

    @JvmStatic
    fun makeGone(view: View?) {
        if (view == null) {
            return
        }
        // The early return keeps an already gone view from replaying the fade-out. The animation
        // starts before the visibility flips.
        if (view.visibility == View.GONE) {
            return
        }
        AnimationUtils.applyFadeOutAndZoomOutAnimation(view, 500, true)
        view.visibility = View.GONE
    }

    @JvmStatic
    fun makeVisible(view: View?) {
        if (view == null) {
            return
        }
        // Same guard as makeGone: a view that is already visible is not animated again.
        if (view.visibility == View.VISIBLE) {
            return
        }
        AnimationUtils.applyFadeInAndZoomAnimation(view, 500, true)
        view.visibility = View.VISIBLE
    }

    /**
     * Only ImageViews are affected. Other views are left untouched.
     */
    private fun nullViewDrawable(view: View) {
        try {
            if (view is ImageView) {
                view.setImageDrawable(null)
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }

    }

    /**
     * Depth first: each child subtree is cleared before the view itself. A failure while walking
     * the children is logged, and the view's own drawable is still cleared.
     */
    @JvmStatic
    fun nullViewDrawablesRecursive(view: View?) {
        if (view != null) {
            try {
                if (view is ViewGroup) {
                    val viewGroup = view
                    var i = 0
                    val childCount = viewGroup.childCount
                    while (i < childCount) {
                        nullViewDrawablesRecursive(viewGroup.getChildAt(i))
                        ++i
                    }
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Error releasing bitmaps")
            }

            nullViewDrawable(view)
        }
    }

    @JvmStatic
    fun resetMenu(context: Context?) {
        BelroNiaMainActivity.newInstanceReset(context)
    }

    /**
     * Synchronized on this object so concurrent callers cannot interleave. The old reference is
     * cleared first, so passing null leaves no current activity. A new activity also has its
     * simple class name passed to setLastActivity.
     */
    @JvmStatic
    @Synchronized
    fun setCurrentActivity(activity: BaseActivity?) {

        CURRENT.clear()

        if (activity == null) {
            return
        }

        CURRENT = SoftReference(activity)

        val useCase = activity.componentRoot.getFabricUseCase()
        useCase.setLastActivity(activity.javaClass.simpleName)
    }

    @JvmStatic
    fun showLongToast(context: Context?, message: String?) {
        showToast(context, message, Toast.LENGTH_LONG)
    }

    @JvmStatic
    fun showShortToast(context: Context?, message: String?) {
        showToast(context, message, Toast.LENGTH_SHORT)
    }

    /**
     * Returns null without showing when the current activity is missing, destroyed or finishing.
     * Note that it checks the current activity even when the view belongs to another one. An
     * action button is added only when both title and listener are non-null.
     */
    private fun showSnack(
        view: View?,
        message: String,
        duration: Int,
        title: String?,
        listener: View.OnClickListener?,
    ): Snackbar? {
        val activity = getCurrentActivity()
        if (activity == null
            || view == null
            || activity.isDestroyed
            || activity.isFinishing
        ) return null

        val snackBar = Snackbar.make(view, message, duration)
        snackBar.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent))
        snackBar.setBackgroundTint(-1)

        if (title != null && listener != null) {
            snackBar.setAction(title, listener)
        }

        // lift the snack bar content above the navigation bar
        val snackView = snackBar.getView() as FrameLayout

        // Treats the snackbar's first child as having FrameLayout params and adds the navigation
        // bar height to its bottom margin: a 0px margin plus a 48px bar becomes 48.
        val textView = snackView.getChildAt(0)
        val myParams = textView.getLayoutParams() as FrameLayout.LayoutParams
        myParams.setMargins(
            myParams.leftMargin,
            myParams.topMargin,
            myParams.rightMargin,
            myParams.bottomMargin + getNavigationBarHeight(view.context)
        ) // left, top, right, bottom
        snackView.getChildAt(0).setLayoutParams(myParams)

        snackBar.show() // Show Snack bar

        return snackBar
    }

    @JvmStatic
    fun showSnackLong(activity: Activity, msg: String, actionText: String? = null, action: () -> Unit = {}): Snackbar? {
        return showSnack(activity.window.decorView.findViewById(android.R.id.content), msg,
            6000, actionText) {
            action()
        }
    }

    /**
     * Despite the name, this shows for the same 6000 ms as the long variants, because every path
     * passes 6000 to Snackbar.make.
     */
    @JvmStatic
    fun showSnackShort(activity: Context, message: String): Snackbar? {
        return showSnackShort(activity, message, null, null)
    }

    /**
     * A null context is ignored. Otherwise the resource id is resolved to text and passed to the
     * string overload.
     */
    @JvmStatic
    fun showToast(context: Context?, resId: Int, duration: Int) {
        if (context == null) {
            return
        }
        showToast(context, context.getString(resId), duration)
    }

    /**
     * Delegates to the notification use case, forwarding the logout and ask flags unchanged.
     */
    @JvmStatic
    fun startLogin(context: Context, logout: Boolean, ask: Boolean) {
        ((context.applicationContext) as BelroNiaApplication).componentRoot.notificationUseCase.showLoginNotification(logout, ask)
    }

    @JvmStatic
    fun updateMenu(context: Context?, showMenu: Int, menuItemId: Int) {
        BelroNiaMainActivity.newInstance(context, showMenu, menuItemId)
    }

    /**
     * Inflated with no parent and placed 200 pixels up from the bottom edge. The view must contain
     * R.id.toast_text, or findViewById fails.
     */
    fun showCustomToast(context: Context, message: String?, duration: Int) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = layoutInflater.inflate(R.layout.toast_layout, null)
        // text
        val text: TextView = layout.findViewById(R.id.toast_text)
        text.text = message
        // Toast...
        val toast = Toast(context)
        toast.setGravity(Gravity.BOTTOM, 0, 200)
        toast.duration = duration
        toast.view = layout
        toast.show()
    }

    /**
     * The context is only null-checked. The refresh targets the current activity and runs only
     * when that activity is the main activity, on its UI thread.
     */
    fun updateHome(context: Context?) {
        if (context == null) {
            return
        }

        val activity = getCurrentActivity()
        if (activity is BelroNiaMainActivity) {
            activity.runOnUiThread {
                (activity as BelroNiaMainActivity).updateUserDetails()
            }
        }
    }

    @JvmStatic
    fun showLongToast(context: Context?, resId: Int) {
        showToast(context, resId, Toast.LENGTH_LONG)

    }

    @JvmStatic
    fun showShortToast(context: Context?, resId: Int) {
        showToast(context, resId, Toast.LENGTH_SHORT)
    }

    /**
     * Prefers the given context when it is an Activity and falls back to the current activity,
     * returning null when neither exists. The snackbar anchors to the window's content root.
     */
    private fun showSnackShort(context: Context?, message: String, title: String?, listener: View.OnClickListener?): Snackbar? {
        var activity: Activity? = context as? Activity
        if (activity == null) {
            activity = getCurrentActivity()
        }
        if (activity == null) {
            return null
        }
        return showSnack(activity.window.decorView.findViewById(android.R.id.content), message,
            6000, title, listener)
    }

    /**
     * When a current activity exists and is not finishing, the toast is shown with it on its UI
     * thread. Otherwise the fallback below is used. Errors on either path are logged to events and
     * Timber instead of being thrown.
     */
    @JvmStatic
    fun showToast(context: Context?, text: String?, duration: Int) {
        val act = getCurrentActivity()
        if (act == null || act.isFinishing) {
            // without a usable current activity, toast with the given context
            val ctx = if (context is Activity && context.isFinishing) context.getApplicationContext() else context
            // Posted to the main thread: a toast made on a thread without a looper throws.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                Toast.makeText(ctx, text, duration).show()
            } catch (cast: Throwable) {
                getEvents()?.logError("Toast Error", cast)
                Timber.e(cast, "Error on toast")
            }
            }

            return
        }
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it.
        act.runOnUiThread {
            try {
                Toast.makeText(act, text, duration).show()
            } catch (cast: Throwable) {
                getEvents()?.logError("Toast Error", cast)
                Timber.e(cast, "Error on toast")
            }
        }
    }

    /**
     * Both the message and the action label are resolved from resource ids through the activity
     * before the snackbar is built.
     */
    @JvmStatic
    fun showSnackLong(activity: Activity, msg: Int, actionText: Int, action: SnackResult): Snackbar? {
        return showSnack(activity.window.decorView.findViewById(android.R.id.content),
            activity.getString(msg),
            6000, activity.getString(actionText)) {
            action.done()
        }
    }

    @JvmStatic
    fun showSnackLong(activity: Activity, msg: Int, actionText: Int, action: () -> Unit): Snackbar? {
        // Adapts the lambda to SnackResult so both resource-id overloads share one path.
        return showSnackLong(activity, msg, actionText, object: SnackResult {
            override fun done() {
                action()
            }
        })
    }

    /**
     * A public twin of the private showSnackShort: the same activity fallback, view and 6000 ms
     * duration.
     */
    @JvmStatic
    fun showSnackLong(context: Context?, message: String, title: String?, listener: View.OnClickListener?): Snackbar? {
        // A null or non-activity context falls back to the current activity.
        var activity = context as? Activity
        if (activity == null) {
            activity = getCurrentActivity()
        }
        if (activity == null) {
            return null
        }

        return showSnack(activity.window.decorView.findViewById(android.R.id.content), message, 6000, title, listener)
    }

    /**
     * Resolves the resource id through the context. An unknown id makes getString throw.
     */
    fun showCustomToast(context: Context, resId: Int, duration: Int) {
        showCustomToast(context, context.getString(resId), duration)
    }

    /**
     * Runs the same letter scan without any lookup. Null details or a null name fall through to
     * '?'.
     */
    fun getInitials(contactDetails: ContactDetails?): String {
        try {
            contactDetails?.name?.let { name ->
                for (c in name.toCharArray()) {
                    if (Character.isLetter(c)) {
                        return c.toString()
                    }
                }
                return "?"
            }
        } catch (t: Throwable) {
            getEvents()?.logError("Get Initials", t)
            return "?"
        }

        return "?"
    }

    /**
     * Uses the given view directly, but showSnack still needs a live current activity.
     */
    @JvmStatic
    fun showSnackLong(view: View?, message: String, title: String?, listener: View.OnClickListener?): Snackbar? {
        return showSnack(view, message, 6000, title, listener)
    }

    /**
     * Routes through the private showSnackShort, so it behaves exactly like
     * showSnackShort(Context, String).
     */
    @JvmStatic
    fun showSnackLong(activity: Context, message: String): Snackbar? {
        return showSnackShort(activity, message, null, null)
    }

    /**
     * Resolves the text from the resource id first, then follows the same path as the string
     * overload above.
     */
    @JvmStatic
    fun showSnackLong(activity: Context, message: Int): Snackbar? {
        return showSnackShort(activity, activity.getString(message), null, null)
    }

    /**
     * Single-method callback invoked when the snackbar action is clicked.
     */
    interface SnackResult {
        fun done()
    }
}
