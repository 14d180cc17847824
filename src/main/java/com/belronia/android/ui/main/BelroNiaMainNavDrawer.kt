/*
 * Runs the main screen's side navigation drawer. It binds the header views (subscribe frame,
 * status text, development label, stats link, user image and version), sends menu taps to the host
 * activity, and keeps the subscription and testing-mode labels current. Nearly every dependency is
 * read from the host activity at construction, so the activity's layout, drawer layout and
 * component roots must exist before this object is built. The drawer toggle reloads user details
 * when the drawer opens and calls rebuildNavigationLabel on each drawer state change. That call
 * queries subscription details and then updates the label, the testing-mode menu items, the
 * subscribe frame and the status text. Stats are loaded through an Rx query into one reusable
 * dialog whose spinner queries again when the range changes, and onDestroy must be called to
 * dismiss that dialog and dispose the subscriptions.
 */
package com.belronia.android.ui.main

import android.graphics.Bitmap
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.belronia.android.R
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.DateUtil
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.rx.RxDisposables
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.data.BlockedCallItem
import com.belronia.android.data.StatsGeneral
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.billing.data.BillingDuration
import com.belronia.android.feature.billing.data.BillingType
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.android.ui.devices.MyDevicesActivity
import com.belronia.android.ui.onboarding.how.classic.HowItWorksActivity
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.google.android.material.navigation.NavigationView
import timber.log.Timber

/**
 * Holds no state of its own beyond the views, dialog slot and subscriptions below. The host
 * activity owns its lifetime and must call onDestroy.
 */
