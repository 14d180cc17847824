/*
 * Runs the onboarding setup screen as a column of step rows inside one container: number
 * verification, carrier choice, two call-forwarding rows, overlay permission and battery
 * optimization. onUpdateLayout hides rows whose step is done and enables only the first visible
 * row. Taps open dialogs, settings screens or background work. Their results come back through
 * onActivityResult, event-bus events, listener callbacks and a delayed verification dialog, and
 * these paths refresh the rows by calling onUpdateLayout again. Progress is kept in shared
 * preferences, a few in-memory flags and the selected carrier indices. When no visible row remains
 * and no verification dialog is open or pending, the activity records completion and finishes with
 * RESULT_OK.
 */
package com.belronia.android.ui.onboarding.setup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.LogoutUseCase
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.alert.BoundVerifyNumberUseCase
import com.belronia.android.common.alert.TestCallUseCase
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.device.dialer.forwarding.CallForwardingUseCase
import com.belronia.android.event.NumberVerifyEvent
import com.belronia.android.event.TestCallEvent
import com.belronia.android.party.events.EventData
import com.belronia.android.party.feedback.BoundFeedbackUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.BelroNiaClient
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.onboarding.data.OnboardingScreen
import com.belronia.android.utils.UI
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.device.dialer.forwarding.Carrier
import com.belronia.libs.recover.device.dialer.forwarding.CarrierAdapter
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.event.EventController
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.jaeger.library.StatusBarUtil

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.stream.Collectors

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

/**
 * Acts as its own permission and test-call listener; it registers with testCallUseCase in onCreate
 * and unregisters in onDestroy.
 */
