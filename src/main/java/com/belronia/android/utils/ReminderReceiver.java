/*
 * Handles a reminder broadcast by looking up the reminder whose id is in the "reminder" extra,
 * deleting it from the database, showing a notification for its number and flagging the call log
 * for refresh.
 */
package com.belronia.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.data.ReminderItem;
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper;

import java.util.List;

import timber.log.Timber;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.w("ReminderReceiver onReceive:%s", intent.getExtras());
        long id = intent.getLongExtra("reminder", 0);
        // A missing extra reads as 0, so absent or non-positive ids are ignored.
        if (id <= 0) return;
        BelroNiaSQLLiteOpenHelper helper = BelroNiaApplication.getInstance(context).getSqlLiteOpenHelper();
        List<ReminderItem> reminders = helper.readRemindersFromDatabase();
        // Scans every stored reminder; only the first id match is handled, and if none matches
        // nothing happens.
        for (ReminderItem r : reminders) {
            if (r.getId() == id) {
                helper.deleteReminderFromDatabase(r);
                showReminderNotification(context, r);
                ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getPreferenceUseCase().setSharedPreference("call_log_needs_update", true);
                break;
            }
        }
    }

    protected void showReminderNotification(Context context, ReminderItem r) {
        String number = r.getAddress();
        // Without a number no notification is shown, though the reminder has already been deleted.
        if (number == null || number.isEmpty()) return;
        ((BelroNiaApplication) context.getApplicationContext()).getComponentRoot().getNotificationUseCase().showReminderNotification(number);
    }

}
