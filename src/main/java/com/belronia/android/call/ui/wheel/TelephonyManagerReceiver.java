package com.belronia.android.call.ui.wheel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import timber.log.Timber;

/**
 * An TelephonyManagerReceiver class processing Intents related to the Telephony Manager.
 */
public class TelephonyManagerReceiver extends BroadcastReceiver {
    /**
     * @param state The current State of the call.
     */
    private static void currentCallState(final Context context, final String state) {
        // The cast assumes the application object is a BelroNiaApplication; any other
        // Application class throws ClassCastException here.
        BelroNiaApplication app = (BelroNiaApplication) context.getApplicationContext();
        PreferenceUseCase preference = app.getComponentRoot().getPreferenceUseCase();
        preference.setSharedPreference("call_state", state);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        // A broadcast without EXTRA_STATE gives null, and that null is still passed on and saved
        // under "call_state".
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Timber.i("onCallStateChanged: " + state + ", extras " + intent.getExtras());
        currentCallState(context, state);
    }
}
