/*
 * On a boot-completed broadcast, logs a start-on-boot event and asks the application to resume
 * call listening if needed. Errors from that call are logged and swallowed; any other action is
 * ignored. Objects.equals lets a broadcast with a null action pass without an exception.
 */
package com.belronia.android.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.party.events.EventsUseCase;

import java.util.Objects;

import timber.log.Timber;

public class BelroNiaBootListener extends BroadcastReceiver {

  private EventsUseCase getEvents(Context context) {
    return ((BelroNiaApplication) context.getApplicationContext()).getEvents();
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
      getEvents(context).logEvent("start_on_boot");
      try {
        ((BelroNiaApplication) context.getApplicationContext()).listenCallsIfNeeded();
      } catch (Exception e) {
        Timber.e(e, "Boot error");
      }
    }
  }
}
