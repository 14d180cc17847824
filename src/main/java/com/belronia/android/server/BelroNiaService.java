/*
 * Android service that takes commands only through start intents and turns them into call,
 * notification, subscription and logging work. Static helpers build intents that carry either an
 * action string or marker extras. onStartCommand sends intents with an action to processAction,
 * where at most one branch runs, and all other intents to processIntent, where each matching extra
 * is handled in turn. The shared foreground notification slot uses id 1 for the online status and
 * id 13 for calls, and on API 28+ both first need FOREGROUND_SERVICE. Collaborators are read from
 * the application's ComponentRoot in onCreate, and network work runs on threads from
 * Utils.startThread.
 */
package com.belronia.android.server;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.call.twilio.TwilioUseCase;
import com.belronia.android.call.twilio.stale.TwilioPhone;
import com.belronia.android.common.CallNavigator;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.feature.billing.BillingUseCase;
import com.belronia.android.grace.GracePeriodHandlingUseCase;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.server.notification.NotificationUseCase;
import com.belronia.android.ui.call.screener.ScreenerActivity;
import com.belronia.android.ui.call.screener.ScreenerController;
import com.belronia.android.ui.logs.service.LogServiceUseCase;
import com.belronia.android.ui.main.BelroNiaMainActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.CallUseCase;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BelroNiaService extends Service {

    /**
     * Static, so one value is shared by every instance; only handleNotification writes it, from
     * twilioPhone.isDeviceOnline, just before building the online notification.
     */
    private static boolean ONLINE = false;
    /**
     * These two strings are set with setAction, so the intents carrying them go through
     * processAction.
     */
    private static final String ACTION_NOTIFICATION_ONGOING = "notification_ongoing";
    private static final String ACTION_NOTIFICATION_SCREENER = "notification_screener";

    /**
     * Extra keys read by processIntent; most are checked with hasExtra, so only their presence
     * matters. EXTRA_NOTIFICATION_SHOW_GRACE and EXTRA_CANCEL_GRACE are used as action strings
     * instead.
     */
    private static final String EXTRA_NUMBER = "number";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_ANSWER = "answer";
    private static final String EXTRA_NOTIFICATION_CALL_CANCEL = "notification_call_cancel";
    private static final String EXTRA_NOTIFICATION_ID = "notification_id";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_NUMBER_CALL = "number_call";
    private static final String EXTRA_NOTIFICATION_SHOW_GRACE = "notification_show_grace";
    private static final String EXTRA_CANCEL_GRACE = "cancel_trace";
    private static final String EXTRA_CALL_NOTIFICATION = "call_notification";
    private static final String EXTRA_DONT_ASK_CONFIG = "dont_ask_config";
    private static final String EXTRA_NOTIFICATION_CANCEL = "notification_cancel";
    private static final String EXTRA_CHECK_SUBSCRIPTION= "check_subscription" ;

    private CallUseCase callUseCase;
    private BillingUseCase billingUseCase;
    private TwilioUseCase twilioUseCase;
    private TwilioPhone twilioPhone;
    private NotificationUseCase notificationUseCase;
    private GracePeriodHandlingUseCase gracePeriodHandlingUseCase;
    private PreferenceUseCase preferenceUseCase;
    private LogServiceUseCase logServiceUseCase;
    private EventsUseCase events;
    /**
     * Built when the service is constructed, so it is bound to that thread's looper;
     * handleNotification's error path posts its toast through it.
     */
    private final Handler handler = new Handler();

    private ComponentRoot componentRoot;
    private CallNavigator callNavigator;

    /**
     * Callback passed to billingUseCase.checkSubscription; it returns Unit because it stands in
     * for a Kotlin function type. Each missing tier clears its own flag, and only when both are
     * missing does the server-side reset start on a worker thread. Example: premium false, lite
     * true clears "subscription" and starts no reset.
     */
    private Unit handleSubscriptionState(BillingUseCase.State state) {
        if (!state.getHasSubscriptionPremium()) preferenceUseCase.setSharedPreference("subscription", false);
        if (!state.getHasSubscriptionLite()) preferenceUseCase.setSharedPreference("subscription_lite", false);

        if (!state.getHasSubscriptionPremium() && !state.getHasSubscriptionLite()) {
            Utils.startThread(() -> resetSubscription());
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs on the worker thread started by hangup: the call is removed from twilioPhone first,
     * then the server is asked to hang it up.
     */
    private void deleteAndHangupCall(String connectionId) {
        twilioPhone.deleteCall(connectionId);
        BelroNiaClient.getInstance().hangupCall(connectionId, null, null, false, false);
    }

    /**
     * This cancels the call notification, id 13, through the use case directly, so it works without
     * starting the service.
     */
    public static void cancelCallNotification(Context context) {
        // Goes through the application's component root, so it needs no running service and no
        // onCreate.
        BelroNiaApplication belroNiaApplication = (BelroNiaApplication) context.getApplicationContext();
        belroNiaApplication.getComponentRoot().getNotificationUseCase().cancel(13);
    }

    /**
     * check subscription and update local status
     */
    private void checkSubscription() {
        // Purchases are synced before the subscription state is checked; the result arrives in
        // handleSubscriptionState.
        billingUseCase.syncPurchases();
        billingUseCase.checkSubscription(this::handleSubscriptionState);
    }

    public static Intent getIntentSubscription(Context context) {
        final Intent intent = new Intent(context, BelroNiaService.class);
        // processIntent only tests whether this key exists, so the stored value does not matter.
        intent.putExtra(EXTRA_CHECK_SUBSCRIPTION, true);
        return intent;
    }

    public static void clearCallNotification(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class );
        intent.putExtra(EXTRA_NOTIFICATION_CALL_CANCEL, true);
        // The intent has no action, so it lands in processIntent, which clears the call
        // notification.
        context.startService(intent);
    }

    private void clearOngoingCallNotification() {
        // The foreground notification is removed first, then id 13 is cleared through the
        // notification use case.
        cancelForegroundService();
        notificationUseCase.clear(13);
    }

    /**
     * Called from a worker thread because it makes a blocking server request. On failure it logs
     * the event and schedules another subscription check, so the reset is tried again later. On
     * success it empties "verified_numbers" in the cached session, if there is one, and deletes
     * the numbers stored in the local database.
     */
    private void resetSubscription() {
        getEvents().logEvent("subscription_reset");
        JSONObject response = BelroNiaClient.getInstance().removeSubscription("");
        if (!BelroNiaClient.getInstance().isOK(response)){
            getEvents().logEvent("subscription_reset_failed");
            billingUseCase.scheduleSubscriptionCheck();
        } else {
            JSONObject session = BelroNiaClient.CURRENT_SESSION;
            if (session != null) {
                try {
                    session.put("verified_numbers", new JSONArray());
                } catch (JSONException ignore) {}
            }
            BelroNiaApplication.getInstance(this).getSqlLiteOpenHelper().deleteNumbersFromDatabase();
        }
    }

    private EventsUseCase getEvents() {
        // Reads from the application each time rather than from the events field, so it does not
        // depend on onCreate having run.
        return ((BelroNiaApplication) getApplicationContext()).getEvents();
    }

    /**
     * @param callerNumber the number to call
     * @return intent that makes this service place the call
     */
    public static Intent getIntentCall(Context context, int notificationId, String callerNumber) {
        // processIntent acts on this only because EXTRA_NUMBER_CALL is true. Example:
        // notificationId 7 with number "123" clears notification 50000, places the call and then
        // clears notification 7.
        Intent intent = new Intent(context, BelroNiaService.class);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_NUMBER_CALL, true);
        intent.putExtra(EXTRA_NUMBER, callerNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getIntentShowGraceNotification(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class);
        // Sent as an action, so processAction handles it with the grace-period use case.
        intent.setAction(EXTRA_NOTIFICATION_SHOW_GRACE);
        return intent;
    }


    public static Intent getIntentCancelGrace(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class);
        intent.setAction(EXTRA_CANCEL_GRACE);
        return intent;
    }


    public static Intent getIntentStopLogging(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class);
        // Action matched literally in processAction, which stops the log service.
        intent.setAction("stop_logging");
        return intent;
    }

    public static Intent getIntentNotification(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class);
        // The presence of this extra makes processIntent run handleNotification again, which
        // updates or removes the online notification.
        intent.putExtra(EXTRA_NOTIFICATION, true);
        return intent;
    }

    public static Intent getIntentDontAsk(Context context) {
        final Intent intent = new Intent(context, BelroNiaService.class);
        // Unlike most keys, this one is read with getBooleanExtra, so it must be true to set the
        // preference.
        intent.putExtra(EXTRA_DONT_ASK_CONFIG, true);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate()");
        // Every collaborator must be assigned before handleNotification, which uses
        // preferenceUseCase, twilioPhone and notificationUseCase; onStartCommand handlers also
        // rely on these fields.
        componentRoot = ((BelroNiaApplication) this.getApplicationContext()).getComponentRoot();
        callUseCase = componentRoot.getCallUseCase();
        billingUseCase = componentRoot.getBillingUseCase();
        callNavigator = componentRoot.getCallNavigator();
        twilioUseCase = componentRoot.getTwilioUseCase();
        twilioPhone = componentRoot.getTwilioPhone();
        notificationUseCase = componentRoot.getNotificationUseCase();
        gracePeriodHandlingUseCase = componentRoot.getGracePeriodHandlingUseCase();
        preferenceUseCase = componentRoot.getPreferenceUseCase();
        logServiceUseCase = componentRoot.getLogServiceUseCase();
        events = componentRoot.getEvents();
        handleNotification();
    }

    @Override
    public void onDestroy() {
        // The service's foreground notification is removed and the shared image cache is cleared
        // as the service shuts down.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        WifiManager.WifiLock wifiManagerWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "BelroNiaWifiLock");
        if (wifiManagerWifiLock.isHeld()) {
            wifiManagerWifiLock.release();
        }
        cancelForegroundService();
        componentRoot.getImageCache().clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand()");
        // The default return value from super is sticky, so the system may restart the service
        // with a null intent; the null check makes such a restart do nothing here.
        if (intent != null) {
            if (intent.getAction() != null) {
                processAction(intent);
            } else {
                processIntent(intent);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void processAction(Intent intent) {
        // At most one branch runs, and unknown actions are ignored.
        String action = intent.getAction();
        if (ACTION_NOTIFICATION_ONGOING.equals(action)) {
            String name = intent.getStringExtra(EXTRA_NAME);
            String phoneNumber = intent.getStringExtra(EXTRA_NUMBER);
            // The tapped notification opens the connected-call screen for this number, and the
            // hangup button uses the connected hangup intent.
            Intent contentIntent = callNavigator.getConnectedIntent(phoneNumber);
            Intent hangupIntent = callNavigator.getConnectedHangupIntent();
            String title = getString(R.string.connected_call);
            showOngoingCallNotification(phoneNumber, name, title, contentIntent, hangupIntent);
        } else if (ACTION_NOTIFICATION_SCREENER.equals(action)) {
            // Needs a "screener_info" extra; the two intents below share all parameters and differ
            // only in the operation: null opens the screener, OP_HANGUP asks it to hang up.
            NotificationUseCase.ScreenerParams screenerParams = (NotificationUseCase.ScreenerParams) intent.getSerializableExtra("screener_info");
            String title = getString(R.string.screening_call);
            Intent contentIntent = callNavigator.getScreenerIntent( new ScreenerController.Params(
                 screenerParams.getCallId(),  screenerParams.getUrl(),  screenerParams.getText(),  screenerParams.getLanguage(),  null, true,false, screenerParams.getContactNumber()));
            Intent hangupIntent = callNavigator.getScreenerIntent( new ScreenerController.Params(
                    screenerParams.getCallId(),  screenerParams.getUrl(),  screenerParams.getText(),  screenerParams.getLanguage(),  ScreenerController.Operation.OP_HANGUP, true,false, screenerParams.getContactNumber()));

            // The contact number fills the callId parameter of showOngoingCallNotification.
            showOngoingCallNotification(screenerParams.getContactNumber(), screenerParams.getContactName(), title, contentIntent, hangupIntent);
        } else if (EXTRA_NOTIFICATION_SHOW_GRACE.equals(action)) {
            gracePeriodHandlingUseCase.handleGraceNotification();
        } else if (EXTRA_CANCEL_GRACE.equals(action)) {
            // The cancel-grace action turns off event tracing.
            events.setTracingEnabled(false);
        } else if ("stop_logging".equals(action)) {
            logServiceUseCase.stop();
        }
    }
    private void processIntent(Intent intent) {

        // The checks below are separate ifs in a fixed order, so one intent can trigger several
        // steps; for example "hangup" plus EXTRA_CHECK_SUBSCRIPTION checks the subscription first
        // and then hangs up.
        if (intent.hasExtra(EXTRA_NOTIFICATION) || intent.hasExtra(EXTRA_NOTIFICATION_CANCEL)) {
            handleNotification();
        }

        if (intent.hasExtra(EXTRA_NOTIFICATION_CALL_CANCEL)) {
            clearOngoingCallNotification();
        }

        if (intent.hasExtra("screener_params")) {
            // Reopens the screener screen with the parameters carried by the intent.
            recover((ScreenerController.Params)intent.getSerializableExtra("screener_params"));
        }

        if (intent.hasExtra(EXTRA_CHECK_SUBSCRIPTION)) {
            checkSubscription();
        }

        //
        // Do Hangup
        //
        if (intent.hasExtra("hangup")) {
            String callId = intent.getStringExtra("hangup");
            hangup(callId);
        }

        if (intent.getBooleanExtra(EXTRA_DONT_ASK_CONFIG, false)) {
            preferenceUseCase.setSharedPreference("dont_ask_config", true);
        }

        // The name and number are read with the literal keys "name" and "number", which equal
        // EXTRA_NAME and EXTRA_NUMBER; answer defaults to false.
        if (intent.hasExtra("notification_in")) {

            String name = intent.getStringExtra("name");
            String number = intent.getStringExtra("number");
            boolean answer = intent.getBooleanExtra(EXTRA_ANSWER, false);
            showIncomingCallNotification(number, name, answer);
        }
        if (intent.hasExtra("register")) {

            twilioUseCase.register();
        }

        if (intent.hasExtra("disconnect")) {
            twilioUseCase.disconnect();
        }
        // Notification 50000 is always cleared for a call request; the call is placed only for a
        // non-null, non-empty number, and an id of 0 means there is no extra notification to
        // clear.
        boolean doCall = intent.getBooleanExtra(EXTRA_NUMBER_CALL,false);
        if (doCall) {
            notificationUseCase.clear(50000);
            String number = intent.getStringExtra(EXTRA_NUMBER);
            if (number != null && number.length() > 0) {
                UI.showShortToast(getApplicationContext(), R.string.connecting_call);
                callUseCase.sendCallCommand(number);
            }
            int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID,0);
            if (notificationId != 0) notificationUseCase.clear(notificationId);
            UI.hideNotificationBar(this);
        }

        if (intent.hasExtra(EXTRA_CALL_NOTIFICATION)) {
            // Default -1 and the positive check mean that a missing or zero id clears nothing.
            int notificationId = intent.getIntExtra(EXTRA_CALL_NOTIFICATION, -1);
            if (notificationId > 0) notificationUseCase.clear(notificationId);
        }
    }

    private void recover(ScreenerController.Params params) {
        // Starts the screener activity from the service context with the given parameters.
        startActivity(ScreenerActivity.Companion.getIntent(this, params));
    }

    private void requestServiceForegroundPermission() {
        // Permission is requested only while BelroNiaMainActivity is in front and on API 28+;
        // otherwise nothing is requested and the caller just returns without a notification.
        // Request code 1011 identifies the result.
        if (UI.getCurrentActivity() instanceof BelroNiaMainActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String permission = Manifest.permission.FOREGROUND_SERVICE;
                UI.getCurrentActivity().requestPermissions(new String[]{permission}, 1011);
            }
        }

    }

    private void showOngoingCallNotification(String callId, String displayName, String message, Intent contentIntent, Intent hangupIntent) {
        // Without FOREGROUND_SERVICE on API 28+ no notification is shown at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
            requestServiceForegroundPermission();
            Timber.w("handleNotification: missing permission FOREGROUND_SERVICE");
            return;
        }
        Notification notification = notificationUseCase.getOngoingCallNotification(callId, displayName, message, contentIntent, hangupIntent);
        // Id 13 is shared with the incoming-call notification, so the old one is cleared before
        // startForeground makes id 13 the service's foreground notification.
        notificationUseCase.clear(13);
        startForeground(13, notification);
    }

    public static void startDisconnect(Context context, String callId) {
        Intent intent = new Intent(context, BelroNiaService.class );
        intent.putExtra("disconnect", true);
        // Stores the call id under "reg"; processIntent acts only on "disconnect".
        intent.putExtra("reg", callId);
        context.startService(intent);
    }

    void cancelForegroundService() {
        // Passing true also removes the notification shown with startForeground.
        stopForeground(true);
    }


    public static void startNotification(Context context) {
        Intent intent = getIntentNotification(context);
        context.startService(intent);
    }

    public static void startOngoingCall(Context context, String number, String name) {
        Intent intent = new Intent(context, BelroNiaService.class);
        intent.setAction(ACTION_NOTIFICATION_ONGOING);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.putExtra(EXTRA_NAME, name);
        context.startService(intent);
    }

    public static void startScreenerCallNotification(Context context, NotificationUseCase.ScreenerParams params) {
        Intent intent = new Intent(context, BelroNiaService.class);
        intent.setAction(ACTION_NOTIFICATION_SCREENER);
        intent.putExtra("screener_info", params);
        context.startService(intent);
    }

    public void handleNotification() {
        try {
            // Order matters: the preference is checked first, and when it is off the foreground
            // notification is removed even without the permission. Only after the permission check
            // is ONLINE refreshed and used for foreground notification id 1.
            if (!preferenceUseCase.getBooleanSharedPreference("show_notification", false)) {
                cancelForegroundService();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
                requestServiceForegroundPermission();
                Timber.w("handleNotification: missing permission FOREGROUND_SERVICE");
                return;
            }
            ONLINE = twilioPhone.isDeviceOnline();
            startForeground(1, notificationUseCase.getOnlineNotification(ONLINE));
        } catch (Exception e) {
            // Any failure is logged and a long toast is posted through handler, so it appears on
            // the handler's thread.
            getEvents().logError("Notification Error", e);
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UI.showLongToast(BelroNiaService.this, R.string.service_running);
                    }
                });
            } catch (Exception ex) {
                // This logs the first exception, e, not ex.
                getEvents().logError("call_assistant Service Notification Error", e);
            }
        }
    }

    public void hangup(String call) {
        // The notification is cleared at once on the calling thread, while the server hangup runs
        // on a worker thread.
        clearOngoingCallNotification();
        Utils.startThread(() -> deleteAndHangupCall(call));
    }

    void showIncomingCallNotification(String number, String name, boolean accepted) {
        // The permission check comes before the empty-number check, so a missing permission may
        // trigger a request even when no notification would be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !Utils.hasPermissionGranted(this, Manifest.permission.FOREGROUND_SERVICE)) {
            requestServiceForegroundPermission();
            Timber.w("handleNotification: missing permission FOREGROUND_SERVICE");
            return;
        }
        if (Utils.isEmpty(number)) return;
        // The content intent is built with a null number, while the answer intent carries the
        // caller's number.
        Intent contentIntent = callNavigator.getConnectedIntent(null);
        Intent hangupIntent = callNavigator.getConnectedHangupIntent();
        Intent answerIntent = callNavigator.getAnswerIntent(number);
        Notification notification = notificationUseCase.getIncomingCallNotification(number, name, accepted, contentIntent, hangupIntent, answerIntent);
        notificationUseCase.clear(13);
        startForeground(13, notification);
    }

    public static Intent getIntentRegister(Context context) {
        Intent intent = new Intent(context, BelroNiaService.class);
        // processIntent checks only the presence of "register" and then registers through
        // twilioUseCase.
        intent.putExtra("register", true);
        return intent;
    }

    public static Intent getStartHangupCall(Context context, String call) {
        Intent intent = new Intent(context, BelroNiaService.class);
        // The value of "hangup" is the call id that processIntent passes to hangup.
        intent.putExtra("hangup", call);
        return intent;
    }
}