class SetupActivity : BaseActivity(), BoundPermissionUseCase.Listener,
        TestCallUseCase.Listener {

    /**
     * Request codes for activities started for a result and matched again in onActivityResult;
     * each value only needs to differ from the others.
     */
    private enum class RequestCode(val code: Int) {
        OVERLAY_PERMISSION(1),
        BATTERY_OPTIMIZATION(2),
        CALL_FORWARDING(4),
        DEACTIVATE_FORWARDING(8)
    }

    /**
     * True during the five-second wait before the forwarding verification dialog, so
     * onUpdateLayout does not finish onboarding while that dialog is still due.
     */
    private var aboutToShowForwardingVerificationDialog: Boolean = false

    /**
     * Set as soon as the battery settings screen is requested; onUpdateLayout then hides the
     * battery row whether or not the exemption was granted.
     */
    private var startedBatterySavingMode = false
    /**
     * Kept apart from boundAlertDialog, so the secondary-carrier picker is not closed when another
     * alert takes over the shared slot.
     */
    private var straightTalkAlertDialog: AlertUseCase.Dialog? = null
    /**
     * Single slot for the current alert: each show path dismisses the old dialog first, and the
     * dismissed callbacks reset the slot to null.
     */
    private var boundAlertDialog: AlertUseCase.Dialog? = null
    /**
     * Set when a forwarding step starts; together with the stored enabled flag it hides the first
     * forwarding row. A reset extra in onNewIntent clears it.
     */
    private var startedCallForwarding = false
    private lateinit var spinnerGroup: Group
    private lateinit var spinnerCarriers: Spinner
    internal lateinit var headerIcon: ImageView
    private lateinit var headerName: TextView
    private lateinit var headerEmail: TextView
    private lateinit var relogin: ImageView
    private lateinit var feedback: ImageView
    private lateinit var verifyNumberLayout: LinearLayout
    private lateinit var callForwardingLayout1: LinearLayout
    private lateinit var callForwardingLayout2: LinearLayout
    private lateinit var onboardingItemLayout: ViewGroup
    private lateinit var carrierLayout: LinearLayout
    private lateinit var overlayLayout: LinearLayout
    private lateinit var batteryLayout: LinearLayout
    /**
     * Carries the delayed verification dialog; onDestroy drops all of its pending posts.
     */
    internal val handler = Handler()
    private var progressBar: View? = null

    /**
     * Collaborators are resolved lazily from the component roots on first use.
     */
    private val app: BelroNiaApplication by lazy {
        applicationContext as BelroNiaApplication
    }
    private val screenNavigator: BoundScreenNavigator by lazy {
        boundComponentRoot.screenNavigator
    }
    private val preferenceUseCase: PreferenceUseCase by lazy {
        boundComponentRoot.preferenceUseCase
    }
    private val prefHelper: PrefHelper by lazy {
        componentRoot.prefHelper
    }
    private val testCallUseCase: TestCallUseCase by lazy {
        boundComponentRoot.testCallUseCase
    }
    private val verifyNumberUseCase: VerifyNumberUseCase by lazy {
        componentRoot.verifyNumberUseCase
    }
    private val boundAlertUseCase: BoundAlertUseCase by lazy {
        boundComponentRoot.boundAlertUseCase
    }
    private val feedbackUseCase: BoundFeedbackUseCase by lazy {
        boundComponentRoot.feedbackUseCase
    }
    private val boundVerifyNumberUseCase: BoundVerifyNumberUseCase by lazy {
        boundComponentRoot.boundVerifyNumberUseCase
    }
    private val remoteUseCase: FirebaseRemoteUseCase by lazy {
        boundComponentRoot.remoteUseCase
    }
    private val callForwardingUseCase: CallForwardingUseCase by lazy {
        boundComponentRoot.callForwardingUseCase
    }
    private val operatorUseCase: OperatorUseCase by lazy {
        componentRoot.operatorUseCase
    }
    private val telephonyUseCase: TelephonyUseCase by lazy {
        componentRoot.telephonyUseCase
    }
    private val userInfoUseCase: UserInfoUseCase by lazy {
        componentRoot.userInfoUseCase
    }
    private val eventController: EventController by lazy {
        componentRoot.eventController
    }
    private val logoutUseCase: LogoutUseCase by lazy {
        boundComponentRoot.logoutUseCase
    }

    /**
     * Handles picks from the compact spinner shown once a carrier is chosen. Selections are
     * ignored while spinnerGroup is hidden, so the callback a spinner raises for its first item
     * after onCreate sets the adapter does not count as a user choice.
     */
    private val spinnerCarrierSelectionListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (spinnerGroup.visibility == View.VISIBLE) {
                onCarrierSelected(position, false)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Read once for the activity's lifetime. The spinner adapter and the popup adapter are both
     * filled from this list, so a position from either one indexes it directly.
     */
    private val carriers: List<Carrier> by lazy {
        callForwardingUseCase.enabledCarriers
    }

    /**
     * Candidate secondary carriers offered by showStraightTalkDialog;
     * secondarySelectedCarrierPosition indexes this list, not carriers.
     */
    private val straightTalkCarriers: List<Carrier> by lazy {
        callForwardingUseCase.majorCarriers
    }

    /**
     * -1 means no carrier has been chosen; the carrier getter treats any out-of-range value the
     * same way.
     */
    private var selectedCarrierPosition = -1
    private var secondarySelectedCarrierPosition = -1

    private var popupWindow: PopupWindow? = null

    /**
     * Derived from the current selection on every read, so it is null until a carrier is picked.
     */
    private val carrierType: CarrierType?
        get() {
            val carrier = carrier
            return if (carrier != null) {
                CarrierType.from(carrier)
            } else null
        }

    private val carrier: Carrier?
        get() {
            // The range check covers both the initial -1 and an index past the end; for example,
            // position 5 with four carriers gives null.
            return if (selectedCarrierPosition in 0 until carriers.size)
                carriers[selectedCarrierPosition]
            else
                null
        }

    // need to set secondary carrier for straight talk...
    private val secondaryCarrier: Carrier?
        get() {
            // Null unless a pick from the secondary list was recorded. When it is set, the
            // forwarding steps use this carrier instead of the primary one.
            return if (secondarySelectedCarrierPosition in 0 until straightTalkCarriers.size)
                straightTalkCarriers[secondarySelectedCarrierPosition]
            else
                null
        }

    /**
     * Reads the stored flag on each access, so a change made by activation or deactivation is seen
     * at the next check.
     */
    private val isCallForwardingEnabled: Boolean
        get() = prefHelper.isCallForwardingEnabled

    /**
     * Does not call super; the navigator closes the screen with RESULT_CANCELED for the SETUP
     * step.
     */
    override fun onBackPressed() {
        screenNavigator.finish(Activity.RESULT_CANCELED, OnboardingScreen.SETUP)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UI.setCurrentActivity(this)

        Timber.d("onCreate()")

        applyLightThemeIfRequested()
        StatusBarUtil.setTransparent(this)

        // Phones are locked to portrait. If setting the orientation fails, the error is only
        // logged and setup goes on.
        if (!Utils.isTablet(this)) {
            try {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                events.logError("Orientation", e)
            }
        }

        // Marks onboarding as started; onUpdateLayout clears this flag again once number
        // verification is no longer required.
        preferenceUseCase.setSharedPreference("started_onboarding", true)

        // A troubleshooting flag left from an earlier run is dropped while forwarding is off, so
        // onUpdateLayout does not reopen the verification dialog at launch.
        if (!isCallForwardingEnabled) {
            callForwardingTroubleshooting = false
        }

        setContentView(R.layout.activity_onboarding)

        val onboardingLayout = findViewById<ConstraintLayout>(R.id.onboardingLayout)

        progressBar = findViewById(R.id.progressBar)
        feedback = findViewById(R.id.feedback)
        carrierLayout = findViewById(R.id.carrierLayout)
        verifyNumberLayout = findViewById(R.id.onboardingVerificationLayout)
        callForwardingLayout1 = findViewById(R.id.onboardingCallForwardingLayout1)
        callForwardingLayout2 = findViewById(R.id.onboardingCallForwardingLayout2)
        overlayLayout = findViewById(R.id.onboardingOverlayLayout)
        batteryLayout = findViewById(R.id.onboardingBatteryLayout)
        spinnerGroup = findViewById(R.id.spinnerGroup)
        spinnerCarriers = findViewById(R.id.spinnerCarriers)
        onboardingItemLayout = findViewById(R.id.onboardingItemContainer)
        headerIcon = findViewById(R.id.headerIcon)
        headerName = findViewById(R.id.headerName)
        headerEmail = findViewById(R.id.headerEmail)
        relogin = findViewById(R.id.relogin)

        feedback.setOnClickListener { openFeedback() }

        progressBar?.visibility = View.GONE

        carrierLayout.setOnClickListener { onCarrierPressed() }

        // Every step row starts disabled; onUpdateLayout later enables only the first visible one.
        enableLayout(verifyNumberLayout, false)
        verifyNumberLayout.setOnClickListener { onVerifyNumberClicked() }

        enableLayout(callForwardingLayout1, false)
        callForwardingLayout1.setOnClickListener { onCallForwardingButtonClicked() }

        enableLayout(callForwardingLayout2, false)
        callForwardingLayout2.setOnClickListener { onCallForwardingButton2Clicked() }

        enableLayout(overlayLayout, false)
        overlayLayout.setOnClickListener { onOverlayButtonClicked() }

        enableLayout(batteryLayout, false)
        batteryLayout.setOnClickListener { onBatteryButtonClicked() }

        relogin.setOnClickListener { onReloginRequest() }

        // The spinner stays hidden until a carrier is selected; until then onUpdateLayout shows
        // carrierLayout in its place.
        spinnerGroup.visibility = View.GONE
        val adapter = ArrayAdapter<String>(this, R.layout.spinner_item_white)
        adapter.addAll(carriers.map { it.displayName })
        spinnerCarriers.adapter = adapter
        spinnerCarriers.dropDownVerticalOffset = spinnerCarriers.height
        spinnerCarriers.onItemSelectedListener = spinnerCarrierSelectionListener

        // Registers for the main-thread events below; onDestroy unregisters.
        eventController.register(this)
        events.logEvent(EventData.ONBOARDING_START)

        // Handles the launching intent's extras the same way as a later intent and starts the
        // asynchronous verification refresh.
        onNewIntent(intent)
        app.listenCallsIfNeeded()
        testCallUseCase.registerListener(this)

        configureUserInfo()
    }

    private fun configureUserInfo() {
        headerEmail.text = userInfoUseCase.userEmail
        headerName.text = userInfoUseCase.userFullName
        userInfoUseCase.getUserImage(ConfigureUserInfoCallback(this))
    }

    /**
     * Dismisses every dialog and the popup, removes pending delayed posts, then detaches from the
     * event bus and the test-call use case.
     */
    override fun onDestroy() {
        super.onDestroy()

        boundAlertDialog?.dismiss()
        straightTalkAlertDialog?.dismiss()
        popupWindow?.dismiss()
        handler.removeCallbacksAndMessages(null)
        eventController.unregister(this)
        testCallUseCase.unregisterListener(this)
        testCallUseCase.cleanup()
        verifyNumberUseCase.onDestroy()
    }

    /**
     * Delivered on the main thread, so the layout can be updated directly after the event is
     * passed on with the true flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TestCallEvent) {
        Timber.d("onEvent($event)")

        testCallUseCase.onTestCallReceived(event, true)
        onUpdateLayout(false)
    }

    /**
     * Shows the event's error, if there is one, and refreshes the rows in either case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NumberVerifyEvent) {
        Timber.d("onEvent($event)")

        event.error?.let { showError(it) }
        onUpdateLayout(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // A reset extra makes the first forwarding step count as not started again.
        if (intent.getBooleanExtra("reset", false)) {
            startedCallForwarding = false
        }

        // A help extra opens the troubleshooting page with the assigned number, which is null when
        // the stored number cannot be parsed.
        if (intent.getBooleanExtra("help", false)) {
            screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.OnboardingTroubleshoot(assignedNumber))
        }

        verifyNumberUseCase.refreshAsync(NewIntentCallback(this))
    }

    /**
     * Starts SMS verification; a non-null value in the callback is an error and is shown to the
     * user.
     */
    private fun doVerifyNumber() {
        boundVerifyNumberUseCase.verifyNumberSMS {
            if (it != null) showError(it)
        }
    }

    /**
     * Ignored once the activity is finishing. A deactivation result goes on to onRelogin only if
     * forwarding is now off, which sends it down the logout branch; otherwise nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            isFinishing -> return
            requestCode == RequestCode.BATTERY_OPTIMIZATION.code ->
                onBatteryResultGotten(resultCode == Activity.RESULT_OK)
            requestCode == RequestCode.OVERLAY_PERMISSION.code -> onOverlayResultGotten()
            requestCode == RequestCode.CALL_FORWARDING.code -> onUpdateLayout(false)
            requestCode == RequestCode.DEACTIVATE_FORWARDING.code && !isCallForwardingEnabled -> onRelogin()
        }
    }

    private fun onOverlayResultGotten() {
    }

    private fun onVerifyNumberClicked() {
        events.logEvent("onboarding_number_verification")
        // For METRO_PCS, verification starts only after the user answers yes in the carrier
        // dialog; answering no leads to the bundle dialogs and no verification.
        if (isMetroPcs) {
            showMetroTMobileCarrierDlg { doVerifyNumber() }
        } else {
            doVerifyNumber()
        }
    }

    /**
     * Shows the full carrier list as a drop-down under carrierLayout, as wide as that row and
     * three times its height.
     */
    private fun onCarrierPressed() {
        // A carrier whose name equals the network or SIM operator name gets a trailing asterisk;
        // for example, "Acme" is shown as "Acme *".
        val carrierAdapter = CarrierAdapter(this) { s: String ->
            if (s == operatorUseCase.networkOperatorName || s == operatorUseCase.simOperatorName) "$s *" else s
        }

        carrierAdapter.addAll(carriers)

        // The window is created on the first press and reused afterwards; dismissing it first
        // keeps it from showing twice.
        popupWindow?.dismiss()
        if (popupWindow == null) {
            popupWindow = PopupWindow(carrierLayout.width, carrierLayout.height * 3).apply {
                setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        this@SetupActivity.baseContext,
                        R.drawable.spinner_background_outline
                    )
                )
                isOutsideTouchable = true

                val listView = layoutInflater.inflate(R.layout.carrier_spinner_layout, null, false) as ListView
                listView.adapter = carrierAdapter
                // A pick here counts as a primary carrier choice and is handled exactly like a
                // spinner selection.
                listView.setOnItemClickListener { _, _, position, _ ->
                    onCarrierSelected(position, false)
                    popupWindow?.dismiss()
                }
                contentView = listView
            }
        }

        popupWindow?.showAsDropDown(carrierLayout, 0, 0, Gravity.START)
    }

    /**
     * Checks mobile data, then a verified number, then a ready SIM before offering the forwarding
     * dialog; each failed check shows its own message and stops.
     */
    private fun onCallForwardingButtonClicked() {
        if (!Utils.isMobileDataEnabled(this)) {
            events.logEvent("onboarding_call_forwarding_no_mobile_data")
            UI.showSnackLong(this, R.string.no_cellular_connection, R.string.settings) {
                events.logEvent("onboarding_mobile_data_settings")
                val i = Intent()
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                i.action = Settings.ACTION_DATA_ROAMING_SETTINGS
                startActivity(i)
            }
            return
        }

        events.logEvent("onboarding_call_forwarding")

        if (!verifyNumberUseCase.hasVerifiedNumber) {
            showError(R.string.no_number_verified)
            return
        }

        // Closes any open alert so that only one dialog occupies boundAlertDialog.
        boundAlertDialog?.dismiss()

        if (Utils.isSimReady(this)) {
            boundAlertDialog = boundAlertUseCase.showDialog(
                R.string.call_forwarding_prepare_dialog_title,
                R.string.call_forwarding_prepare_dialog_desc
            )
                .positive(R.string.activate) {
                    events.logEvent(EventData.ONBOARDING_FORWARDING_ACTIVATE)
                    // Activate runs step 1 of forwarding, while the manual choice skips activation
                    // and goes straight to the test call.
                    doCallForwarding(1)
                }
                .negative(R.string.i_did_this_manually) {
                    events.logEvent(EventData.ONBOARDING_FORWARDING_MANUAL)
                    onDoTestCall()
                }
                .neutral(R.string.help) {
                    events.logEvent(EventData.ONBOARDING_FORWARDING_HELP)
                    screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.OnboardingTroubleshoot(assignedNumber))
                }
                .cancelled {
                    events.logEvent(EventData.ONBOARDING_FORWARDING_CANCEL)
                }
                .dismissed {
                    boundAlertDialog = null
                }
                .show()
        } else {
            // Without a SIM, the dialog offers only a retry button that closes it; the user has to
            // tap the row again.
            boundAlertDialog = boundAlertUseCase.showDialog(
                R.string.call_forwarding,
                R.string.sim_card_not_detected
            )
                .negative(R.string.try_again)
                .dismissed {
                    boundAlertDialog = null
                }
                .show()
        }

    }

    /**
     * Runs forwarding step 1 or 2 for the chosen carrier, then schedules the verification dialog.
     * If verifyNumberUseCase has a forwarding number, activation happens here; otherwise a number
     * is requested from the server in the background and activation happens there.
     */
    private fun doCallForwarding(step: Int) {
        preferenceUseCase.setSharedPreference("just_did_uninstall_prep", false)

        // Setting this before activation makes onUpdateLayout hide the first forwarding row even
        // before forwarding is reported as enabled.
        startedCallForwarding = true

        val virtualNumber = verifyNumberUseCase.findVoipNumber()

        if (virtualNumber == null || virtualNumber.isEmpty()) {
            var shouldAttach: Boolean

            val isSingleNumber = remoteUseCase.getBoolean("single_number")

            val testsFailed = preferenceUseCase.getLongSharedPreference("tests_failed", 0)

            val successfulCf = preferenceUseCase.getBooleanSharedPreference("successful_cf", false)

            // A number is attached only when the single_number remote flag is on and there is no
            // record of a successful forwarding followed by failed tests. Example: single_number
            // true, tests_failed 2 and successful_cf true give true, then false, so no attach;
            // with tests_failed 0 the steps give false, then true.
            shouldAttach = testsFailed > 0 && successfulCf

            shouldAttach = isSingleNumber && !shouldAttach

            setupOrAssignNumberIfNecessary(shouldAttach, step)
        } else {
            // Stores the number so that assignedNumber and later steps read the same value.
            preferenceUseCase.setSharedPreference("twilio_forwarding_number", virtualNumber)

            // The secondary pick is used when present; with no carrier chosen at all, no
            // activation call is made.
            val carrier = if (secondaryCarrier == null) carrier else secondaryCarrier

            if (step == 1) {
                if (carrier != null) {
                    // Only step 1 receives CALL_FORWARDING's code, which onActivityResult matches
                    // in order to refresh the layout.
                    callForwardingUseCase.activateStep1(carrier, RequestCode.CALL_FORWARDING.code)
                }
            } else {
                if (carrier != null) {
                    callForwardingUseCase.activateStep2(carrier)
                }
            }
        }

        val type1 = carrierType
        val carrier2 = secondaryCarrier
        val type2 = if (carrier2 != null) CarrierType.from(carrier2) else null

        // && binds tighter than ||, so the secondary type is checked only together with
        // STRAIGHT_TALK. For the carrier types matched here, verification waits for step 2; any
        // other type, or no type, gets it after either step. The check also runs when activation
        // was left to the background attach.
        if (type1 == CarrierType.SPRINT || type1 == CarrierType.STRAIGHT_TALK && type2 == CarrierType.SPRINT || type1 == CarrierType.BOOST_MOBILE) {
            if (step == 2) {
                showCallForwardingVerificationDlgDelayed()
            }
        } else {
            showCallForwardingVerificationDlgDelayed()
        }
    }

    /**
     * Asks the server for a forwarding number on an IO-scheduler thread, passing shouldAttach
     * through. An empty result shows number_not_available; otherwise the number is stored and the
     * step runs with the secondary carrier preferred. Errors from the work are logged with Timber.
     */
    private fun setupOrAssignNumberIfNecessary(shouldAttach: Boolean, step: Int) {
        Completable.create {
            val number = BelroNiaClient.getInstance().attachNumber(shouldAttach)
            if (Utils.isEmpty(number)) {

                showError(R.string.number_not_available)

            } else {
                preferenceUseCase.setSharedPreference("twilio_forwarding_number", number)

                if (step == 1) {
                    val carrier = secondaryCarrier ?: carrier
                    if (carrier != null) {
                        callForwardingUseCase.activateStep1(carrier, RequestCode.CALL_FORWARDING.code)
                    }
                } else {
                    val carrier = secondaryCarrier ?: carrier
                    if (carrier != null) {
                        callForwardingUseCase.activateStep2(carrier)
                    }
                }
            }
        }.subscribeOn(Schedulers.io()).subscribe({}, { Timber.e(it) })
    }

    /**
     * After step 2, the second forwarding row is removed from the container, so later updates
     * neither show it nor count it as a remaining step.
     */
    private fun onCallForwardingButton2Clicked() {
        events.logEvent("onboarding_call_forwarding_2")
        doCallForwarding(2)
        onUpdateLayout(true)
    }


    private
    /**
     * Records a carrier index. When straightTalkSecondaryCarrier is true, the index refers to
     * straightTalkCarriers and no layout refresh follows. Otherwise it refers to carriers, the
     * carrier's name is saved, and some carrier types branch off before the refresh.
     */
    fun onCarrierSelected(position: Int, straightTalkSecondaryCarrier: Boolean) {
        Timber.d("onCarrierSelected($position, $straightTalkSecondaryCarrier)")

        if (straightTalkSecondaryCarrier) {
            straightTalkAlertDialog?.dismiss()
            secondarySelectedCarrierPosition = position
        } else {
            selectedCarrierPosition = position

            val carrier = this.carrier
            setSelectedCarrier(carrier?.displayName)

            val carrierType = carrierType
            if (carrierType != null) {
                when (carrierType) {
                    // For this type the help page opens and the method returns without a refresh,
                    // so the selection is stored but the rows stay as they were.
                    CarrierType.OTHER_US_CARRIER -> {
                        showCarrierHelp()
                        return
                    }
                    CarrierType.STRAIGHT_TALK -> {
                        // The secondary picker opens while the rows update behind it.
                        showStraightTalkDialog()
                        onUpdateLayout(false)
                        return
                    }
                    CarrierType.METRO_PCS -> {
                        // The refresh waits until the user answers yes in the METRO_PCS dialog.
                        showMetroTMobileCarrierDlg { onUpdateLayout(false) }
                        return
                    }
                    else -> {
                    }
                }
            }
            onUpdateLayout(false)
        }
    }

    /**
     * Recomputes the step rows from stored preferences, flags and system state, enables only the
     * first visible row, and finishes onboarding when nothing remains. Rows other than the second
     * forwarding row are only hidden here, never shown again. removeViewForSprint drops the second
     * forwarding row from the container.
     */
    internal fun onUpdateLayout(removeViewForSprint: Boolean) {
        val isSprint = carrierType == CarrierType.SPRINT
        var showCallForwarding1 = false
        // showCallForwarding2 is never changed below, so the second row's visibility depends on
        // isSprint alone.
        var showCallForwarding2 = isSprint

        // Once a carrier is chosen, the compact spinner replaces the carrier row and is set to the
        // current index.
        if (selectedCarrierPosition >= 0) {
            carrierLayout.visibility = View.GONE
            spinnerCarriers.setSelection(selectedCarrierPosition)
            spinnerGroup.visibility = View.VISIBLE
        } else {
            carrierLayout.visibility = View.VISIBLE
            spinnerGroup.visibility = View.GONE
        }

        // Verification counts as done when should_verify_number is false; at that point the
        // started_onboarding flag set in onCreate is cleared as well.
        if (!preferenceUseCase.getBooleanSharedPreference("should_verify_number", true)) {
            verifyNumberLayout.visibility = View.GONE

            preferenceUseCase.setSharedPreference("started_onboarding", false)
        }

        // When the first step is enabled or started and the carrier type is the one isSprint
        // checks, showCallForwarding1 later forces the second row to be enabled.
        if (isCallForwardingEnabled || startedCallForwarding) {
            callForwardingLayout1.visibility = View.GONE
            showCallForwarding1 = isSprint
        }

        callForwardingLayout2.visibility = if (showCallForwarding2) View.VISIBLE else View.GONE

        if (removeViewForSprint) {
            onboardingItemLayout.removeView(callForwardingLayout2)
        }

        // After a failed attempt without wifi, the verification dialog reopens on each refresh
        // until forwarding becomes enabled.
        var showTroubleshooting = !isCallForwardingEnabled && callForwardingTroubleshooting

        if (showTroubleshooting) {
            showCallForwardingVerificationDlg()
        }

        // The overlay and battery rows are hidden based on live system checks rather than stored
        // state.
        if (Settings.canDrawOverlays(this)) {
            overlayLayout.visibility = View.GONE
        }

        if (Utils.isIgnoringBatteryOptimizations(this) || startedBatterySavingMode) {
            batteryLayout.visibility = View.GONE
        }

        var enable = true
        var remainingStepsLeft = 0

        // Walks the rows in container order. Only the first visible LinearLayout is enabled, and
        // every visible child counts as a remaining step. Example: with verification hidden and
        // the first forwarding, overlay and battery rows visible, the forwarding row is enabled,
        // the other two are disabled, and remainingStepsLeft is 3.
        for (i in 0 until onboardingItemLayout.childCount) {
            val view = onboardingItemLayout.getChildAt(i)

            if (view.visibility == View.VISIBLE) {
                if (view is LinearLayout) {
                    enableLayout(view, enable)
                    enable = false
                }
                remainingStepsLeft++
            }
        }

        // Overrides the loop so the second forwarding row is usable even when it is not the first
        // visible row.
        if (showCallForwarding1) {
            enableLayout(callForwardingLayout2, true)
        }

        // Completion also waits for an open troubleshooting case and for a pending delayed
        // verification dialog.
        if (remainingStepsLeft == 0 && !showTroubleshooting && !aboutToShowForwardingVerificationDialog) {
            onComplete()
        }
    }

    /**
     * Sets enabled on the layout, its direct children and the children of any nested LinearLayout;
     * views deeper than that keep their state. Any exception is ignored.
     */
    private fun enableLayout(layout: LinearLayout, enable: Boolean) {
        try {
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                child.isEnabled = enable
                if (child is LinearLayout) {
                    for (j in 0 until child.childCount) {
                        val innerChild = child.getChildAt(j)
                        innerChild.isEnabled = enable
                    }
                }
            }
            layout.isEnabled = enable
        } catch (e: Exception) {
        }
    }

    /**
     * The flag is set before the settings screen launches. If launching fails, the refresh in the
     * catch hides the battery row at once, because the flag is already true.
     */
    private fun onBatteryButtonClicked() {
        events.logEvent("onboarding_battery")
        startedBatterySavingMode = true
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + applicationContext.packageName)
            startActivityForResult(intent, RequestCode.BATTERY_OPTIMIZATION.code)
        } catch (e: Exception) {
            showError("Unable to change battery settings")
            events.logError("Battery Optimization", e)
            onUpdateLayout(false)
        }
    }

    /**
     * Only an OK result refreshes the layout. A cancel leaves the row in place until the next
     * refresh, which hides it because startedBatterySavingMode is already set.
     */
    private fun onBatteryResultGotten(result: Boolean) {
        if (result) {
            onUpdateLayout(false)
            events.logEvent("battery_optimization_done")
        } else {
            events.logEvent("battery_optimization_cancelled")
        }
    }

    private fun onOverlayButtonClicked() {
        screenNavigator.showOverlaySettingsActivity(RequestCode.OVERLAY_PERMISSION.code)
    }

    /**
     * Reinitialises operator values, records completion in preferences and returns RESULT_OK to
     * the caller that started this activity for a result.
     */
    private fun onComplete() {
        operatorUseCase.initValues()

        events.logEvent(EventData.ONBOARDING_COMPLETE)
        preferenceUseCase.setSharedPreference("finished_onboarding2", true)

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * A granted permission enables the verification row directly, outside the first-visible-row
     * rule in onUpdateLayout.
     */
    override fun onPermissionSuccess() {
        enableLayout(verifyNumberLayout, true)
    }

    override fun onPermissionDenied() {
    }

    /**
     * Passes a null name through when the selected index is out of range.
     */
    private fun setSelectedCarrier(name: String?) {
        prefHelper.setCarrierName(name)
    }

    /**
     * Backed by the troubleshooting_cf preference with a default of false, so it persists across
     * launches; onCreate clears it while forwarding is off.
     */
    private var callForwardingTroubleshooting: Boolean
        get() = preferenceUseCase.getBooleanSharedPreference("troubleshooting_cf", false)
        set(value) {
            preferenceUseCase.setSharedPreference("troubleshooting_cf", value)
        }

    override fun onTestCallError(msg: String) {
        showError(msg)
    }

    /**
     * Handles the user reporting that forwarding failed. On wifi, a dialog offers to rerun step 1.
     * Otherwise the troubleshooting flag is set and the help page opens, so the verification
     * dialog comes back on later refreshes.
     */
    private fun onVerifyErrorOccurred() {
        startedCallForwarding = false
        onUpdateLayout(false)

        events.logEvent(EventData.ONBOARDING_CALL_FORWARDING_UNSUCCESSFUL)

        if (Utils.isWifiConnected(this)) {
            boundAlertDialog?.dismiss()
            boundAlertDialog = boundAlertUseCase.showDialog(
                R.string.call_forwarding_verification_dialog_wifi_repair_title,
                R.string.call_forwarding_verification_dialog_wifi_repair_desc
            )
                .positive(R.string.call_forwarding_verification_dialog_wifi_retry) {
                    boundAlertDialog?.dismiss()
                    doCallForwarding(1)
                }
                .show()
        } else {
            callForwardingTroubleshooting = true
            screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.OnboardingTroubleshoot(assignedNumber))
        }
    }

    /**
     * Parses the stored forwarding number with the network country as the default region, formats
     * it in national form and keeps only digits and dots. Example: +1 415 555 0100 with region US
     * formats as (415) 555-0100 and becomes 4155550100. Any exception during parsing gives null.
     */
    private val assignedNumber: String?
        get() {
            val phoneUtil = PhoneNumberUtil.getInstance()
            val number: Phonenumber.PhoneNumber = try {
                phoneUtil.parse(
                    preferenceUseCase.getSharedPreference("twilio_forwarding_number"),
                    telephonyUseCase.getNetworkCountry()
                )
            } catch (e: Exception) {
                return null
            }
            return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
                .replace("[^\\d.]".toRegex(), "")
        }

    /**
     * The message shows the dial codes for the selected carrier type, or a generic description
     * when no carrier is chosen. Confirming records successful_cf, which doCallForwarding reads
     * when deciding whether to attach a number, and then starts the test call. Reporting an error
     * goes to onVerifyErrorOccurred.
     */
    private fun showCallForwardingVerificationDlg() {
        val type = carrierType
        val resId = type?.codesDialedString
            ?: R.string.call_forwarding_verification_dialog_desc

        boundAlertDialog?.dismiss()
        boundAlertDialog = boundAlertUseCase.showDialog(
            R.string.call_forwarding_verification_dialog_title,
            resId
        )
            .positive(R.string.call_forwarding_verification_dialog_success) {
                events.logEvent(EventData.ONBOARDING_CALL_FORWARDING_SUCCESSFUL)

                preferenceUseCase.setSharedPreference("successful_cf", true)

                onDoTestCall()
            }
            .negative(R.string.call_forwarding_verification_dialog_error_occurred) {
                onVerifyErrorOccurred()
            }
            .dismissed {
                boundAlertDialog = null
            }
            .show()
    }

    /**
     * Waits 5000 ms before showing the dialog. The flag set first keeps onUpdateLayout from
     * completing onboarding in the meantime, and onDestroy removes the post if the screen closes
     * first.
     */
    private fun showCallForwardingVerificationDlgDelayed() {
        aboutToShowForwardingVerificationDialog = true
        handler.postDelayed({
            aboutToShowForwardingVerificationDialog = false
            showCallForwardingVerificationDlg()
        }, 5000L)
    }

    /**
     * On an emulator the test call is skipped: preferences mark an emulator test and turn off
     * number verification, with no layout refresh here. Without a verified number, a snackbar
     * offers verification instead.
     */
    private fun onDoTestCall() {
        events.logEvent("onboarding_test_call")

        if (Utils.isEmulator()) {
            preferenceUseCase.setSharedPreference("EMULATOR_TEST", true)
            preferenceUseCase.setSharedPreference("should_verify_number", false)
            return
        }

        if (!verifyNumberUseCase.hasVerifiedNumber) {
            screenNavigator.showSnackBarMessage(
                R.string.no_number_verified,
                R.string.verify_number
            ) { doVerifyNumber() }
            return
        }

        preferenceUseCase.setSharedPreference("test_call_auto_decline", false)

        // When the test-call dialog cannot be shown, the emulator flag is cleared, verification
        // becomes required again and the layout is refreshed.
        val canShowDialogs = testCallUseCase.showTestCallDialog()

        if (!canShowDialogs) {
            preferenceUseCase.setSharedPreference("EMULATOR_TEST", false)
            preferenceUseCase.setSharedPreference("should_verify_number", true)
            onUpdateLayout(false)
        }
    }

    private fun showCarrierHelp() {
        screenNavigator.showExternalUrl(BoundScreenNavigator.ExternalUrl.CarrierNotSupported)
    }

    /**
     * With forwarding on, the user is first asked to deactivate it, and the result comes back as
     * DEACTIVATE_FORWARDING; if there is no carrier type, nothing happens. With forwarding off,
     * logout runs and then either closes the screen with RESULT_OK or shows the error.
     */
    private fun onRelogin() {
        if (isCallForwardingEnabled) {
            val type = carrierType
            if (type != null) {
                callForwardingUseCase.deactivateDialog(
                    R.string.deactivate_call_assistant_prompt,
                    type,
                    RequestCode.DEACTIVATE_FORWARDING.code
                )
            }
        } else {
            logoutUseCase.logout {
                if (it != null) {
                    showError(it)
                } else {
                    screenNavigator.finish(Activity.RESULT_OK)
                }
            }
        }
    }

    private val isMetroPcs: Boolean
        get() = carrierType == CarrierType.METRO_PCS

    /**
     * Yes runs onYes. No opens an external page and then shows a second dialog, so onYes is
     * reached only through yes.
     */
    private fun showMetroTMobileCarrierDlg(onYes: () -> Unit) {
        events.logEvent("onboarding_metro_alert")
        boundAlertDialog?.dismiss()
        boundAlertDialog = boundAlertUseCase.showDialog(
            R.string.metro_dialog_title,
            R.string.metro_dialog_text
        )
            .positive(R.string.yes) {
                events.logEvent("onboarding_metro_alert_value_bundle")
                onYes()
            }
            .negative(R.string.no) {
                events.logEvent("onboarding_metro_alert_no_bundle")
                Utils.openExternalUrl(
                    this,
                    "https://www.metrobyt-mobile.com/content/metro/en/desktop/metro/added-services/value-bundle.html"
                )
                showMetroTMobileCarrierDlg2()
            }
            .dismissed {
                boundAlertDialog = null
            }
            .show()
    }

    /**
     * Confirming only logs and clears the slot; the action from the first dialog is not run, so
     * the user has to start that step again.
     */
    private fun showMetroTMobileCarrierDlg2() {
        boundAlertDialog?.dismiss()
        boundAlertDialog = boundAlertUseCase.showDialog(
            R.string.metro_dialog_title,
            R.string.metro_dialog_bundle_text
        )
            .positive(R.string.metro_added_it) {
                events.logEvent("onboarding_metro_alert_value_bundle_done")
                boundAlertDialog = null
            }
            .show()
    }

    /**
     * Lists the secondary candidates by display name. The picked entry's name is saved in the
     * secondary_carrier preference, and its index is recorded through onCarrierSelected as a
     * secondary choice.
     */
    private fun showStraightTalkDialog() {
        straightTalkAlertDialog?.dismiss()

        straightTalkAlertDialog = boundAlertUseCase.showDialog(
            R.string.straight_talk_dialog_title,
            R.string.straight_talk_dialog_text,
            straightTalkCarriers.stream().map { it.displayName }.collect(Collectors.toList())
        ) {
            val carrier = straightTalkCarriers[it]
            preferenceUseCase.setSharedPreference("secondary_carrier", carrier.displayName)
            onCarrierSelected(it, true)
        }.show()
    }

    /**
     * Asks for confirmation before onRelogin; answering no only closes the dialog.
     */
    private fun onReloginRequest() {
        boundAlertDialog?.dismiss()
        boundAlertDialog = boundAlertUseCase.showDialog(
            R.string.relogin_request_title,
            R.string.relogin_request_desc
        )
            .positive(R.string.yes) { onRelogin() }
            .negative(R.string.no) { boundAlertDialog?.dismiss() }
            .dismissed { boundAlertDialog = null }
            .show()
    }

    /**
     * Replaces the view reference that onCreate set; the new value may be null.
     */
    fun setProgressBar(progressBar: View?) {
        this.progressBar = progressBar
    }

    private fun openFeedback() {
        feedbackUseCase.showNeedHelp()
    }

    private fun showError(@StringRes msgId: Int) {
        showError(getString(msgId))
    }

    /**
     * Each error is shown as a snackbar and also logged as a trace error.
     */
    private fun showError(msg: String) {
        screenNavigator.showSnackBarMessage(msg)
        events.logTraceError(msg)
    }

    companion object {

        /**
         * Starts the screen for a result under the caller's requestCode; onComplete and a
         * successful logout finish it with RESULT_OK.
         */
        fun newInstance(context: Activity, requestCode: Int) {
            val intent = getIntent(context)
            context.startActivityForResult(intent, requestCode)
        }

        fun getIntent(context: Context): Intent {
            return Intent(context, SetupActivity::class.java)
        }
    }
}
