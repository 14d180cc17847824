/*
 * Main screen of the app: a three-page pager (call log at position 0, contacts at 1, a third page
 * at 2), a dialpad in a bottom sheet, a side drawer and a search box that filters whichever page
 * is showing. onCreate pulls every collaborator from the component roots before any view wiring
 * uses them, then sends the launch intent through onNewIntent, the same router used for later
 * intents. A single Handler chains startup checks: a top-banner check, then a dialog check for
 * grace periods and subscriptions, each about 500 ms apart. Search text is debounced on a Timer
 * thread and applied on the UI thread. Preference changes, EventBus events, permission results and
 * activity results feed back into the same drawer, pager and dialogs, and onDestroy undoes each
 * registration made in onCreate.
 */
package com.belronia.android.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.call.twilio.TwilioUseCase;
import com.belronia.android.call.twilio.stale.TwilioPhone;
import com.belronia.android.call.ui.bubble.BubblesUseCase;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.common.CallNavigator;
import com.belronia.android.common.alert.BoundAlertUseCase;
import com.belronia.android.device.KeyboardControl;
import com.belronia.android.device.dialer.TelephonyUseCase;
import com.belronia.android.di.BoundComponentRoot;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.event.PhoneCallEvent;
import com.belronia.android.feature.AdsUseCase;
import com.belronia.android.feature.FeatureUseCase;
import com.belronia.android.feature.internal.RewardUseCase;
import com.belronia.android.grace.GracePeriodDataUseCase;
import com.belronia.android.party.appupdate.AppUpdateUseCase;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.feedback.BoundFeedbackUseCase;
import com.belronia.android.server.BelroNiaService;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.server.notification.NotificationUseCase;
import com.belronia.android.storage.pref.BoundPermissionUseCase;
import com.belronia.android.storage.pref.PrefHelper;
import com.belronia.android.ui.FilteredContent;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.call.connected.ConnectedActivity;
import com.belronia.android.ui.main.calllog.CallLogFragment;
import com.belronia.android.ui.main.common.BackPressListener;
import com.belronia.android.ui.main.contacts.ContactsFragment;
import com.belronia.android.ui.main.favorites.FavoriteContactsTask;
import com.belronia.android.ui.main.support.TopBannerUseCase;
import com.belronia.android.utils.InviteUserTask;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.UserBitmapWorkerTask;
import com.belronia.android.utils.Utilities;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.event.RemoteConfigEvent;
import com.belronia.libs.recover.event.SimCardChangedEvent;
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as its own listener for default shared-preference changes, permission results, keyboard
 * visibility and ad events, so each registration in onCreate is paired with an unregister in
 * onDestroy.
 */