class BelroNiaMainNavDrawer(
    private val activity: BelroNiaMainActivity
) {

    /**
     * Looked up in the activity's current content view, so the activity must have set its layout
     * before constructing this class.
     */
    private val navigationView: NavigationView = activity.findViewById(R.id.drawer_navigation_view)
    private val mDrawerLayout: DrawerLayout = activity.mDrawerLayout

    private val componentRoot = activity.componentRoot
    private val boundComponentRoot = activity.boundComponentRoot
    private val adsUseCase = activity.adsUseCase
    private val featureUseCase = activity.featureUseCase
    private val preferenceUseCase = activity.preferenceUseCase
    private val prefHelper = activity.prefHelper

    private val userInfo: UserInfoUseCase = componentRoot.userInfoUseCase
    /**
     * Public because the activity also reads it. rebuildNavigationLabel passes it every
     * subscription result in testing mode, and onGracePeriodChecked clears it.
     */
    val gracePeriodHandlingUseCase = componentRoot.gracePeriodHandlingUseCase

    /**
     * Lazy delegates resolve their dependency on first use rather than at construction.
     * remoteUseCase is an exception in practice, because init reads it at once.
     */
    private val boundAlertUseCase: BoundAlertUseCase by lazy { boundComponentRoot.boundAlertUseCase }
    private val stringsWrapper: StringWrapper by lazy { componentRoot.stringWrapper }
    /**
     * One slot shared by the uninstall dialog and the stats dialog. Showing either replaces
     * whatever is stored here, and onStatsAcquired reuses the stored dialog's view whenever it is
     * non-null.
     */
    private var boundAlertDialog: AlertUseCase.Dialog? = null

    private val events = activity.events
    private val screenNavigator = activity.screenNavigator
    private val serviceUseCase: ServiceUseCase by lazy { componentRoot.serviceUseCase }
    private val db: CADbAccess by lazy { componentRoot.CADbAccess }
    private val remoteUseCase: FirebaseRemoteUseCase by lazy { boundComponentRoot.firebaseRemoteUseCase }
    private val firebaseInstanceId: FirebaseInstanceUseCase by lazy { componentRoot.firebaseInstanceUseCase }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object, normally the main thread. secureUserImage uses it to bring image results
     * back.
     */
    val handler = Handler()
    /**
     * Collects every stats query subscription so onDestroy can cancel any that are still in
     * flight.
     */
    private val disposables = RxDisposables()

    private val schedulerPlan: SchedulerPlan by lazy { componentRoot.schedulerPlan }

    /**
     * Inflated once per instance. Each call adds a further header to the NavigationView, so
     * building a second drawer on the same view would stack headers.
     */
    private val navigationHeaderView: View = this.navigationView.inflateHeaderView(R.layout.main_header)

    /**
     * Properties initialize in declaration order, and the toggle's constructor reads
     * mDrawerLayout. That field is declared above, so it is already set when this runs.
     */
    private val mDrawerToggle = MainActivityActionBarDrawerToggle()
    /**
     * The four view fields below are assigned in init from the header inflated above.
     */
    private val subscribeFrame: ViewGroup
    private val subscribeButton: TextView
    private val subscribeStatus: TextView
    val developmentLabel: TextView
    /**
     * Lazy, so hideUserImage and setUserImage find the view on first use.
     */
    val userImageHeader: ImageView by lazy { navigationHeaderView.findViewById(R.id.userImageHeader) as ImageView }

    /**
     * The last range whose stats were shown. The spinner listener compares against it so that
     * setSelection, which can fire onItemSelected with the same position, does not start a second
     * query.
     */
    private var currentSelection: ServiceUseCase.StatsRange? = null

    init {
        // Shows the web-login item only when the remote boolean flag is true. The safe call skips
        // the assignment if the menu has no such item.
        this.navigationView.menu.findItem(R.id.action_web_login)?.isVisible =
                remoteUseCase.getBoolean("web_version")

        // Wiring has to happen before rebuildNavigationLabel runs below, because that call's
        // callbacks may touch these views.
        this.navigationView.setNavigationItemSelectedListener(MainNavigationItemSelectedListener())
        this.navigationHeaderView.setOnClickListener { onNavigationLabelClicked() }
        this.mDrawerLayout.addDrawerListener(this.mDrawerToggle)

        this.subscribeFrame = this.navigationHeaderView.findViewById(R.id.subscribe_frame) as ViewGroup
        this.subscribeFrame.setOnClickListener { onSubscribeClicked() }

        this.subscribeButton = this.navigationHeaderView.findViewById(R.id.subscribe_button) as TextView
        this.subscribeStatus = this.navigationHeaderView.findViewById(R.id.subscribe_status) as TextView

        this.developmentLabel = this.navigationHeaderView.findViewById(R.id.developmentHeadsUp) as TextView
        this.developmentLabel.setOnClickListener { onDevLabelPressed() }

        (this.navigationHeaderView.findViewById(R.id.stats) as TextView).setOnClickListener { onStatsPressed() }

        // Runs a first subscription query at construction, so the header reflects the current
        // state before the drawer is ever opened.
        rebuildNavigationLabel()
        updateVersion()
    }

    /**
     * Used when the state is pushed in from outside. It makes the item visible, sets its checked
     * flag, and picks the filled or outline checkbox icon to match.
     */
    private fun checkedButtonState(menuItem: MenuItem, checked: Boolean) {
        menuItem.isVisible = true
        menuItem.isChecked = checked
        menuItem.setIcon(
            if (checked) {
                R.drawable.ic_check_box_black_24dp
            } else {
                R.drawable.ic_check_box_outline_black_24dp
            }
        )
    }

    /**
     * Used after a tap has already flipped isChecked. It only brings the icon in line with that
     * flag and returns the flag, so callers can read all three force items in one pass.
     */
    private fun checkedButtonState(menuItem: MenuItem): Boolean {
        menuItem.setIcon(
            if (menuItem.isChecked) {
                R.drawable.ic_check_box_black_24dp
            } else {
                R.drawable.ic_check_box_outline_black_24dp
            }
        )

        return menuItem.isChecked
    }

    /**
     * Compares against the URL tag that setUserImage stores. Before any image is loaded the tag is
     * null, so this returns false and a fetch happens.
     */
    private fun hasImage(userImageUrl: String) = userImageUrl == this.userImageHeader.getTag(R.id.loadedUrl)

    /**
     * Closes and logs only when the drawer is actually open, so calling it on a closed drawer
     * records no close event.
     */
    private fun hideNavigationView() {
        if (this.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.mDrawerLayout.closeDrawer(GravityCompat.START)
            this.events.logEvent("close_main_menu")
        }
    }

    fun hideUserImage() {
        this.userImageHeader.visibility = View.GONE
    }

    private fun onDevLabelPressed() {
        this.developmentLabel.visibility = View.GONE
    }

    /**
     * Reads the already-toggled checked state of the three force items and builds a forced billing
     * state. Premium wins over lite: if both are checked, the type is PREMIUM. Expiry is
     * independent of the type, and the other constructor arguments are fixed values.
     */
    private fun onDevelopmentModeForceChecked() {
        val forcePremium = checkedButtonState(this.navigationView.menu.findItem(R.id.action_force_subscriber_premium))
        val forceLite = checkedButtonState(this.navigationView.menu.findItem(R.id.action_force_subscriber_lite))
        val forceExpired = checkedButtonState(this.navigationView.menu.findItem(R.id.action_force_expired))

        val state = BillingUseCase.State(
            if (forcePremium) {
                BillingType.PREMIUM
            } else if (forceLite) {
                BillingType.LITE
            } else {
                BillingType.NONE
            }, BillingDuration.OTHER, forceExpired, false, true, null
        )

        this.featureUseCase.activateForce(state)

        // The label refresh and the banner check touch views, so they are posted to the UI thread.
        activity.runOnUiThread {
            rebuildNavigationLabel()
            activity.checkTopBannerDisplay()
        }
    }

    /**
     * Resets the survey, front-page and lite-selection preferences and stamps the account creation
     * time as now. It then forces a default billing state, so the app computes its grace period
     * from that moment.
     */
    private fun onGracePeriodChecked() {
        this.gracePeriodHandlingUseCase.clear()
        this.preferenceUseCase.setSharedPreference("opinion_survey_last_request", 0L)
        this.preferenceUseCase.setSharedPreference("opinion_survey_token_showed", null)
        this.preferenceUseCase.setSharedPreference("front_page_dialog_shown", false)
        this.preferenceUseCase.setSharedPreference("lite_version_selected", false)

        val now = System.currentTimeMillis()
        this.preferenceUseCase.setSharedPreference("account_created", now)

        this.featureUseCase.activateForce(BillingUseCase.State())
        Timber.d("Grace period activated. Artificial account creation at %s", DateUtil.getDateString(now))

        activity.runOnUiThread {
            rebuildNavigationLabel()
            activity.checkTopBannerDisplay()
        }
    }

    /**
     * Any open dialog is dismissed first, so at most one dialog is held in the shared slot.
     */
    private fun onHowToUninstallClicked() {
        this.boundAlertDialog?.dismiss()

        // The positive button starts onUninstall. The negative button only closes the dialog.
        this.boundAlertDialog = this.boundAlertUseCase
            .showDialog(R.string.uninstall_dialog_title, R.string.uninstall_dialog_description)
            .positive(R.string.deactivate_call_assistant) { onUninstall() }
            .negative(R.string.cancel)
            .show()
    }

    /**
     * In testing mode, tapping the header flips the forced-billing flag and refreshes the label
     * and banner. Outside testing mode the tap only closes the drawer.
     */
    private fun onNavigationLabelClicked() {
        if (this.adsUseCase.isTestingMode) {
            this.featureUseCase.hasForce = !this.featureUseCase.hasForce

            activity.runOnUiThread {
                rebuildNavigationLabel()
                activity.checkTopBannerDisplay()
            }
        }

        hideNavigationView()
    }

    /**
     * Records the range, then shows for spam and blocked the larger of the server count and the
     * local database count. For example, server spam 3 and local spam 5 gives 5. Every other line
     * comes from the server stats alone.
     */
    private fun onStatsAcquired(stats: StatsGeneral, range: ServiceUseCase.StatsRange) {
        this.currentSelection = range

        val spam = db.queryNumberOfUnwanted(BlockedCallItem.Type.SPAM)
        val blocked = db.queryNumberOfUnwanted(BlockedCallItem.Type.BLOCKED)
        val maxSpam = if (stats.spam >= spam) stats.spam else spam
        val maxBlocked = if (stats.blocked >= blocked) stats.blocked else blocked

        // The seven lines are joined with newlines, with none after the last.
        val statsMessage = StringBuilder()
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_calls, stats.calls)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_blocked, maxBlocked)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_spam, maxSpam)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_voicemails, stats.voicemails)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_screened, stats.screen)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_held, stats.hold)).append("\n")
        statsMessage.append(this.stringsWrapper.getString(R.string.stats_info_num_declined, stats.hangup))

        // When a dialog is already showing (a spinner change re-queried), its spinner and message
        // are updated in place instead of opening a new dialog.
        val currentDialog = this.boundAlertDialog?.view
        if (currentDialog != null) {
            val title = currentDialog.findViewById(R.id.choiceTitle) as Spinner
            val message = currentDialog.findViewById(R.id.textMessage) as TextView

            // Spinner positions must follow StatsRange ordinal order, since position and ordinal
            // are used interchangeably here and in StatsRange.from.
            title.setSelection(range.ordinal)
            message.text = statsMessage.toString()
        } else {
            // Inflated with no parent because the alert use case attaches the view to its own
            // dialog.
            val dialogView = this.activity.layoutInflater.inflate(R.layout.alert_stats, null)
            val title = dialogView.findViewById(R.id.choiceTitle) as Spinner
            val message = dialogView.findViewById(R.id.textMessage) as TextView

            // Spinner entries come from a string array resource, and its order must match the
            // StatsRange ordinals.
            val dataAdapter = ArrayAdapter.createFromResource(
                this.activity,
                R.array.stats_options,
                android.R.layout.simple_spinner_item
            )
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            title.adapter = dataAdapter

            // Set before the listener is attached. The later callback for this position still
            // reaches the listener, where the currentSelection check stops a repeat query.
            title.setSelection(range.ordinal)
            title.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Do nothing
                }

                // Maps the position back to a range and queries only when it differs from what is
                // shown. Choosing a new range runs onStatsExecute, whose result comes back here
                // through onStatsAcquired and updates the same dialog.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val selection = ServiceUseCase.StatsRange.from(position)
                    if (currentSelection != selection) {
                        currentSelection = selection
                        onStatsExecute(selection)
                    }
                }
            }

            message.text = statsMessage.toString()

            // Stored in the shared slot, so the next result or a spinner change finds this view.
            this.boundAlertDialog = this.boundAlertUseCase
                .showDialog(dialogView)
                .show()
        }
    }

    /**
     * Queries on the plan's subscribe scheduler and delivers on its observe scheduler, so
     * onStatsAcquired can touch views. A failure shows the error message as a snackbar, or a fixed
     * text when the message is null.
     */
    private fun onStatsExecute(range: ServiceUseCase.StatsRange) {
        disposables.add(
            this.serviceUseCase
                .queryStats(range)
                .subscribeOn(schedulerPlan.subscribeWith)
                .observeOn(schedulerPlan.observeWith)
                .subscribe(
                    { stats -> onStatsAcquired(stats, range) },
                    { th -> this.screenNavigator.showSnackBarMessage(th.message ?: "could not acquire stats") }
                )
        )
    }

    /**
     * Clears the shared slot first, so the next result builds a fresh stats dialog rather than
     * writing into an old one. Each press starts from the last-week range.
     */
    private fun onStatsPressed() {
        this.boundAlertDialog?.dismiss()
        this.boundAlertDialog = null

        onStatsExecute(ServiceUseCase.StatsRange.LAST_WEEK)
    }

    /**
     * The paywall opens only when the subscription query calls back. The drawer is closed right
     * away without waiting for it.
     */
    private fun onSubscribeClicked() {
        this.featureUseCase.querySubscriptionDetails {
            this.screenNavigator.showPaywallActivity("side_nav_bar")
        }
        hideNavigationView()
    }

    /**
     * Nothing happens when no carrier is stored. Otherwise the call-forwarding deactivation dialog
     * is shown for that carrier.
     */
    private fun onUninstall() {
        val carrierType = this.prefHelper.carrier
        carrierType?.let {
            this.boundComponentRoot.callForwardingUseCase.deactivateDialog(
                R.string.deactivate_call_assistant_prompt,
                it
            )
        }
    }

    /**
     * Fetches only when there is no stored URL or the header shows a different one. The result is
     * posted through the handler. A null result hides the image, and otherwise the bitmap and its
     * URL are applied.
     */
    private fun secureUserImage() {
        val userImageUrl = this.userInfo.userImageUrl
        if (userImageUrl == null || !hasImage(userImageUrl)) {
            this.userInfo.getUserImage { data ->
                handler.post {
                    if (data == null) {
                        hideUserImage()
                    } else {
                        setUserImage(data.bitmap, data.url)
                    }
                }
            }
        }
    }

    /**
     * Tagging the URL is what lets hasImage skip the next fetch for the same image.
     */
    fun setUserImage(bitmap: Bitmap?, url: String?) {
        this.userImageHeader.setImageBitmap(bitmap)
        this.userImageHeader.setTag(R.id.loadedUrl, url)
        this.userImageHeader.visibility = View.VISIBLE
    }

    /**
     * Stores the grace flag on the activity. For premium outside grace, both the bottom subscribe
     * tab and the header frame are hidden. In every other case the bottom tab is shown. The
     * non-premium branch leaves the frame's visibility as it is.
     */
    fun setVisibilitySubscribeButton(details: FeatureUseCase.SubscriptionInfo) {
        activity.isInGracePeriod = details.isGracePeriod

        if (details.state.hasSubscriptionPremium) {
            if (details.isGracePeriod) {
                activity.setVisibilityBottomSubscribeTab(true)
                this.subscribeFrame.visibility = View.VISIBLE
            } else {
                activity.setVisibilityBottomSubscribeTab(false)
                this.subscribeFrame.visibility = View.GONE
            }
        } else {
            activity.setVisibilityBottomSubscribeTab(true)
        }
    }

    /**
     * All six testing-mode items follow the forced flag. Check marks are set only when a state is
     * given and forcing is on. The ad test page and delete-ID items have no check state.
     */
    fun setVisibleDevelopmentNavButtons(state: BillingUseCase.State?, forced: Boolean, grace: Boolean) {
        val forcePremiumMain = this.navigationView.menu.findItem(R.id.action_force_subscriber_premium)
        forcePremiumMain.isVisible = forced

        val forceLiteMain = this.navigationView.menu.findItem(R.id.action_force_subscriber_lite)
        forceLiteMain.isVisible = forced

        val forceExpiredMain = this.navigationView.menu.findItem(R.id.action_force_expired)
        forceExpiredMain.isVisible = forced

        val graceMain = this.navigationView.menu.findItem(R.id.action_grace_period)
        graceMain.isVisible = forced

        val forceFront = this.navigationView.menu.findItem(R.id.action_ad_test_page)
        forceFront.isVisible = forced

        val deleteId = this.navigationView.menu.findItem(R.id.action_delete_instance_id)
        deleteId.isVisible = forced

        // With a null state or forcing off, the items keep their last checked flags but are
        // hidden.
        if (null != state && forced) {
            checkedButtonState(forcePremiumMain, state.type == BillingType.PREMIUM)
            checkedButtonState(forceLiteMain, state.type == BillingType.LITE)
            checkedButtonState(forceExpiredMain, state.isExpired)
            checkedButtonState(graceMain, grace)
        }
    }

    /**
     * Makes the frame visible first. The yearly premium branch then hides it again. Grace takes
     * priority over any subscription, and the no-subscription case shows the remaining credits.
     */
    fun updateStatusText(details: FeatureUseCase.SubscriptionInfo) {
        this.subscribeFrame.visibility = View.VISIBLE

        if (details.state.isGracePeriod) {
            this.subscribeButton.text = activity.getString(R.string.subscribe)
            this.subscribeStatus.text = activity.getString(
                R.string.screener_grace_remaining,
                this.stringsWrapper.timeLeft(details.graceTimeLeftMs)
            )
        } else {
            // Premium keeps the plain subscribe text on the button, while lite below offers an
            // upgrade.
            if (details.state.hasSubscriptionPremium) {
                if (details.state.isYearly) {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_premium_yearly)
                    this.subscribeFrame.visibility = View.GONE
                } else if (details.state.isMonthly) {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_premium_monthly)
                } else {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_premium)
                }

                this.subscribeButton.text = activity.getString(R.string.subscribe)
            } else if (details.state.hasSubscriptionLite) {
                if (details.state.isYearly) {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_lite_yearly)
                } else if (details.state.isMonthly) {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_lite_monthly)
                } else {
                    this.subscribeStatus.text = activity.getString(R.string.subscribe_lite)
                }

                this.subscribeButton.text = activity.getString(R.string.subscribe_upgrade)
            } else {
                this.subscribeButton.text = activity.getString(R.string.subscribe)
                this.subscribeStatus.text = activity.getString(
                    R.string.screener_credits_remaining,
                    details.credits
                )
            }
        }
    }

    /**
     * Writes a fixed literal into the header's version field.
     */
    private fun updateVersion() {
        val version = this.navigationHeaderView.findViewById(R.id.version) as TextView
        version.text = "v0.639"
    }

    /**
     * Must be called from the activity's teardown. It dismisses the stored dialog and cancels any
     * stats query still running.
     */
    fun onDestroy() {
        this.boundAlertDialog?.dismiss()
        this.disposables.dispose()
    }

    /**
     * In testing mode it shows the development label. It then fills the label from a subscription
     * query, or shows a fixed text when the paywall is disabled, in which case no query runs and
     * the subscribe views are not refreshed. Outside testing mode it hides the label and the
     * testing items and refreshes only the subscribe views.
     */
    fun rebuildNavigationLabel() {
        if (this.adsUseCase.isTestingMode) {
            this.developmentLabel.visibility = View.VISIBLE

            if (!Utils.isPaywallEnabled(activity)) {
                this.developmentLabel.text = "PAYWALL NOT ACTIVATED"
            } else {
                this.featureUseCase.querySubscriptionDetails { details ->
                    activity.runOnUiThread {
                        val state = details.state

                        // Forced states test state.isGracePeriod, while actual states test
                        // details.isGracePeriod. Within each branch the checks run in the order
                        // grace, expired, premium, lite, then free, so the first match wins.
                        if (details.isForced) {
                            if (state.isGracePeriod) {
                                this.developmentLabel.setText(R.string.development_mode_force_grace)
                            } else if (state.isExpired) {
                                this.developmentLabel.text = activity.getString(R.string.development_mode_force_expired)
                            } else if (state.hasSubscriptionPremium) {
                                if (state.isYearly) {
                                    this.developmentLabel.setText(R.string.development_mode_force_subscribed_annual_premium)
                                } else {
                                    this.developmentLabel.setText(R.string.development_mode_force_subscribed_monthly_premium)
                                }
                            } else if (state.hasSubscriptionLite) {
                                if (state.isYearly) {
                                    this.developmentLabel.setText(R.string.development_mode_force_subscribed_annual_lite)
                                } else {
                                    this.developmentLabel.setText(R.string.development_mode_force_subscribed_monthly_lite)
                                }
                            } else {
                                this.developmentLabel.text = activity.getString(R.string.development_mode_force_free)
                            }
                        } else {
                            if (details.isGracePeriod) {
                                this.developmentLabel.setText(R.string.development_mode_actual_grace)
                            } else if (state.isExpired) {
                                this.developmentLabel.text = activity.getString(R.string.development_mode_actual_expired)
                            } else if (state.hasSubscriptionPremium) {
                                if (state.isYearly) {
                                    this.developmentLabel.setText(R.string.development_mode_actual_subscribed_annual_premium)
                                } else {
                                    this.developmentLabel.setText(R.string.development_mode_actual_subscribed_monthly_premium)
                                }
                            } else if (state.hasSubscriptionLite) {
                                if (state.isYearly) {
                                    this.developmentLabel.setText(R.string.development_mode_actual_subscribed_annual_lite)
                                } else {
                                    this.developmentLabel.setText(R.string.development_mode_actual_subscribed_montly_lite)
                                }
                            } else {
                                this.developmentLabel.text = activity.getString(R.string.development_mode_actual_free)
                            }
                        }

                        // Runs after the label is set, each time the query calls back. The grace
                        // notification handler is called only on this testing-mode path.
                        setVisibleDevelopmentNavButtons(state, details.isForced, details.isGracePeriod)
                        setVisibilitySubscribeButton(details)
                        updateStatusText(details)
                        this.gracePeriodHandlingUseCase.handleGraceNotification(details)
                    }
                }
            }
        } else {
            // Passing a null state hides all testing items without changing their check marks.
            this.developmentLabel.visibility = View.GONE
            setVisibleDevelopmentNavButtons(null, false, false)
            // This callback is not wrapped in runOnUiThread, unlike the testing-mode one above.
            this.featureUseCase.querySubscriptionDetails { details ->
                setVisibilitySubscribeButton(details)
                updateStatusText(details)
            }
        }

        // Runs straight away on every rebuild, before any subscription callback above has arrived.
        activity.bannerAdDisplayIfNeeded()
    }

    /**
     * Always hides the subscription line. A positive login_time counts as logged in and fills the
     * name and email. When it is zero, the name and email views keep whatever they showed before.
     * The image check runs in both cases.
     */
    fun updateUserDetails() {
        this.navigationHeaderView.findViewById<View>(R.id.userSubscriptionTextHeader).visibility =
                View.GONE
        val start = this.preferenceUseCase.getLongSharedPreference("login_time", 0L)
        if (start > 0) {
            (this.navigationHeaderView.findViewById(R.id.userNameTextHeader) as TextView).text =
                    this.preferenceUseCase.getSharedPreference("user_full_name", "")
            val email = this.userInfo.userEmail
            (this.navigationHeaderView.findViewById(R.id.userDetailsTextHeader) as TextView).text =
                    email
        }
        secureUserImage()
    }

    /**
     * Returns true for each id it handles and false otherwise. The local activity shadows the
     * field, so hideNavigationView here is the activity's method. Home, hold music and
     * delete-instance-ID leave the drawer open.
     */
    private inner class MainNavigationItemSelectedListener :
        NavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
            val activity = this@BelroNiaMainNavDrawer.activity
            when (menuItem.itemId) {
                R.id.action_ad_test_page -> {
                    this@BelroNiaMainNavDrawer.adsUseCase.showTestPage()
                    activity.hideNavigationView()
                    return true
                }
                R.id.action_invite -> {
                    activity.hideNavigationView()
                    activity.screenNavigator.showInvite()
                    return true
                }
                R.id.action_faq -> {
                    activity.hideNavigationView()
                    activity.screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.FAQ)
                    return true
                }
                R.id.action_how_to_uninstall -> {
                    activity.hideNavigationView()
                    this@BelroNiaMainNavDrawer.onHowToUninstallClicked()
                    return true
                }
                R.id.action_how_it_works -> {
                    activity.hideNavigationView()
                    activity.startActivity(HowItWorksActivity.getNewIntent(activity, true))
                    return true
                }
                R.id.action_feedback -> {
                    activity.openFeedback()
                    activity.hideNavigationView()
                    return true
                }
                R.id.action_settings -> {
                    activity.openSettings()
                    activity.hideNavigationView()
                    return true
                }
                R.id.action_web_login -> {
                    activity.hideNavigationView()
                    MyDevicesActivity.showActivity(this@BelroNiaMainNavDrawer.activity)
                    return true
                }
                R.id.action_home -> {
                    activity.updateUserDetails()
                    return true
                }
                R.id.action_blocked_numbers -> {
                    activity.openBlockedNumbers()
                    activity.hideNavigationView()
                    return true
                }
                R.id.action_hold_music -> {
                    activity.showHoldMusic()
                    return true
                }
                R.id.action_force_subscriber_premium -> {
                    // The checked flag is flipped before the handler runs, because
                    // onDevelopmentModeForceChecked reads it to decide the forced state.
                    menuItem.isChecked = !menuItem.isChecked
                    this@BelroNiaMainNavDrawer.onDevelopmentModeForceChecked()
                    activity.hideNavigationView()

                    return true
                }
                R.id.action_force_subscriber_lite -> {
                    menuItem.isChecked = !menuItem.isChecked
                    this@BelroNiaMainNavDrawer.onDevelopmentModeForceChecked()
                    activity.hideNavigationView()

                    return true
                }
                R.id.action_force_expired -> {
                    menuItem.isChecked = !menuItem.isChecked
                    this@BelroNiaMainNavDrawer.onDevelopmentModeForceChecked()
                    activity.hideNavigationView()

                    return true
                }
                R.id.action_grace_period -> {
                    // Flipped to match the force items, although onGracePeriodChecked does not
                    // read this item's checked state.
                    menuItem.isChecked = !menuItem.isChecked
                    this@BelroNiaMainNavDrawer.onGracePeriodChecked()
                    activity.hideNavigationView()

                    return true
                }
                // Only available while the testing items are visible. It confirms with a fixed
                // snackbar text.
                R.id.action_delete_instance_id -> {
                    this@BelroNiaMainNavDrawer.firebaseInstanceId.deleteInstanceId()
                    activity.screenNavigator.showSnackBarMessage("Firebase Instance ID deleted")
                    return true
                }
            }

            return false
        }
    }

    /**
     * Uses the same string resource for both the open and close accessibility descriptions.
     */
    private inner class MainActivityActionBarDrawerToggle : ActionBarDrawerToggle(
        activity,
        mDrawerLayout,
        R.string.menu_settings,
        R.string.menu_settings
    ) {
        /**
         * Reloads name, email and image each time the drawer finishes opening.
         */
        override fun onDrawerOpened(drawerView: View) {
            super.onDrawerOpened(drawerView)
            updateUserDetails()
        }

        /**
         * The drawer reports every move between idle, dragging and settling, so one open or close
         * gesture can run rebuildNavigationLabel, and its subscription query, several times.
         */
        override fun onDrawerStateChanged(newState: Int) {
            super.onDrawerStateChanged(newState)
            rebuildNavigationLabel()
        }
    }
}
