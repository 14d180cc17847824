/*
 * Implements the classic onboarding view on one inflated layout: a ViewPager fed by a
 * HowItWorksAdapter, a circular button menu, a continue button, a progress bar and a background
 * container. User input flows outward. The init block hooks the circle menu and the continue
 * button, and each event is forwarded to every registered listener. Calls flow inward through the
 * setters, which change the views directly and address circle-menu buttons and labels by position.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.WheelTheme
import com.belronia.android.feature.WheelThemeUseCase
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class HowItWorksViewMvcImpl(
        inflater: LayoutInflater,
        parent: ViewGroup?
) : ObservableViewMvcImpl<HowItWorksViewMvc.Listener>(),
        HowItWorksViewMvc {


    override val rootView: ViewGroup = inflater.inflate(R.layout.content_how_it_works, parent, false) as ViewGroup

    private val mViewPager: ViewPager = findViewById(R.id.container)
    private val progressBar = findViewById<View>(R.id.progressBar)
    private val mTopView: ViewGroup = findViewById(R.id.how_it_works_layout)
    private val circleMenuView: CircleMenuView = findViewById(R.id.circle_menu)
    private val continueBtn: View = findViewById(R.id.paywall_bottom_button)


    override fun applyWheelTheme(wheelThemeUseCase: WheelThemeUseCase, theme: WheelTheme) {
        wheelThemeUseCase.applyTheme(theme, circleMenuView)
    }

        /**
         * Runs after the property initializers above, so circleMenuView and continueBtn are
         * already found. The listeners are read when an event fires, so listeners registered after
         * construction still receive events.
         */
        init {

            circleMenuView.setEventListener(object : CircleMenuView.EventListener() {
                // A press is reported as a click only once its animation ends. The start of the
                // animation is reported separately with the same index.
                override fun onButtonClickAnimationEnd(view: CircleMenuView, index: Int) {
                    for (listener in listeners) {
                        listener.onCircleMenuButtonClicked(index)
                    }
                }

                override fun onButtonClickAnimationStart(view: CircleMenuView, index: Int) {
                    for (listener in listeners) {
                        listener.onCircleMenuButtonAnimationStart(index)
                    }
                }
            })

        continueBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                for (listener in listeners) {
                    listener.onContinueButtonPressed()
                }
            }
        })
    }

    fun getAdapter(): HowItWorksAdapter? {
        // Returns null when no adapter is set or when the pager holds an adapter of another type,
        // so callers never hit a failed cast.
        return if(mViewPager.getAdapter() !is HowItWorksAdapter) null else mViewPager.getAdapter() as HowItWorksAdapter?
    }

    override fun getMenuSize(): Int {
        return circleMenuView.getLabels().size
    }

    override fun notifyAdapterContentsChanged() {
        // Does nothing when no HowItWorksAdapter is set. Each getAdapter() call reads the pager's
        // adapter again.
        if(getAdapter() != null) getAdapter()!!.notifyDataSetChanged()
    }

    override fun openCircleMenu(open: Boolean) {
        circleMenuView.open(open)
    }

    override fun setAdapter(mPagerAdapter: HowItWorksAdapter) {
        mViewPager.setAdapter(mPagerAdapter)
    }

    override fun setBackgroundColor(@ColorRes resId: Int) {
        mTopView.setBackgroundColor(ContextCompat.getColor(context, resId))
    }

    override fun setBackgroundRes(@DrawableRes res: Int) {
       mTopView.setBackgroundResource(res)
    }

    /**
     * The tint is a single color for all states.
     */
    override fun setCircleMenuViewColorStateList(index: Int, @ColorRes resId: Int) {
        // index must be less than the number of buttons, or the list lookup throws.
        circleMenuView.getButtons().get(index).setImageTintList(ColorStateList.valueOf(context.getColor(resId)))
    }

    override fun setCircleMenuViewDrawable(index: Int, drawable: Drawable?) {
        circleMenuView.getButtons().get(index).setImageDrawable(drawable)
    }

    override fun setCircleMenuViewLabel(index: Int, text: String?) {
        // Labels are indexed the same way as buttons; getMenuSize gives the upper bound.
        circleMenuView.getLabels().get(index).setText(text)
    }

    override fun setCircleMenuViewVisible(visible: Boolean) {
        // GONE, rather than INVISIBLE, also frees the menu's layout space while it is hidden.
        circleMenuView.setVisibility(if(visible) View.VISIBLE else View.GONE)
    }

    override fun setPagerCurrentItem(index: Int) {
        // true makes the pager scroll smoothly to the page instead of jumping to it.
        mViewPager.setCurrentItem(index, true)
    }

    override fun setProgressBarVisible(visible: Boolean) {
        progressBar.setVisibility(if(visible) View.VISIBLE else View.GONE)
    }

}