public class BelroNiaMainActivity extends BaseActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		BoundPermissionUseCase.Listener,
		KeyboardControl.Listener,
		AdsUseCase.Listener,
		AdsUseCase.ControllerListener{
	/**
	 * Assigned in onCreate from the component roots; null until then, so nothing may touch these
	 * collaborators before onCreate has run.
	 */
	FeatureUseCase featureUseCase;
	AdsUseCase adsUseCase;
	BoundScreenNavigator screenNavigator;
	private RewardUseCase rewardUseCase;
	/**
	 * Obtained from the bound component root; onActivityResult forwards every result to it before
	 * handling its own request codes.
	 */
	private transient AppUpdateUseCase appUpdateUseCase;
	private CallNavigator callNavigator;
	PreferenceUseCase preferenceUseCase;
	/**
	 * Holds the international form of a number picked from contacts under request codes 2 or 3; it
	 * is passed straight to the SMS alert dialog.
	 */
	private String lastSmsAddress;
	PrefHelper prefHelper;
	private ImageView leftTopImg;
	/**
	 * Set up in onCreate and installed on the top-left icon while the search box has focus;
	 * onSearchBackClick swaps it back to the drawer-opening listener.
	 */
	View.OnClickListener searchBackClick;
	/**
	 * Page 0 is cast to CallLogFragment and page 1 to ContactsFragment in several places, so the
	 * adapter's page order must stay fixed.
	 */
	public CustomPagerAdapter mAdapterViewPager;
	private BoundAlertUseCase alertUseCase;
	/**
	 * Menu item index is pager position plus one (page 0 maps to item 1); item 3 is the voicemail
	 * tab and item 4 the subscribe tab, whose visibility is toggled by index.
	 */
	private BottomNavigationView mBottomNavigationView;
	private AppBarLayout appBarLayout;

	private ProgressBar progressBar;
	public ViewPager mViewPager;
	private FloatingActionButton mAddContact;

	/**
	 * Set to true as soon as postExpiredDialog runs; checkPostExpiredDialog then returns at once,
	 * so this activity instance posts at most one expired dialog.
	 */
	private boolean alertDialogBeta;

	/** A boolean value indicating whether or not this instance of the BelroNia MainActivity is in the background */
	private boolean isPaused = true;

	/**
	 * Used to back track on the pages shown when the user presses back
	 */
	private final LinkedList<Integer> fragmentHistory = new LinkedList<>();
	/**
	 * Used to for scheduling when checks and warnings that can be done in the background
	 * are done.
	 */
	private final Handler handlerStartupChecks = new Handler();

	/**
	 * Navigation menu part
	 */
	DrawerLayout mDrawerLayout;
	/**
	 * Created in onCreate before onNewIntent(getIntent()) runs, because the "status" and
	 * "update_status" intent branches call into it.
	 */
	private BelroNiaMainNavDrawer mMainNavDrawer;
	/**
	 * Added to the phone_fragment container, which is also the view driven by
	 * mBottomSheetBehavior, so expanding the sheet reveals the dialpad.
	 */
	private DialpadFragment dialpadFragment;
	/**
	 * Drives the dialpad sheet; the dialpad bottom tab toggles it between expanded and collapsed,
	 * and the other page tabs collapse it.
	 */
	private BottomSheetBehavior mBottomSheetBehavior;

	/**
	 * Responsible for showing the top banner
	 */
	private TopBannerUseCase topBannerUseCase;
	/**
	 * Twilio initialization part
	 * */
	private TwilioUseCase twilioUseCase;
	/**
	 * Queried for active calls in checkActiveCalls and initialized once record-audio permission is
	 * granted (request codes 1007, 1009 or 1000).
	 */
	private TwilioPhone twilioPhone;

	boolean isInGracePeriod;
	/**
	 * Persists whether the grace period has started and whether its start and end dialogs were
	 * already shown, so each of those dialogs appears once across launches.
	 */
	GracePeriodDataUseCase gracePeriodDataUseCase;
	private FirebaseRemoteUseCase firebaseRemoteUseCase;
	private TelephonyUseCase telephonyUseCase;
	private NotificationUseCase notificationUseCase;
	BubblesUseCase bubblesUseCase;
	private BoundFeedbackUseCase feedbackUseCase;
	/**
	 * Blocks its thread for 3 seconds before asking Twilio to re-check its token, so it is only
	 * started through Utils.startThread when the "wifi_only" preference changes; if interrupted,
	 * the check is skipped and the interruption is logged.
	 */
	private void delayCheckTwilioToken() {
		try {
			Thread.sleep(3000);
			twilioUseCase.checkToken();
		} catch (InterruptedException e) {
			Timber.e(e, "wifi only settings changed");
		}
	}
	/**
	 * Kept in a field so onDestroy can remove the exact callback instance that onCreate added.
	 */
	private BottomSheetBehavior.BottomSheetCallback mBottomSheetCallback;


	/**
	 * Returns Unit because it is passed as a Kotlin-style lambda to the invite dialog's positive
	 * button.
	 */
	private Unit openInviteScreen() {
		BelroNiaMainActivity.this.screenNavigator.showInvite();
		return Unit.INSTANCE;
	}

	private KeyboardControl keyboardControl;
	private AdsUseCase.Controller mBannerAdController;

	/**
	 * On gaining focus: animates the menu icon into a back arrow, hides the recent-contacts strip
	 * and the bottom navigation, and routes icon clicks to searchBackClick. Losing focus only
	 * hides the cursor; onSearchBackClick restores the rest.
	 */
	private void onSearchFocusChanged(View v, boolean hasFocus) {
		this.searchText.setCursorVisible(hasFocus);
		if (hasFocus) {
			this.leftTopImg.setImageResource(R.drawable.menu_to_left_arrow_anim);
			// The cast relies on the drawable resource set just above being an animated vector.
			AnimatedVectorDrawable adDrawable = (AnimatedVectorDrawable) leftTopImg.getDrawable();
			adDrawable.start();
			this.findViewById(R.id.recentContactsParent).setVisibility(View.GONE);
			mBottomNavigationView.setVisibility(View.GONE);
			this.leftTopImg.setOnClickListener(this.searchBackClick);
			// Search stays on the call log (0) or contacts (1); from page 2 it jumps to contacts,
			// since the filter only reaches pages implementing FilteredContent.
			if (this.mViewPager.getCurrentItem() != 1 && this.mViewPager.getCurrentItem() != 0) {
				this.mViewPager.setCurrentItem(1);
			}
		}
	}

	/**
	 * Only hides the soft keyboard; the filter has already been applied by the text watcher.
	 * Returning true consumes the editor action so the default IME handling does not run.
	 */
	private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
		((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		return true;
	}

	private EditText searchText;
	/**
	 * Callback handed to loadBannerAdIfRequired; the stored controller lets the bottom sheet push
	 * the ad behind the dialpad and lets onDestroy remove it.
	 */
	private Unit setBannerAdController(AdsUseCase.Controller controller) {
		mBannerAdController = controller;
		return Unit.INSTANCE;
	}

	/**
	 * Nulls the controller after removing it, so a second call does nothing.
	 */
	private void bannerAdRemove() {
		if (mBannerAdController != null) {
			mBannerAdController.remove();
			mBannerAdController = null;
		}
	}

	/**
	 * Subscribers (premium or lite) get no dialog. Otherwise the first matching case wins: grace
	 * period just ended and not yet announced, then beta user, then zero credits. Example:
	 * started=true, isGracePeriod()=false, flag false gives the grace-over dialog, logs
	 * GRACE_PERIOD_END and stores the flag, so a later run skips that case and moves on to the
	 * beta and credit checks.
	 */
	private Unit onSubscriptionInfoLoaded(boolean gracePeriodStarted,
			FeatureUseCase.SubscriptionInfo subscriptionInfo) {
		boolean displayedGracePeriodEndedDialog = gracePeriodDataUseCase.getDisplayedGracePeriodEndedDialog();
		if (subscriptionInfo.getState().getHasSubscriptionPremium() || subscriptionInfo.getState().getHasSubscriptionLite()) {
			// Ignore this as the user is a subscriber
		} else {
			if (gracePeriodStarted && !subscriptionInfo.isGracePeriod() && !displayedGracePeriodEndedDialog) {
				postExpiredDialog(
						R.string.subscribe_because_trial_over_title,
						getString(R.string.grace_period_over),
						R.string.continue_text
				);
				getEvents().logEvent(EventData.GRACE_PERIOD_END.INSTANCE);
				gracePeriodDataUseCase.setDisplayedGracePeriodEndedDialog(true);
			} else if (Utils.isBetaUser()) {
				postExpiredDialog(
						R.string.subscribe_because_beta_over,
						getString(R.string.subscribe_because_over_message_beta),
						R.string.continue_text
				);
			} else if (subscriptionInfo.getCredits() == 0L) {
				postExpiredDialog(
						R.string.subscribe_because_out_of_credits_title,
						this.rewardUseCase.getMsgSubscribeBecauseOverSubscribe(),
						R.string.subscribe
				);
			}
		}
		return Unit.INSTANCE;
	}

	/**
	 * Acts only when no call bubble is live and Twilio reports an active call. For a screening
	 * call the call navigator is tried first, and the connected-call screen is brought up only if
	 * it returns false.
	 */
	private void checkActiveCalls() {
		if (!bubblesUseCase.isLive() && twilioPhone.hasActiveCalls()) {
			if (twilioPhone.hasActiveScreenCall()) {
				if (!callNavigator.screeningCallBringUpCurrent(this)) {
					ConnectedActivity.Companion.bringUpCurrentInstance(this);
				}
			} else {
				ConnectedActivity.Companion.bringUpCurrentInstance(this);
			}
		}
	}

	/**
	 * Second step of the startup chain. The welcome-trial dialog wins the first time the grace
	 * period is seen as started, and its flag is stored before posting so it never repeats.
	 * Otherwise subscription details are fetched only while the front-page dialog has not yet led
	 * to the paywall and the lite version is not selected.
	 */
	private synchronized void checkPostExpiredDialog() {
		if (alertDialogBeta) {
			return;
		}
		boolean gracePeriodStarted = gracePeriodDataUseCase.getGracePeriodStarted();
		boolean displayedGracePeriodStartedDialog = gracePeriodDataUseCase.getDisplayedGracePeriodStartedDialog();
		if (gracePeriodStarted && !displayedGracePeriodStartedDialog) {
			gracePeriodDataUseCase.setDisplayedGracePeriodStartedDialog(true);
			postWelcomeTrialDialog();
		} else if (!preferenceUseCase.getBooleanSharedPreference("front_page_dialog_shown", false) &&
					!preferenceUseCase.getBooleanSharedPreference("lite_version_selected", false)) {
			// gracePeriodStarted is captured now and passed to the asynchronous result, so the
			// decision uses the value read before the query started.
			featureUseCase.querySubscriptionDetails(info -> onSubscriptionInfoLoaded(gracePeriodStarted, info));
		}
	}

	/**
	 * Shares handlerStartupChecks with scheduleStartupChecks; clearing it first makes repeated
	 * calls within 500 ms restart the delay instead of stacking duplicate checks.
	 */
	private void schedulePostExpiredDialog() {
		handlerStartupChecks.removeCallbacksAndMessages(null);
		handlerStartupChecks.postDelayed(this::checkPostExpiredDialog, 500L);
	}

	/**
	 * Starts the chain scheduleStartupChecks → checkTopBannerDisplay → schedulePostExpiredDialog →
	 * checkPostExpiredDialog, so the dialog check runs about 1 s after the trigger. Another
	 * trigger inside that window cancels whichever step is pending and starts over.
	 */
	private void scheduleStartupChecks() {
		handlerStartupChecks.removeCallbacksAndMessages(null);
		handlerStartupChecks.postDelayed(this::checkTopBannerDisplay, 500L);
	}

	/**
	 * Runs on the main thread from the handler; the top-banner check always happens before the
	 * expired-dialog check is queued.
	 */
	synchronized void checkTopBannerDisplay() {
		topBannerUseCase.checkTopBannerDisplay();
		schedulePostExpiredDialog();
	}

	/**
	 * Show or hide the left menu.
	 */
	private void toggleNavigationView() {
		DrawerLayout drawer = this.mDrawerLayout;
		// A missing drawer layout makes all the drawer helpers no-ops instead of throwing.
		if (drawer == null)
			return;

		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
		} else {
			drawer.openDrawer(Gravity.START);
		}
	}

	/**
	 * Move to the call log tab.
	 */
	private void showCallLogs() {
		// The drawer is closed first so the call log page is visible; failures from the pager are
		// logged, not thrown.
		hideNavigationView();
		try {
			mViewPager.setCurrentItem(0, true);
		} catch (Exception e) {
			Timber.e(e,"Call log");
		}
	}

	/**
	 * Helper method to show the left menu.
	 */
	public void showNavigationView() {
		DrawerLayout drawer = this.mDrawerLayout;
		if (drawer == null)
			return;

		if (!drawer.isDrawerOpen(Gravity.START)) {
			drawer.openDrawer(Gravity.START);
		}

	}

	/**
	 * Helper method to hide the left menu.
	 */
	protected void hideNavigationView() {
		DrawerLayout drawer = this.mDrawerLayout;
		if (drawer == null)
			return;

		if (drawer.isDrawerOpen(Gravity.START)) {
			drawer.closeDrawer(Gravity.START);
			// The close event is logged only when the drawer was actually open.
			getEvents().logEvent("close_main_menu");
		}

	}

	private BelroNiaApplication getApp() {
		// Assumes the application object is BelroNiaApplication; any other type makes this cast
		// throw.
		return (BelroNiaApplication) this.getApplicationContext();
	}

	/**
	 * Installed as the call log fragment's filter listener; setting the text fires the text
	 * watcher, which in turn schedules applyFilter with the same text.
	 */
	private void updateSearchText(String s) {
		searchText.setText(s);
	}

	/**
	 * Start the given intent.
	 *
	 * @param currentIntent
	 *            the intent to start
	 */
	private void startCallIntent(Intent currentIntent) {
		startActivity(currentIntent);
	}

	/**
	 * One background timer thread serves every search task; onDestroy cancels it, and any later
	 * schedule call throws, which applyFilter catches and logs.
	 */
	private final Timer searchTimer = new Timer();
	/**
	 * Latest pending search task; cancelled whenever new text arrives, so only the text present
	 * 500 ms after the last change is applied.
	 */
	private TimerTask searchTask;
	/**
	 * Makes the bulk permission request in onResume happen at most once per activity instance;
	 * later resumes run the startup checks even if permissions are still missing.
	 */
	private boolean permissionsRequested;

	/**
	 * Runs on the timer thread and hands the filter to the UI thread, because fragments and views
	 * may only be touched there.
	 */
	private class SearchTimerTask extends TimerTask {
		private final String filter;

		public SearchTimerTask(String filter) {
			this.filter = filter;
		}

		private void applyFilterOnUiThread() {
			// The activity may be finishing or not yet wired up by the time the delayed task
			// fires, so the filter is silently dropped in those cases.
			if (!isFinishing() && mAdapterViewPager != null && mViewPager != null) {

				// FragmentPagerAdapter.instantiateItem returns the fragment already attached for
				// that position and creates one only if none exists, so this reaches the page on
				// screen.
				Object primaryItem = mAdapterViewPager.instantiateItem(mViewPager, mViewPager.getCurrentItem());
				if (primaryItem instanceof FilteredContent) {
					((FilteredContent) primaryItem).applyFilter(filter);
				}
			}
		}

		@Override
		public void run() {
			runOnUiThread(
					this::applyFilterOnUiThread
			);
		}
	}

	/**
	 * Debounces search input. Example: typing "a", "ab", "abc" less than 500 ms apart cancels the
	 * first two tasks, and only "abc" is applied, 500 ms after the last keystroke. Scheduling
	 * errors are logged, not thrown.
	 */
	void applyFilter(String filterText) {
		try {
			if (searchTask != null) {
				searchTask.cancel();
			}
			searchTask = new SearchTimerTask(filterText);

			// Schedule the timer, after the specified amount of time, the TimerTask run
			searchTimer.schedule(searchTask, 500);
		} catch (Exception e) {
			getEvents().logError("Apply Filter Error", e);
		}
	}

	/**
	 * Returns the permissions still lacking, and an empty list when all are granted. It also has
	 * side effects: a granted READ_PHONE_STATE starts call listening, and a granted RECORD_AUDIO
	 * makes Twilio check its initialization.
	 */
	private List<String> getMissingPermissions() {
		List<String> missing = new ArrayList<>();

		if (!Utils.hasPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
			missing.add(Manifest.permission.READ_CONTACTS);
		}
		if (!Utils.hasPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
			missing.add(Manifest.permission.READ_PHONE_STATE);
		} else {
			getApp().listenCallsIfNeeded();
		}
		if (!Utils.hasPermissionGranted(this, Manifest.permission.READ_CALL_LOG)) {
			missing.add(Manifest.permission.READ_CALL_LOG);
		}
		if (!Utils.hasPermissionGranted(this, Manifest.permission.WRITE_CALL_LOG)) {
			missing.add(Manifest.permission.WRITE_CALL_LOG);
		}

		if (!Utils.hasPermissionGranted(this, Manifest.permission.ANSWER_PHONE_CALLS)) {
			missing.add(Manifest.permission.ANSWER_PHONE_CALLS);
		}
		if (!Utils.hasPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
			missing.add(Manifest.permission.CALL_PHONE);
		}
		// FOREGROUND_SERVICE exists only from API 28 (P), so older devices never report it as
		// missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (!Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
				missing.add(Manifest.permission.FOREGROUND_SERVICE);
			}
		}

		if (!Utils.hasPermissionGranted(this, Manifest.permission.RECORD_AUDIO)) {
			missing.add(Manifest.permission.RECORD_AUDIO);
		} else {
			twilioUseCase.checkInitialized();
		}

		return missing;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyLightThemeIfRequested();

		UI.setCurrentActivity(this);
		setContentView(R.layout.main_pager);
		Utilities.setUpLocale(this);

		// Every collaborator is fetched here, before any view or listener below can call into it.
		ComponentRoot componentRoot = getComponentRoot();
		BoundComponentRoot boundComponentRoot = getBoundComponentRoot();

		featureUseCase = componentRoot.getFeatureUseCase();
		adsUseCase = boundComponentRoot.getAdsUseCase();
		screenNavigator = boundComponentRoot.getScreenNavigator();
		rewardUseCase = componentRoot.getRewardUseCase();
		// Paired with unregisterListener in onDestroy.
		adsUseCase.registerListener(this);

		appUpdateUseCase = boundComponentRoot.getAppUpdateUseCase();
		callNavigator = componentRoot.getCallNavigator();
		preferenceUseCase = componentRoot.getPreferenceUseCase();
		prefHelper = componentRoot.getPrefHelper();
		twilioUseCase = componentRoot.getTwilioUseCase();
		twilioPhone = componentRoot.getTwilioPhone();
		gracePeriodDataUseCase = componentRoot.getGracePeriodDataUseCase();

		firebaseRemoteUseCase = componentRoot.getRemoteUseCase();
		topBannerUseCase = boundComponentRoot.getTopBannerUseCase();
		alertUseCase = boundComponentRoot.getBoundAlertUseCase();
		notificationUseCase = componentRoot.getNotificationUseCase();
		bubblesUseCase = componentRoot.getBubblesUseCase();
		feedbackUseCase = boundComponentRoot.getFeedbackUseCase();
		telephonyUseCase = componentRoot.getTelephonyUseCase();


		// Keeps any stored non-empty name; otherwise stores brand and model joined by one space,
		// so brand "acme" and model "X1" give "acme X1".
		String client_name = preferenceUseCase.getSharedPreference("client_name", null);
		if (client_name == null || client_name.length() <= 0) {
			client_name = Build.BRAND + " " + Build.MODEL;
			preferenceUseCase.setSharedPreference("client_name", client_name);
		}
		// Phones are locked to portrait; tablets keep the default orientation. A failure to set it
		// is logged and startup continues.
		if (!Utils.isTablet(this)) {
			try {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (Exception ex) {

				getEvents().logError("Orientation", ex);
			}
		}


		leftTopImg = this.findViewById(R.id.nav_home);
		searchBackClick = (View v) -> onSearchBackClick(v);

		this.mDrawerLayout = findViewById(R.id.drawer_layout);

		// The dialpad is added to the bottom-sheet container on every onCreate.
		this.dialpadFragment =  new DialpadFragment();
		this.getSupportFragmentManager().beginTransaction().add(R.id.phone_fragment, this.dialpadFragment).commit();
		this.appBarLayout = this.findViewById(R.id.appbar);
		if (this.appBarLayout != null) {
			// Expands the app bar half a second after creation, through the view's own message
			// queue.
			this.appBarLayout.postDelayed(this::expandAppBar, 500L);
		}
		// Needs the bannerAdView in the inflated layout; the controller arrives later through
		// setBannerAdController.
		this.bannerAdDisplayIfNeeded();
		this.topBannerUseCase.setTopBanner(this.findViewById(R.id.banner));
		topBannerUseCase.setAdsListener(this);

		this.mAddContact = this.findViewById(R.id.add_contact_fab);
		this.mAddContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getEvents().logEvent("contacts_add_contact");
				Utils.addToContacts(BelroNiaMainActivity.this, null);
			}
		});


		this.mBottomNavigationView = this.findViewById(R.id.bottom_navigation_main);

		// With this behavior only the page on screen reaches the resumed state, while the other
		// pages stop at started.
		this.mAdapterViewPager = new CustomPagerAdapter(this.getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.mViewPager = this.findViewById(R.id.view_pager);
		this.mViewPager.setAdapter(this.mAdapterViewPager);
		this.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Position 0 checks menu item 1. The add-contact button shows only on contacts (1),
			// and the recent-contacts strip is hidden only on page 2. Each page change clears the
			// search box and the call log filter, then queues an empty filter.
			public void onPageSelected(int position) {
				BelroNiaMainActivity.this.mBottomNavigationView.getMenu().getItem(position + 1).setChecked(true);
				if (position == 1) {
					BelroNiaMainActivity.this.mAddContact.setVisibility(View.VISIBLE);
				} else {
					BelroNiaMainActivity.this.mAddContact.setVisibility(View.GONE);
				}

				if (position == 2) {
					BelroNiaMainActivity.this.findViewById(R.id.recentContactsParent).setVisibility(View.GONE);
				} else {
					BelroNiaMainActivity.this.findViewById(R.id.recentContactsParent).setVisibility(View.VISIBLE);
				}

				BelroNiaMainActivity.this.searchText.setText("");
				((CallLogFragment)BelroNiaMainActivity.this.mAdapterViewPager.getItem(0)).resetFilter();
				applyFilter("");
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		this.mBottomSheetBehavior = BottomSheetBehavior.from(this.findViewById(R.id.phone_fragment));
		this.mBottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
			// Remembers the last settled state (expanded or collapsed) so onSlide knows which way
			// the sheet is moving.
			int lastState = BottomSheetBehavior.STATE_COLLAPSED;

			public void onStateChanged(@NonNull View bottomSheet, int newState) {
				switch(newState) {
					// With the dialpad open, the contacts button is hidden and the banner ad is
					// pushed behind the sheet.
					case BottomSheetBehavior.STATE_EXPANDED:
						if (BelroNiaMainActivity.this.mViewPager.getCurrentItem() == 1) {
							BelroNiaMainActivity.this.findViewById(R.id.add_contact_fab).setVisibility(View.GONE);
						}

						if (BelroNiaMainActivity.this.mBannerAdController != null) {
							BelroNiaMainActivity.this.mBannerAdController.sendToBack(true);
						}
						this.lastState = newState;
						break;

					// The tapped dialpad tab stays highlighted while the sheet is open, so
					// collapsing re-checks the tab that matches the current page.
					case BottomSheetBehavior.STATE_COLLAPSED:
						if (BelroNiaMainActivity.this.mViewPager.getCurrentItem() == 1) {
							BelroNiaMainActivity.this.findViewById(R.id.add_contact_fab).setVisibility(View.VISIBLE);
						}

						if (BelroNiaMainActivity.this.mBannerAdController != null) {
							BelroNiaMainActivity.this.mBannerAdController.sendToBack(false);
						}

						BelroNiaMainActivity.this.mBottomNavigationView.getMenu().getItem(BelroNiaMainActivity.this.mViewPager.getCurrentItem() + 1).setChecked(true);
						this.lastState = newState;
					default:
				}

			}


			// Uses two thresholds so the ad does not flicker: from collapsed, the ad goes behind
			// once more than 10% open (0.15 triggers it), and from expanded it comes forward once
			// below 20% (0.18 triggers it).
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
				if(this.lastState == BottomSheetBehavior.STATE_COLLAPSED && slideOffset > 0.1)
					if (BelroNiaMainActivity.this.mBannerAdController != null) {
						BelroNiaMainActivity.this.mBannerAdController.sendToBack(true);
					}

				if(this.lastState == BottomSheetBehavior.STATE_EXPANDED && slideOffset < 0.2)
					if (BelroNiaMainActivity.this.mBannerAdController != null) {
						BelroNiaMainActivity.this.mBannerAdController.sendToBack(false);
					}

			}
		};


		this.mBottomSheetBehavior.addBottomSheetCallback(this.mBottomSheetCallback);
		this.mBottomSheetBehavior.setFitToContents(true);
		// Matches the pager's initial page 0 through the +1 offset.
		this.mBottomNavigationView.getMenu().getItem(1).setChecked(true);
		BottomNavigationView.OnNavigationItemSelectedListener bottomNavigationClickLister = (MenuItem item) -> this.onBottomNavItemSelected(item);
		this.mBottomNavigationView.setOnNavigationItemSelectedListener(bottomNavigationClickLister);
		ViewGroup bottomContainer = this.findViewById(R.id.bottom_container);
		// Keeps the pager and the add-contact button above the bottom container whenever its
		// height changes.
		bottomContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onBottomContainerLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
		if (Utils.isTablet(this)) {
			this.appBarLayout.setExpanded(false);
		}
		this.feedbackUseCase.identifyUser();

		this.progressBar = findViewById(R.id.progressBar);
		this.progressBar.setVisibility(View.INVISIBLE);

		// Paired with the unregister in onDestroy; changes are dispatched in
		// onSharedPreferenceChanged.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		this.mMainNavDrawer = new BelroNiaMainNavDrawer(this);
		// Clears any leftover insufficient-credits flag, so the dialog reacts only to a flag set
		// while this activity is alive.
		this.preferenceUseCase.setSharedPreference("insufficient_credits", false);
		this.setupSearchEdit();
		// Runs the launch intent through the same router as later intents; it must follow the
		// drawer and search setup because its branches use both.
		this.onNewIntent(this.getIntent());
		BelroNiaClient.getInstance().checkCache();
		this.findViewById(R.id.feedbackIcon).setOnClickListener((View v) -> onFeedbackClick(v));
		this.findViewById(R.id.inviteFriend).setOnClickListener((View v) -> onInviteClick(v));
		this.findViewById(R.id.nav_home).setOnClickListener((View v) -> onNavHomeClick(v));

		this.getPermissionUseCase().registerListener(this);
		// Clears and reloads favourites and refreshes the drawer header and call log for the
		// signed-in account.
		this.onLogin();

		// Uninstalled in onDestroy.
		this.keyboardControl = new KeyboardControl(this.mDrawerLayout, this);
		// Required for the @Subscribe methods below to receive events; unregistered in onDestroy.
		EventBus.getDefault().register(this);
		this.detectVersionEvent();
		this.getApp().listenCallsIfNeeded();
		((CallLogFragment)this.mAdapterViewPager.getItem(0)).setFilterListener(this::updateSearchText);

	}

	private void onNavHomeClick(View v) {
		this.showNavigationView();
	}

	private void onInviteClick(View v) {
		this.openInvite();
	}

	private void onFeedbackClick(View v) {
		this.openFeedback();
	}

	/**
	 * Logs a version event only when the stored value differs from the fixed version string and
	 * then stores it, so each new version is reported once. The network country is logged and
	 * stored only when it is non-null and differs from the last value sent.
	 */
	private void detectVersionEvent() {
		String lastSentVersion = this.preferenceUseCase.getSharedPreference("last_sent_version");
		if (lastSentVersion == null || !lastSentVersion.equals("0.639")) {
			this.getEvents().logEvent(new EventData.VERSION(lastSentVersion, "0.639"));
			this.preferenceUseCase.setSharedPreference("last_sent_version", "0.639");
		}

		String lastSentAddressInfo = this.preferenceUseCase.getSharedPreference("last_sent_address_info");
		String currentAddressInfo = this.telephonyUseCase.getNetworkCountry(false);
		if (currentAddressInfo != null && (lastSentAddressInfo == null || !lastSentAddressInfo.equals(currentAddressInfo))) {
			this.getEvents().logEvent(new EventData.ADDRESS_INFO(currentAddressInfo));
			this.preferenceUseCase.setSharedPreference("last_sent_address_info", currentAddressInfo);
		}

	}

	private void onNavigationButtonClick(View view) {
		this.showNavigationView();
	}

	/**
	 * Example: a 56 px bottom container with a 16 px padding dimension gives the pager a 56 px
	 * bottom margin and the add-contact button a 72 px one.
	 */
	private void onBottomContainerLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		int height = bottom - top;
		CoordinatorLayout.LayoutParams viewPagerLayoutParams = (CoordinatorLayout.LayoutParams)this.mViewPager.getLayoutParams();
		viewPagerLayoutParams.bottomMargin = height;
		CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams)this.mAddContact.getLayoutParams();
		fabLayoutParams.bottomMargin = height + this.getResources().getDimensionPixelSize(R.dimen.floating_button_padding_bottom);
	}


	/**
	 * Always returns true, so the tapped item becomes the checked one. The dialpad tab toggles the
	 * sheet; the page tabs switch the page and collapse the sheet; the subscribe tab opens the
	 * paywall with source "bottom_nav_bar".
	 */
	private boolean onBottomNavItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.navigation_contacts:
				this.mViewPager.setCurrentItem(1);
				this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				break;

			case R.id.navigation_dialpad:
				if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				} else {
					mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				}
				break;

			case R.id.navigation_recents:
				this.mViewPager.setCurrentItem(0);
				this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				break;

			case R.id.navigation_subscribe:
				this.screenNavigator.showPaywallActivity("bottom_nav_bar", 0, false);
				break;

			case R.id.navigation_voicemails:
				this.mViewPager.setCurrentItem(2);
				this.mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			default:
		}

		return true;
	}


	/**
	 * Asks for confirmation first; only the OK button leads to the invite screen.
	 */
	private void openInvite() {
		alertUseCase.showDialog(
				R.string.invite_share_app,
				R.string.invite_share_app_desc,
				0
		).positive(R.string.ok, () -> openInviteScreen()).show();
	}

	/**
	 * This method is called when the app is started from a notification or
	 * widget.
	 *
	 * @param intent
	 *            the intent that caused the creation of the app
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// A search intent filters the current page and returns. A dial or view intent with a tel:
		// URI opens the phone screen and carries on. The extras are then checked in a fixed order,
		// and the first match returns, except "voicemail", which falls through. Any remaining data
		// URI is read as a contact row. The badge is updated only when nothing returned earlier.
		super.onNewIntent(intent);
		Utils.stopAlarm(this);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			try {
				String query = intent.getStringExtra(SearchManager.QUERY);
				Object primaryItem = this.mAdapterViewPager.instantiateItem(this.mViewPager, this.mViewPager.getCurrentItem());
				if (primaryItem instanceof FilteredContent) {
					((FilteredContent) primaryItem).applyFilter(query);
				}
			} catch (Exception ex) {
				getEvents().logError("Search Error", ex);
			}
			return;
		}
		if (Intent.ACTION_DIAL.equals(intent.getAction())
				|| Intent.ACTION_VIEW.equals(intent.getAction())) {
			try {
				Uri data = intent.getData();
				// A missing URI throws here and is caught below, so dial or view intents without
				// data are ignored with a debug log.
				Objects.requireNonNull(data);
				if (data.getScheme().equals("tel")) {
					hideNavigationView();
					openPhone(data.getSchemeSpecificPart());
				}
			} catch (Exception ex) {
				Timber.d("Exception while calling %s", ex.getMessage());
			}
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			try {
				Uri data = intent.getData();
				// A view intent with the "assistant" scheme and path "/spotify" only stores its
				// non-empty access_token and stops further routing.
				if (data.getScheme().equals("assistant") && data.getPath().equals("/spotify")) {
					String token = data.getQueryParameter("access_token");
					if (!Utils.isEmpty(token)) {
						preferenceUseCase.setSharedPreference("spotify_access_token", token);
					}
					return;
				}
			} catch (Exception ex) {
				getEvents().logError("Search Error", ex);
			}
		}
		if (intent.hasExtra("call_log_permission")) {
			// Request codes 1006 and 1009 are handled in onRequestPermissionsResult by reloading
			// the call log and initializing Twilio.
			requestPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, 1006);
			return;
		}
		if (intent.hasExtra("record_audio_permission")) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1009);
			return;
		}
		if (intent.hasExtra("fab")) {
			if (intent.getBooleanExtra("reset", false)) {
			}
			return;
		}
		if (intent.hasExtra("update")) {
			Utils.openMarket(this);
			return;
		}
		if (intent.hasExtra("url")) {
			Utils.openUrl(this, intent.getStringExtra("url"), null);
			return;
		}
		if (intent.hasExtra("status")) {
			mMainNavDrawer.updateUserDetails();
			return;
		}
		if (intent.hasExtra("update_status")) {
			mMainNavDrawer.updateUserDetails();
			return;
		}
		if (intent.hasExtra("call_log")) {
			showCallLogs();
			return;
		}
		if (intent.hasExtra("read_sms_permission")) {
			requestPermissions(new String[]{Manifest.permission.READ_SMS}, 1005);
			return;
		}
		if (intent.hasExtra("phone")) {
			int notificationId = intent.getIntExtra("notification_id", 0);
			// A notification_id of 0 or less, which is also the default, cancels nothing.
			if (notificationId > 0) {
				notificationUseCase.cancel(notificationId);
			}
			hideNavigationView();
			openPhone(intent.getStringExtra("address"));
			return;
		}
		if (intent.hasExtra("voicemail")) {
			// Shows the voicemail tab and switches to page 2; there is no return, so the extras
			// checks below still run.
			setVisibilityBottomVoicemailTab(true);
			mViewPager.setCurrentItem(2);
		}
		if (intent.hasExtra("alarm")) {
			if (intent.getBooleanExtra("alarm", false)) {
				Utils.stopAlarm(this);
			}
			return;
		}
		if (intent.hasExtra("settings")) {
			openSettings();
			return;
		}
		if (intent.hasExtra("toggle_remote_access")) {
			return;
		}
		if (intent.hasExtra("toggle_call_notification")) {
			toggleCallNotification();
			return;
		}
		if (intent.hasExtra("auto_reject")) {
			// Clears a notification and turns the auto_reject preference off.
			notificationUseCase.clear(17);
			preferenceUseCase.setSharedPreference("auto_reject", false);
			return;
		}
		if (intent.hasExtra("toggle_sms_notification")) {
			toggleSMSNotification();
			return;
		}
		// Fallback for other data URIs: the first row of the queried content supplies the number
		// from its "data3" column, and the cursor is closed in finally whatever happens.
		Uri data = intent.getData();
		if (data != null) {
			Cursor cursor = null;
			try {
				cursor = getContentResolver().query(data, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					openPhone(cursor.getString(cursor.getColumnIndex("data3")));
				}
			} catch (Exception ex) {
				Timber.e(ex, "Intent error");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return;
		}
		Utils.updateBadge(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			try {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					if (this.isOnNavigationView()) {
						this.toggleNavigationView();
						return true;
					}
					if (!Utils.isEmpty(this.searchText.getText().toString())) {
						this.searchText.setText("");
						this.searchText.clearFocus();
						return true;
					}
					// A difference means the bar is partly scrolled away; with height 168 and
					// bottom 100 the difference is 68, so the bar is expanded.
					if (!Utils.isTablet(this) && (this.appBarLayout.getHeight() - this.appBarLayout.getBottom() != 0)) {
						this.appBarLayout.setExpanded(true, true);
						return true;
					}

					Fragment currentFragment = (Fragment)this.mAdapterViewPager.getItem(this.mViewPager.getCurrentItem());
					if (currentFragment instanceof BackPressListener) {
						BackPressListener listener = (BackPressListener)currentFragment;
						if (listener.onBackPressed()) {
							return true;
						}
					}

					if (this.mViewPager != null) {
						// With more than one entry, the current page is dropped and the previous
						// one shown; a single entry is only removed when returning to page 0.
						if (this.fragmentHistory.size() > 1) {
							this.fragmentHistory.removeLast();
							int id = this.fragmentHistory.getLast();
							this.mViewPager.setCurrentItem(id);
							return true;
						} else if (this.mViewPager.getCurrentItem() != 0) {
							if (this.fragmentHistory.size() > 0) {
								this.fragmentHistory.removeLast();
							}

							this.mViewPager.setCurrentItem(0);
							return true;
						}
					}
				}
			} catch (Exception ex) {
				getEvents().logError("Main onKeyDown", ex);
			}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void onDestroy() {

		// Tears down in the reverse order of onCreate's registrations: history, drawables,
		// current-activity reference, preference listener, cached download files, sheet callback,
		// banner ad, keyboard control, permission and ads listeners, pending startup checks, the
		// search timer, the top banner, the drawer and EventBus.
		fragmentHistory.clear();
		UI.nullViewDrawablesRecursive(mViewPager);
		super.onDestroy();
		UI.setCurrentActivity(null);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);

		try {
			File cacheDir = new File(this.getExternalCacheDir(), "downloads");
			File[] toDelete = cacheDir.listFiles();
			// listFiles returns null when the directory is missing; only plain files are deleted
			// and subdirectories are left alone.
			if (toDelete != null && toDelete.length > 0) {
				for (File f : toDelete) {
					if (!f.isDirectory()) {
						f.delete();
					}
				}
			}

		} catch (Exception ex) {
			Timber.e(ex,"Clean up error");
		}

		mBottomSheetBehavior.removeBottomSheetCallback(mBottomSheetCallback);
		bannerAdRemove();
		keyboardControl.uninstall();
		this.getPermissionUseCase().onDestroy();
		adsUseCase.unregisterListener(this);
		handlerStartupChecks.removeCallbacksAndMessages(null);
		searchTimer.cancel();
		topBannerUseCase.onDestroy();
		mMainNavDrawer.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Delivered on the main thread so the drawer labels can be rebuilt directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(RemoteConfigEvent e) {
		mMainNavDrawer.rebuildNavigationLabel();
	}

	@Override
	public void onAdLoaded(AdsUseCase.Controller controller) {
	}

	@Override
	public void onAdsActiveChanged(boolean active) {
		// Switching ads on or off reloads the call log page.
		reloadCallLog();
	}

	void bannerAdDisplayIfNeeded() {
		adsUseCase.loadBannerAdIfRequired(
				findViewById(R.id.bannerAdView),
				this::setBannerAdController);
	}

	// Activity

	@Override
	public void onStart() {
		// The current-activity reference is also set in onCreate and onResume, and cleared in
		// onDestroy.
		super.onStart();
		UI.setCurrentActivity(this);
		this.getPermissionUseCase().checkOnlyIfOnboarded();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Clears a notification on every resume, restores a non-fullscreen window and re-syncs the
		// bottom tab with the current page.
		notificationUseCase.cancel(2);
		super.onResume();

		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		this.mBottomNavigationView.getMenu().getItem(this.mViewPager.getCurrentItem() + 1).setChecked(true);
		this.isPaused = false;
		UI.setCurrentActivity(this);
		List<String> missingPermissions = this.getMissingPermissions();
		// Requests missing permissions once; the permission dialog pauses the activity, so the
		// following onResume, with permissionsRequested now true, runs the startup and active-call
		// checks.
		if (!missingPermissions.isEmpty() && !this.permissionsRequested) {
			this.permissionsRequested = true;
			this.requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 1007);
		} else {
			this.scheduleStartupChecks();
			this.checkActiveCalls();
		}

		// Without a stored account the activity finishes, after the checks above were already
		// scheduled.
		if (!hasAccount()) {
			Timber.e("No account! Resetting to startup activity");
			finish();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Read by onSharedPreferenceChanged so the insufficient-credits dialog is shown only while
		// the activity is in front.
		this.isPaused = true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			getApp().listenCallsIfNeeded();
			if (!isLoginSuccessful()) {
				getEvents().logTrace("Failed for the phone permission request in BelroNiaMainActivity");
				return;
			}
		}
		if (requestCode == 1007) {
			for (int index = 0; index < grantResults.length; index++) {
				String permission = permissions[index];
				if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
					if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
						twilioPhone.init(this);
					}
					if (Manifest.permission.READ_CALL_LOG.equals(permission)) {
						reloadCallLog();
					}
					if (Manifest.permission.READ_CONTACTS.equals(permission)) {
						((ContactsFragment) mAdapterViewPager.getItem(1)).onReload();
						loadRecentContacts();
					}
					getApp().listenCallsIfNeeded();
				}
			}
		}
		if (requestCode == 1009 || requestCode == 1000) {
			twilioPhone.init(this);
		}
		if (requestCode == 1006) {
			reloadCallLog();
		}
	}

	@Override
	public void onRewardAdCompleted() {
		// runOnUiThread runs at once on the main thread and posts otherwise, so these ad callbacks
		// may arrive from any thread. A failed ad still gets the "rewarded anyway" message.
		runOnUiThread(mMainNavDrawer::rebuildNavigationLabel);
		screenNavigator.showSnackBarMessage(rewardUseCase.getMsgAdWatched());
	}

	@Override
	public void onRewardAdFailToShow(String error) {
		runOnUiThread(mMainNavDrawer::rebuildNavigationLabel);
		screenNavigator.showSnackBarMessage(rewardUseCase.getMsgAdRewardedAnyway());
	}

	@Override
	public void onRewardAdFailed(String error) {
		runOnUiThread(mMainNavDrawer::rebuildNavigationLabel);
		screenNavigator.showSnackBarMessage(rewardUseCase.getMsgAdRewardedAnyway());
	}

	/**
	 * Resets the flag before showing the dialog, so a later write of true is a real change and
	 * fires the listener again.
	 */
	private void handleInsufficientCredits() {
		preferenceUseCase.setSharedPreference("insufficient_credits", false);

		alertUseCase.showDialog(R.string.credits,
				R.string.credits_try_later,
				R.drawable.credits_list_white)
				.positive(R.string.ok, () -> Unit.INSTANCE)
				.show();
	}

	private boolean hasAccount() {
		return Utils.hasAccount(preferenceUseCase);
	}

	/**
	 * Reverses onSearchFocusChanged: the arrow animates back to the menu icon, the bottom bar and
	 * recent-contacts strip return, the keyboard hides, the pager goes to page 0 and the icon
	 * opens the drawer again. Clearing the text queues an empty filter.
	 */
	private void onSearchBackClick(View v) {
		this.leftTopImg.setImageResource(R.drawable.left_arrow_to_menu_anim);

		AnimatedVectorDrawable adDrawable =  (AnimatedVectorDrawable) this.leftTopImg.getDrawable();

		adDrawable.start();
		this.mBottomNavigationView.setVisibility(View.VISIBLE);

		((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		this.findViewById(R.id.recentContactsParent).setVisibility(View.VISIBLE);
		this.mViewPager.setCurrentItem(0);
		this.leftTopImg.setOnClickListener((View vvv) -> this.onNavigationButtonClick(vvv));
		this.searchText.clearFocus();
		this.searchText.setText("");
	}

	public EditText getSearchText() {
		return this.searchText;
	}

	private boolean isOnNavigationView() {
		// Unlike the other drawer helpers, this does not check mDrawerLayout for null.
		return this.mDrawerLayout.isDrawerOpen(Gravity.START);
	}

	private void expandAppBar() {
		this.appBarLayout.setExpanded(true, true);
	}

	/**
	 * Get a reference to the current shown top level fragment.
	 *
	 * @return the top level fragment currently being shown as the main contents
	 *         of this class
	 */
	public Fragment getCurrentFragment() {
		// Returns the adapter's getItem for the current page; what that returns is up to
		// CustomPagerAdapter.
		int index = this.mViewPager.getCurrentItem();
		return this.mAdapterViewPager.getItem(index);
	}

	@Override
	public void onPermissionSuccess() {
	}

	@Override
	public void onPermissionDenied() {

	}

	@Override
	public void onKeyboardVisibilityChanged(boolean visible) {
	}

	public void onScrolledDown() {
	}

	public void onScrolledUp() {
	}

	/**
	 * Always true, so the early return for request code 1001 in onRequestPermissionsResult is
	 * never taken.
	 */
	public boolean isLoginSuccessful() {
		return true;
	}

	/**
	 * Helper method to actually fetch the data and show the contacts from the
	 * phone.
	 */
	private void loadRecentContacts() {
		FavoriteContactsTask.start(this, true);
	}

	/**
	 * When the flag is true it only adds FLAG_ACTIVITY_NEW_TASK, which allows starting from a
	 * non-activity context; the caller is not finished here.
	 */
	public static void newInstance(final Context parent, boolean finish) {
		final Intent intent = new Intent(parent, BelroNiaMainActivity.class);
		if (finish) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		parent.startActivity(intent);
	}

	/**
	 * The "fab" extra is caught by onNewIntent's fab branch, which returns before any later
	 * routing.
	 */
	public static void newInstance(Context parent, int color, int image) {
		final Intent intent = new Intent(parent, BelroNiaMainActivity.class);
		intent.putExtra("fab", true);
		intent.putExtra("color", color);
		intent.putExtra("image", image);
		parent.startActivity(intent);
	}

	/**
	 * Also ends in the fab branch of onNewIntent, which returns after reading "reset".
	 */
	public static void newInstanceReset(Context parent) {
		final Intent intent = new Intent(parent, BelroNiaMainActivity.class);
		intent.putExtra("fab", true);
		intent.putExtra("reset", true);
		parent.startActivity(intent);
	}

	public static Intent newIntent(final Context parent) {
		return new Intent(parent, BelroNiaMainActivity.class);
	}

	/**
	 * Loads the user picture into the drawer header on a background task, then refreshes the
	 * drawer's user details; any failure is logged and does not stop the caller.
	 */
	private class UpdateAfterLoginRunnable implements Runnable {

		@Override
		public void run() {
			try {
				// Update the user account image
				ImageView mNavHeader = BelroNiaMainActivity.this.mMainNavDrawer.getUserImageHeader();
				Utils.startAsyncTask(BelroNiaMainActivity.this,
						new UserBitmapWorkerTask(BelroNiaMainActivity.this, mNavHeader, true), new Void[0]);
				BelroNiaMainActivity.this.mMainNavDrawer.updateUserDetails();
			} catch (Exception ex) {
				BelroNiaMainActivity.this.getEvents().logError("Update Login", ex);
			}

		}

	}

	/**
	 * Does nothing while finishing. The favourites cache is cleared before reloading so stale
	 * entries are not reused. If the pager adapter is not set yet, the menu, drawer header and
	 * call log refresh are skipped.
	 */
	private void onLogin() {

		if (this.isFinishing()) {
			return;
		}
		// clear cached favourites
		FavoriteContactsTask.clear();
		// reload favourites
		this.loadRecentContacts();

		if (this.mAdapterViewPager == null) {
			return;
		}

		this.invalidateOptionsMenu();

		this.runOnUiThread(new UpdateAfterLoginRunnable());

		this.updateCalls();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch (Exception ex) {
			this.getEvents().logError("Main Save Instance", ex);

		}
		final boolean slidingMenu = this.isOnNavigationView();
		outState.putBoolean("sliding_menu", slidingMenu);
	}

	@Override
	public boolean onSearchRequested() {
		try {
			startSearch(null, false, new Bundle(), false);

			return true;

		} catch (Exception ex) {

			this.getEvents().logError("onSearchRequested", ex);
		}

		return false;

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		if ("user_picture".equals(key)) {
			ImageView userPictureImageView = this.mMainNavDrawer.getUserImageHeader();
			Utils.startAsyncTask(this,
					new UserBitmapWorkerTask(this, userPictureImageView, true),
					new Void[0]);
		} else if ("login_time".equals(key)) {
			this.mMainNavDrawer.updateUserDetails();
		} else if ("insufficient_credits".equals(key)) {
			if (!this.isPaused && sharedPreferences.getBoolean(key, false)) {
				this.handleInsufficientCredits();
			}
		}

		if ("call_forwarding_test".equals(key)) {
			this.scheduleStartupChecks();
		}

		if ("wifi_only".equals(key)) {
			Utils.startThread(BelroNiaMainActivity.this ::delayCheckTwilioToken);
		}

		if ("show_notification".equals(key)) {
			boolean showNotification = sharedPreferences.getBoolean(key,
					false);
			this.getEvents().logEvent("show_icon", "show" ,showNotification);

			BelroNiaService.startNotification(this);


		}
	}

	void openBlockedNumbers() {
		getEvents().logEvent("open_blocked_numbers");
		screenNavigator.showBlockedNumbersActivity();
	}

	/**
	 * Index 4 is the subscribe tab in the bottom menu; reordering the menu breaks this lookup.
	 */
	void setVisibilityBottomSubscribeTab(boolean visible) {
		mBottomNavigationView.getMenu().getItem(4).setVisible(visible);
	}

	/**
	 * Index 3 is the voicemail tab; onNewIntent shows it before switching to page 2.
	 */
	void setVisibilityBottomVoicemailTab(boolean visible) {
		mBottomNavigationView.getMenu().getItem(3).setVisible(visible);
	}

	void showHoldMusic() {
		hideNavigationView();
		screenNavigator.showHoldOnMusicActivity();
	}

	/**
	 * Set up the drop-down search box.
	 */
	private void setupSearchEdit() {
		// Wires focus, text-change and editor-action handling to the search box; every text
		// change, including programmatic setText calls, goes through applyFilter.
		this.searchText = this.findViewById(R.id.searchText);
		this.searchText.setOnFocusChangeListener(( v,  hasFocus) -> onSearchFocusChanged(v, hasFocus));

		// also apply the search filter on text change
		this.searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				applyFilter(s.toString());
			}
		});

		this.searchText.setOnEditorActionListener((   v,  actionId,  event) -> onSearchEditorAction(v, actionId, event));
	}

	public void updateUserDetails() {
		this.mMainNavDrawer.updateUserDetails();
	}

	private void reloadCallLog() {
		// Always targets page 0, cast to CallLogFragment; a null page is skipped.
		CallLogFragment fragment = ((CallLogFragment)BelroNiaMainActivity.this.mAdapterViewPager.getItem(0));
		if (fragment != null) {
			fragment.onReload();
		}
	}

	public void openFeedback() {
		feedbackUseCase.showNeedHelp();
	}

	public void openSettings() {
		getEvents().logEvent(EventData.SETTINGS.INSTANCE );
		this.screenNavigator.showSettingsActivity();
	}

	// Activity

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A finishing activity ignores all results. Otherwise every result goes to the app-update
		// and ads handlers first; 1015 and 1016 are handled whatever the result code, and all
		// other codes only on RESULT_OK.
		if (this.isFinishing()) return;

		appUpdateUseCase.onActivityResult(requestCode, resultCode, intent);
		adsUseCase.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == 1015) {
			// battery optimization request
			if (resultCode == Activity.RESULT_OK) {
				this.getEvents().logEvent("battery_optimization_done");
				scheduleStartupChecks();
			}
			else {
				this.getEvents().logEvent("battery_optimization_cancelled");
			}
		}
		else if (requestCode == 1016) {
			Timber.d("CallForwardingRequest.resultCode= " + resultCode);
		}
		else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1012) {
				// speech to text
				try {
					ArrayList<String> matches = intent
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					// Takes the first non-empty recognized phrase and moves the cursor to its end;
					// setting the text also runs the search filter.
					if (matches != null && !matches.isEmpty()) {
						for (String value : matches) {
							if (Utils.isEmpty(value)) {
								continue;
							}

							this.searchText.setText(value);
							this.searchText.setSelection(value.length());
							break;
						}

					}

				} catch (Exception ex) {
					this.getEvents().logError("SPEECH_TO_TEXT_REQUEST", ex);
				}
			}
			else if (requestCode == 1013) {
				// Spotify login
				try {
					// Stores a non-empty returned token, then opens the hold-music screen.
					String token = intent.getStringExtra("access_token");
					if (!Utils.isEmpty(token)) {
						this.preferenceUseCase.setSharedPreference("spotify_access_token", token);
						this.screenNavigator.showHoldOnMusicActivity();
					}
				} catch (Exception ex) {
					this.getEvents().logError("SPEECH_TO_TEXT_REQUEST", ex);
				}
			}
			else if ((requestCode == 6
					|| requestCode == 1
					|| requestCode == 4
					|| requestCode == 5
					|| requestCode == 2
					|| requestCode == 3) && intent != null) {

				// a contact number was picked
				Timber.d("requestCode, resultCode, data ok");

				// Codes 1 to 6 come from a contact pick: the number is read from the first row's
				// "data1" column. Codes 1, 4 and 5 open the phone screen, 6 sends an invite to the
				// international form of the number, and 2 and 3 open the SMS dialog.
				Cursor cursor = null;

				try {
					Uri contactData = intent.getData();
					cursor = this.getContentResolver().query(contactData, null, null, null, null);
					if (cursor == null) {
						UI.showLongToast(BelroNiaMainActivity.this, R.string.unable_select_number);
						return;
					}

					cursor.moveToFirst();

					Timber.d("Trying to retrieve the name and the number");

					String number = cursor
							.getString(cursor
									.getColumnIndex("data1"));

					if (number == null) {
						UI.showLongToast(BelroNiaMainActivity.this, R.string.unable_select_number);
						return;
					}

					if (requestCode == 1) {
						openPhone(number);
					} else if (requestCode == 4) {
						openPhone(number);
					} else if (requestCode == 5) {
						openPhone(number);
					} else if (requestCode == 6) {
						Utils.startAsyncTask(this,
								new InviteUserTask(
										Utils.getInternationalNumber(this, number),
										this,
										progressBar),
								new Void[0]);
					} else {
						lastSmsAddress = Utils.getInternationalNumber(
								this.getApplicationContext(),
								number
						);
						alertUseCase.showSmsAlertDialog(lastSmsAddress);
					}

				} catch (Exception ex) {
					Timber.e(ex, "Contact error");

				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The call log reloads only when it is the page on screen.
	 */
	private void updateCalls() {
		if (this.mViewPager == null) {
			return;
		}

		if (this.mViewPager.getCurrentItem() == 0) {
			this.reloadCallLog();
		}
	}

	/**
	 * Flips the stored flag (false when unset) and logs the new value.
	 */
	public void toggleCallNotification() {
		final boolean enabled = preferenceUseCase.getBooleanSharedPreference("call_notifications", false);
		this.getEvents().logEvent("call_to_email", "enable", !enabled);
		preferenceUseCase.setSharedPreference("call_notifications", !enabled);
	}
	/**
	 * Same flip-and-log pattern as toggleCallNotification, for the SMS flag.
	 */
	public void toggleSMSNotification() {
		final boolean enabled = preferenceUseCase.getBooleanSharedPreference("sms_notifications", false);
		this.getEvents().logEvent("sms_to_email", "enable", !enabled);
		preferenceUseCase.setSharedPreference("sms_notifications", !enabled);
	}

   /**
    * Marks that an expired dialog was posted, which stops further checkPostExpiredDialog runs in
    * this instance; the dialog's button leads to the paywall.
    */
   private void postExpiredDialog(@StringRes int titleRes, String message, @StringRes int buttonRes) {
		alertDialogBeta = true;
	   this.alertUseCase.postExpiredDialog(titleRes, message, buttonRes, BelroNiaMainActivity.this ::showPaywallFromFrontPageDialog);
    }

    /**
     * Once this flag is set, checkPostExpiredDialog stops querying subscription details on later
     * launches.
     */
    private Unit showPaywallFromFrontPageDialog() {
        this.preferenceUseCase.setSharedPreference("front_page_dialog_shown", true);
        screenNavigator.showPaywallActivity("dialogue", 0, false);
        return Unit.INSTANCE;
    }

    private void postWelcomeTrialDialog() {
		// Reads the grace-period length from remote config as a long and narrows it to int for the
		// welcome dialog.
		final int gracePeriod = (int) firebaseRemoteUseCase.getLong("paywall_grace_period");
		alertUseCase.postWelcomeTrialDialog(gracePeriod);
	}
	private void openPhone(String number, boolean finishOnReturn) {
		screenNavigator.showPhoneActivity(number);
	}

	/**
	 * Every phone-opening path uses this overload, which goes to the phone screen with the given
	 * number.
	 */
	private void openPhone(String number) {
		openPhone(number, false);
	}

	/**
	 * Only END is handled: the dialpad is told the call hung up; other event types are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(PhoneCallEvent e) {
		switch(e.getType()) {
		case END:
			this.dialpadFragment.onPhoneHungup();
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SimCardChangedEvent e) {
		Timber.d("SimCardChangedEvent()");
		finish();
	}
}
