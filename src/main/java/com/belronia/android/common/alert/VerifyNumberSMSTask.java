/*
 * Runs SMS-based phone number verification for an activity. run shows the spinner and asks the
 * service to send an SMS, tagging the request with an id that is saved in preferences once the
 * reply is OK. The reply reaches onPostExecute, which switches to the UI thread to hide the
 * spinner and then either opens the code-entry dialog or posts a NumberVerifyEvent carrying the
 * error. When the code is sent, the saved id is read and cleared, and SMSVerificationRunnable
 * submits the code and id on a new thread. On success, PostSMSVerification runs on the UI thread,
 * clears the should_verify_number flag and refreshes the stored verification state.
 */
package com.belronia.android.common.alert;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.event.NumberVerifyEvent;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.VerifyNumberUseCase;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.StatusResponse;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.common.alert.AlertUseCase;
import com.belronia.libs.recover.event.EventController;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;
import com.github.ybq.android.spinkit.SpinKitView;

import java.lang.ref.WeakReference;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class VerifyNumberSMSTask {
    /**
     * A weak reference does not keep the activity alive; onSmsRequestResponse, onPostExecute and
     * showWaitingforSMS check for a lost activity, while the service getters call get() directly
     * and need it to still exist.
     */
    private final WeakReference<BaseActivity> activity;
    private final String number;
    private AlertUseCase.Dialog alertDialog;

    VerifyNumberSMSTask(BaseActivity activity, String number) {
        this.activity = new WeakReference<>(activity);
        // The converted number is what the SMS request sends, and retries pass this same stored
        // value into the new task they create.
        this.number = Utils.getInternationalNumber(activity, number);
    }

    /**
     * The request id is stored only when the reply is OK and the activity still exists, so a later
     * code submission pairs with the id that was actually sent. onPostExecute runs in every case,
     * including a null reply.
     */
    private Unit onSmsRequestResponse(final String requestId, final StatusResponse status) {
        // A null response is handled later as a connection failure
        if (status != null && status.isOk() && getActivity() != null) {
            getPreferenceUseCase().setSharedPreference("sms_verify_req_id", requestId);
        }
        onPostExecute(status);
        return Unit.INSTANCE;
    }

    private void retrySmsVerification(final BaseActivity activityRef, View view) {
        getEvents().logEvent("number_verification_sms_retry_snack");
        // A fresh task is created instead of reusing this one, so the retry gets its own request
        // id and its own dialog.
        final VerifyNumberSMSTask task = new VerifyNumberSMSTask(activityRef, number);
        task.run();
    }

    private void doInBackground() {
        // The id is the current clock in milliseconds as a decimal string, so a clock of 123456
        // gives "123456". The lambda captures it, so the callback saves the same id that went to
        // the server.
        final String requestId = String.valueOf(System.currentTimeMillis());
        getServiceUseCase().verifyNumberSMS(number, requestId, status -> onSmsRequestResponse(requestId, status));
    }

    private void showVerificationStatus(final BaseActivity activityRef, final StatusResponse response) {
        // This check comes before the spinner is hidden, so an unauthenticated user sees only the
        // login snackbar and the spinner keeps whatever visibility it had.
        if (Utils.getAccountToken(activityRef) == null) {
            UI.showSnackLong(activityRef, activityRef.getString(R.string.not_authenticated), "Login",
                    view -> UI.startLogin(activityRef, false, false));
            return;
        }
        final ProgressBar progress = (SpinKitView) activityRef.findViewById(R.id.spinkit);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        // A null response means the service gave no answer, so it is shown as a connection
        // failure.
        if (response == null) {
            UI.showSnackLong(activityRef, R.string.unable_to_connect);
            return;
        }
        if (response.isOk()) {
            getEvents().logEvent(EventData.SMS_VERIFICATION_CODE.INSTANCE);
            Timber.i("SMS Verification started");
            showWaitingforSMS(activityRef);
        } else {
            // The failure text is posted through the event controller as a NumberVerifyEvent, so
            // listeners elsewhere can show it.
            final String status = response.getStatus().toMessage();
            getEvents().logEvent(new EventData.SMS_NUMBER_VERIFICATION_ERROR(status));
            getEventController().post(new NumberVerifyEvent(status));
        }
    }

    private BaseActivity getActivity() {
        return activity.get();
    }

    private AlertUseCase getAlertUseCase() {
        // Like the getters below, this calls activity.get() with no null check, so it may only be
        // used while the activity is alive.
        return activity.get().getBoundComponentRoot().getBoundAlertUseCase();
    }

    private EventController getEventController() {
        return activity.get().getComponentRoot().getEventController();
    }

    private EventsUseCase getEvents() {
        BaseActivity activityRef = getActivity();
        BelroNiaApplication app = (BelroNiaApplication) activityRef.getApplicationContext();
        return app.getEvents();
    }

    private PreferenceUseCase getPreferenceUseCase() {
        return activity.get().getComponentRoot().getPreferenceUseCase();
    }

    private ServiceUseCase getServiceUseCase() {
        return activity.get().getComponentRoot().getServiceUseCase();
    }

    private Unit handleNeutralClick(BaseActivity activity) {
        onNeutralButtonClicked(activity);
        return Unit.INSTANCE;
    }

    private Unit handleCancelClick(BaseActivity activity) {
        onCancelButtonClicked(activity);
        return Unit.INSTANCE;
    }

    private Unit handleNegativeClick(BaseActivity activity) {
        onNegativeButtonClicked(activity);
        return Unit.INSTANCE;
    }

    private Unit handlePositiveClick(EditText editVerifyCode, BaseActivity activity) {
        final String text = editVerifyCode.getText().toString();
        onPositiveButtonClick(text, activity);
        return Unit.INSTANCE;
    }

    /**
     * The cancel, negative and neutral handlers all clear the dialog field and delete the saved
     * request id, so an old id is never paired with a code typed later.
     */
    private void onCancelButtonClicked(Activity activityRef) {
        alertDialog = null;
        getEvents().logEvent(EventData.NUMBER_VERIFICATION_CANCELED.INSTANCE);
        getPreferenceUseCase().deleteSharedPreference("sms_verify_req_id");
    }

    private void onNegativeButtonClicked(Activity activityRef) {
        alertDialog = null;
        getEvents().logEvent("number_verification_negative");
        getPreferenceUseCase().deleteSharedPreference("sms_verify_req_id");
    }

    private void onNeutralButtonClicked(BaseActivity activityRef) {
        alertDialog = null;
        getEvents().logEvent(EventData.NUMBER_VERIFICATION_SMS_RETRY.INSTANCE);
        getPreferenceUseCase().deleteSharedPreference("sms_verify_req_id");
        final VerifyNumberSMSTask task = new VerifyNumberSMSTask(activityRef, number);
        // The neutral button starts a whole new request, which sends a new SMS under a new id.
        task.run();
    }

    private void onPositiveButtonClick(String text, BaseActivity activityRef) {
        alertDialog = null;
        getEvents().logEvent(EventData.NUMBER_VERIFICATION_SEND.INSTANCE);

        // The id is read and then deleted before the text is checked, so even an empty code uses
        // it up; the retry snackbar then has to request a new SMS.
        final String requestId = getPreferenceUseCase().getSharedPreference("sms_verify_req_id");
        getPreferenceUseCase().deleteSharedPreference("sms_verify_req_id");

        if (Utils.isEmpty(text)) {
            UI.showSnackLong(activityRef, activityRef.getString(R.string.invalid_code), activityRef.getString(R.string.retry),
                    view -> retrySmsVerification(activityRef, view));
            return;
        }
        // Without a saved id, because the request failed or the id was already used, nothing is
        // submitted and no message is shown.
        if (requestId != null) {
            final SMSVerificationRunnable runnable = new SMSVerificationRunnable(text, requestId, activityRef);
            // The code is submitted on a separate thread, not on the UI thread.
            Utils.startThread(runnable);
        }
    }

    /**
     * Called once the background processing has completed.
     *
     * @param result The result of the background call.
     */
    private void onPostExecute(final StatusResponse result) {
        final BaseActivity activityRef = getActivity();
        // If the activity is gone or finishing, the result is dropped and no UI work runs.
        if (activityRef != null && !activityRef.isFinishing()) {
            activityRef.runOnUiThread(() -> showVerificationStatus(activityRef, result));
        }
    }

    private void onPreExecute() {
        final Activity activityRef = getActivity();
        final AlertUseCase alertUseCase = getAlertUseCase();
        // Open dialogs are cleared before the new request, so an earlier waiting dialog does not
        // stay on screen alongside the new one.
        alertUseCase.clearDialogs();
        final ProgressBar progress = (SpinKitView) activityRef.findViewById(R.id.spinkit);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void showWaitingforSMS(final BaseActivity activityRef) {
        if (activityRef == null || activityRef.isFinishing()) {
            return;
        }
        getEvents().logEvent("wait_number_sms");
        final View view = activityRef.getLayoutInflater().inflate(R.layout.numbers_add_sms_waiting_dlg, null);
        final EditText editVerifyCode = view.findViewById(R.id.editVerifyCode);
        editVerifyCode.setCursorVisible(true);
        editVerifyCode.requestFocus();
        editVerifyCode.performClick();
        editVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Auto-submit fires when the text reaches exactly 4 characters. The null check
                // covers the time before showDialog assigns the field and after any button clears
                // it.
                if (s.length() == 4) {
                    if (alertDialog != null) {
                        alertDialog.performClickOn(AlertUseCase.Button.POSITIVE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // empty
            }
        });
        final ImageView imageView = new ImageView(activityRef);
        imageView.setImageResource(R.drawable.logo_yelo);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The watcher above reads this field, so it can press the positive button only after this
        // assignment.
        alertDialog = getAlertUseCase().showDialog(view)
                .neutral(R.string.retry, () -> handleNeutralClick(activityRef))
                .cancelled(() -> handleCancelClick(activityRef))
                .negative(android.R.string.cancel, () -> handleNegativeClick(activityRef))
                .positive(R.string.send, () -> handlePositiveClick(editVerifyCode, activityRef))
                .dismissed(() -> {
                    // Hiding the keyboard on dismiss balances the forced show after the dialog
                    // opens.
                    Utils.setVisibleSoftKeyboard(activityRef, editVerifyCode, false);
                    return Unit.INSTANCE;
                })
                .show();
        Utils.setVisibleSoftKeyboard(activityRef, editVerifyCode, true);
    }

    /**
     * onPreExecute touches views, so run must be called on the UI thread with a live activity.
     */
    public void run() {
        onPreExecute();
        doInBackground();
    }

    /**
     * Runs on the UI thread after the server accepts the code.
     */
    private static class PostSMSVerification implements Runnable {
        WeakReference<Activity> activityRef;

        PostSMSVerification(final Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private ComponentRoot getComponentRoot() {
            final Activity activity = activityRef.get();
            return ((BelroNiaApplication) activity.getApplicationContext()).getComponentRoot();
        }

        private EventController getEventController() {
            return getComponentRoot().getEventController();
        }

        private PreferenceUseCase getPreferenceUseCase() {
            return getComponentRoot().getPreferenceUseCase();
        }

        private VerifyNumberUseCase getVerifyNumberUseCase() {
            return getComponentRoot().getVerifyNumberUseCase();
        }

        @Override
        public void run() {
            final Activity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            // The flag is cleared and the success message posted before the refresh; when the
            // refresh completes, a NumberVerifyEvent with no message is posted on the default
            // EventBus, whatever the verified value is.
            getPreferenceUseCase().setSharedPreference("should_verify_number", false);
            getEventController().post(new NumberVerifyEvent(activity.getString(R.string.sms_verification_success)));
            getVerifyNumberUseCase().refreshAndStore(verified -> {
                EventBus.getDefault().post(new NumberVerifyEvent());
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Holds the typed code and the request id that was used up, and submits both from a background
     * thread.
     */
    private static class SMSVerificationRunnable implements Runnable {

        @SuppressWarnings("FieldCanBeLocal")
        private final String code;
        private final WeakReference<Activity> activity;
        @SuppressWarnings("FieldCanBeLocal")
        private final String requestId;

        SMSVerificationRunnable(final String code, final String requestId, final Activity activity) {
            this.code = code;
            this.requestId = requestId;
            this.activity = new WeakReference<>(activity);
        }

        /**
         * On success it logs and hands off to PostSMSVerification on the activity's UI thread;
         * otherwise it posts the failure string as a NumberVerifyEvent.
         */
        private Unit onSmsCodeResponse(final Activity activity, final StatusResponse status) {
            if (status.isOk()) {
                getEvents().logEvent(EventData.NUMBER_VERIFICATION_SUCCESS.INSTANCE);
                activity.runOnUiThread(new PostSMSVerification(activity));
            } else {
                getEvents().logEvent(EventData.NUMBER_VERIFICATION_FAILED.INSTANCE);
                getEventController().post(new NumberVerifyEvent(activity.getString(R.string.sms_verification_fail)));
            }
            return Unit.INSTANCE;
        }

        private ComponentRoot getComponentRoot() {
            final Activity activity = this.activity.get();
            return ((BelroNiaApplication) activity.getApplicationContext()).getComponentRoot();
        }

        private EventController getEventController() {
            return getComponentRoot().getEventController();
        }

        private EventsUseCase getEvents() {
            return getComponentRoot().getEvents();
        }

        private ServiceUseCase getServiceUseCase() {
            return getComponentRoot().getServiceUseCase();
        }

        @Override
        public void run() {
            final Activity activity = this.activity.get();
            // If the activity has already been collected, nothing is sent and the code is lost.
            if (activity == null) {
                return;
            }
            getServiceUseCase().verifySMSCode(code, requestId, status -> onSmsCodeResponse(activity, status));
        }
    }
}
