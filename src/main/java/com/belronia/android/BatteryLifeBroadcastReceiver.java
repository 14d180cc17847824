/*
 * Tracks battery level and charging state from battery-change broadcasts in static fields shared
 * by every receiver instance. It also uses those broadcasts, at most once per 30 seconds, to have
 * the Twilio use case check its token when a new token is needed or the phone is offline. Nothing
 * happens without an account token. The first broadcast only records a baseline: the finally block
 * stores level, charging and time, so later broadcasts can compare against them. Twilio helpers
 * are fetched lazily from the application's component root.
 */
package com.belronia.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.call.twilio.TwilioUseCase;
import com.belronia.android.call.twilio.stale.TwilioPhone;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import timber.log.Timber;

public class BatteryLifeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Percentage from the last battery broadcast, or -1 before any broadcast arrives.
     */
    public static int batteryLevel = -1;
    public static boolean batteryCharging = false;
    public static long lastUpdate = 0;
    public static long lastTwilioCheck = 0;
    /**
     * Boxed so that null can mark that no broadcast has been processed yet.
     */
    private static Integer lastLevel;
    private static Boolean lastCharging;
    /**
     * Latches to true once level or charging differs from the previous broadcast; nothing in this
     * class sets it back to false.
     */
    private static boolean sendNextUpdate = false;
    private TwilioPhone twilioPhone = null;
    private TwilioUseCase twilioUseCase;

    private ComponentRoot getComponentRoot(Context context) {
        return ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot();
    }

    /**
     * Cached per receiver instance, so each new instance fetches it from the component root again.
     */
    private TwilioPhone getTwilioPhone(Context context) {
        if (twilioPhone == null) {
            twilioPhone = getComponentRoot(context).getTwilioPhone();
        }
        return twilioPhone;
    }

    private TwilioUseCase getTwilioUseCase(Context context) {
        if (twilioUseCase == null) {
            twilioUseCase = getComponentRoot(context).getTwilioUseCase();
        }
        return twilioUseCase;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String accountToken = Utils.getAccountToken(context);
        if (accountToken == null) return;

        long time = System.currentTimeMillis();

        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            try {
                // Float division keeps fractions before scaling, e.g. level 45 and scale 50 give
                // 45 / 50 * 100 = 90; integer division would give 0.
                batteryLevel = (int) ((float) intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) * 100f);
                // Returns before the charging state is read, but the finally block still runs and
                // stores this level as the baseline.
                if (lastLevel == null) return; // skip first value
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                Timber.i("new battery intent: level = " + batteryLevel + ", charging " + batteryCharging);
                // lastCharging is non-null here because the finally block always sets it together
                // with lastLevel, so both comparisons unbox to value compares.
                sendNextUpdate = sendNextUpdate || (lastLevel != batteryLevel || lastCharging != batteryCharging);

                // The Twilio token check only runs when microphone permission is granted.
                if (Utils.hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
                    PreferenceUseCase preferenceUseCase = ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase();

                    // Throttles to one check per 30000 ms; e.g. checks at 10000 and 35000 are
                    // 25000 apart, so the second is skipped. A lastTwilioCheck of 0 lets the first
                    // check pass.
                    if (time - lastTwilioCheck > 30000) {
                        // The class lock serialises the check across receiver instances, which
                        // share the static timestamps.
                        synchronized (BatteryLifeBroadcastReceiver.class) {
                            if ((getTwilioUseCase(context).getNeedsNewToken() || !getTwilioPhone(context).isDeviceOnline()) && Utils.hasAccount(preferenceUseCase) && Utils.isNetworkAvailable(context)) {
                                // The field is already set, because getTwilioUseCase is always
                                // evaluated as the first operand of the condition.
                                twilioUseCase.checkToken();
                            }
                        }
                        // Updated even when no token check was needed, so the 30 second window
                        // restarts after every pass.
                        lastTwilioCheck = time;
                    } else {
                        Timber.d("Battery receive onReceive: last update skipped " + (time - lastTwilioCheck));
                    }
                }

            } catch (Exception e) {
                // Errors are logged and reported but not rethrown, so the broadcast still
                // completes.
                Timber.e(e, "Battery receiver error");
                ((BelroNiaApplication) context.getApplicationContext()).getEvents().logError("Battery receiver", e);
            } finally {
                // Runs for every battery-change broadcast that passes the account check, including
                // the first-value return and failed ones.
                lastCharging = batteryCharging;
                lastLevel = batteryLevel;
                lastUpdate = time;
            }

        }
    }
}
