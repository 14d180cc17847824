/*
 * Shows a paged welcome tour of six slides with a worm dots indicator, and builds the login wizard
 * inside the final slide once the user reaches it. The wizard controller exists only after the
 * last page is first selected, so each lifecycle forward to it does nothing before then. Reaching
 * the last slide stores welcome_slides as true. Back press finishes with RESULT_CANCELED for the
 * WELCOME_SLIDES screen.
 */
package com.belronia.android.ui.onboarding.welcome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.android.data.WheelTheme
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.onboarding.data.OnboardingScreen
import com.belronia.android.ui.onboarding.login.LoginWizardControl
import com.belronia.android.ui.onboarding.login.LoginWizardViewMvc
import com.jaeger.library.StatusBarUtil
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class WelcomeSlidesActivity: BaseActivity() {
    private var mViewPager: ViewPager? = null
    private var mDotsIndicator: WormDotsIndicator? = null
    private var mMainLayout: ConstraintLayout? = null
    /**
     * The adapter is an inner class so it can use the activity's findViewById, getString and
     * component root.
     */
    private val mWelcomeAdapter by lazy {
        WelcomeSlidesAdapter(this)
    }
    private val circleMenuUseCase by lazy {
        boundComponentRoot.circleMenuUseCase
    }
    private val preferenceUseCase by lazy {
        componentRoot.preferenceUseCase
    }
    private val screenNavigator by lazy {
        boundComponentRoot.screenNavigator
    }

    /**
     * Does not call super; the activity closes only through the screen navigator.
     */
    override fun onBackPressed() {
        preferenceUseCase.setSharedPreference("welcome_slides", false)
        screenNavigator.finish(RESULT_CANCELED, OnboardingScreen.WELCOME_SLIDES)
    }

    /**
     * handle the onCreate
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        StatusBarUtil.setTransparent(this)
        mViewPager = findViewById(R.id.welcome_slides_view_pager)
        mDotsIndicator = findViewById(R.id.dots_indicator)
        mMainLayout = findViewById(R.id.welcome_activity_layout)
        // If any of the three views is missing, the layout shows no slides and no indicator.
        if (mViewPager != null && mDotsIndicator != null && mMainLayout != null) {
            mMainLayout!!.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.call_assistant_light))
            mViewPager!!.adapter = mWelcomeAdapter
            mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    // With six layouts the count is 6, so only position 5, the get-started slide,
                    // hides the dots and may build the wizard.
                    if (position == mWelcomeAdapter.count - 1) {
                        mDotsIndicator!!.visibility = View.GONE
                        // The null check builds the wizard once; later visits to the last slide
                        // only hide the dots.
                        if (loginWizardController == null) {
                            val loginWizardViewMvc: LoginWizardViewMvc = viewMvcFactory
                                    .allocLoginWizardViewMvc(findViewById<View>(R.id.getStartedRoot) as ViewGroup)
                            val loginWizardController: LoginWizardControl = controllerFactory
                                    .allocLoginWizardControl(this@WelcomeSlidesActivity, loginWizardViewMvc)
                            // Hands over the bundle captured in onCreate, so a recreated
                            // activity's saved wizard state still reaches the wizard built later.
                            loginWizardController.onCreate(savedInstanceState)
                            // Reaching the last slide marks the slides as seen; backing out clears it again
                            preferenceUseCase.setSharedPreference("welcome_slides", true)
                            // The local shadows the field, hence the qualified assignment; it is
                            // made after the wizard's onCreate.
                            this@WelcomeSlidesActivity.loginWizardController = loginWizardController
                        }
                    } else {
                        mDotsIndicator!!.visibility = View.VISIBLE
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            // Bound after the adapter is set, because the indicator takes its dots from the
            // pager's adapter.
            mDotsIndicator!!.setViewPager(mViewPager!!)
        }
    }

    private var loginWizardController: LoginWizardControl? = null

    /**
     * handle the onDestroy
     */
    override fun onDestroy() {
        super.onDestroy()
        loginWizardController?.onDestroy()
    }

    /**
     * Forwards the new intent to the login wizard
     *
     * @param intent
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that arrive before the wizard is built are not passed on.
        loginWizardController?.onNewIntent(intent)
    }

    /**
     * restore the instance state
     *
     * @param savedInstanceState
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        loginWizardController?.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * save the instance state
     *
     * @param outState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The wizard writes into the same bundle that onCreate later hands back to it.
        loginWizardController?.onSaveInstanceState(outState)
    }

    /**
     * Adapts the intro screen to fit the slide number
     */
    inner class WelcomeSlidesAdapter(private val mContext: Context) : PagerAdapter() {
        // List of welcome slides XML layouts
        private val mLayoutsIds = intArrayOf(
                R.layout.welcome_slide_intro,
                R.layout.welcome_slide_screener,
                R.layout.welcome_slide_hold,
                R.layout.welcome_slide_reply,
                R.layout.welcome_slide_more,
                R.layout.welcome_slide_get_started
        )

        // List of welcome slides titles
        private val mPageTitlesIds = intArrayOf(
                R.string.welcome_slide_intro_title,
                R.string.welcome_slide_screener_title,
                R.string.welcome_slide_hold_title,
                R.string.welcome_slide_reply_title,
                R.string.welcome_slide_more_title,
                R.string.welcome_slide_get_started_title
        )

        /**
         * Inflates without attaching, adds the view itself and returns it as the page key that
         * isViewFromObject compares by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(mContext)
            val layout = inflater.inflate(mLayoutsIds[position], container, false)
            container.addView(layout)
            // Searches the whole window, which now holds the new slide; a circle_menu found there
            // is posted with false and given the white wheel theme.
            val roundMenu = findViewById<CircleMenuView>(R.id.circle_menu)
            if (null != roundMenu) {
                circleMenuUseCase.post(roundMenu, false)
                boundComponentRoot
                        .wheelThemeUseCase
                        .applyTheme(WheelTheme.white, roundMenu)
            }

            // The same window-wide lookup is used for the version label; if no label is found,
            // nothing is set.
            val versionStr = findViewById<TextView>(R.id.version)
            if (null != versionStr) {
                versionStr.text = "v0.639"
            }
            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * Pages are 0 to 5, and getPageTitle indexes mPageTitlesIds with the same positions, so
         * both arrays must stay equal in length.
         */
        override fun getCount(): Int {
            return mLayoutsIds.size
        }

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view === any
        }

        override fun getPageTitle(position: Int): CharSequence {
            return getString(mPageTitlesIds[position])
        }
    }

    companion object {
        /**
         * The caller gets RESULT_CANCELED under this requestCode when the user backs out.
         */
        fun newInstance(context: Activity, requestCode: Int) {
            val newIntent = Intent(context, WelcomeSlidesActivity::class.java)
            context.startActivityForResult(newIntent, requestCode)
        }
    }
}
