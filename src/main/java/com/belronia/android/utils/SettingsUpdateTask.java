/*
 * Sends a settings update to the server in the background while a spinner shows in the activity,
 * then hides the spinner and, if the server reply is not OK, inverts the given switch's checked
 * state. The calls follow AsyncTask order: onPreExecute and onPostExecute on the UI thread,
 * doInBackground off it.
 */
package com.belronia.android.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds the activity and switch weakly so a running task does not keep them alive; the callback is
 * held strongly, since callers pass it inline and nothing else keeps it. Only params[0] is sent;
 * the result is the server reply or null.
 */
public class SettingsUpdateTask extends AsyncTask<JSONObject, Integer, JSONObject> {
    private final WeakReference<Activity> activity;
    private final WeakReference<SwitchCompat> button;
    private final Runnable postExecuteRunnable;

    public SettingsUpdateTask(Activity a, SwitchCompat button, Runnable postExecuteRunnable) {
        activity = new WeakReference<>(a);
        this.button = new WeakReference<>(button);
        this.postExecuteRunnable = postExecuteRunnable;
    }

    /**
     * Assumes the activity is still referenced; it is only called from catch blocks reached after
     * a non-null check.
     */
    private EventsUseCase getEvents() {
        return ((BelroNiaApplication) activity.get().getApplicationContext()).getEvents();
    }

    @Override
    public void onPreExecute() {
        Activity a = activity.get();
        if (a == null) return;
        try {
            // A SwipeRefreshLayout takes precedence; the progress bar is only shown when the
            // layout has no such view.
            final SwipeRefreshLayout swipeRefreshLayout = a.findViewById(R.id.swipeRefreshLayout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                View view = a.findViewById(R.id.progressBar);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            getEvents().logError("Update Settings run PreExecute Error", e);
            Timber.e(e, "Update Settings run PreExecute Error");
        }
    }

    @Override
    protected JSONObject doInBackground(JSONObject... params) {
        // Skips the network call once the activity is gone, returning null.
        if (activity.get() == null) return null;
        try {
            // Any client exception is logged and turns into a null result that onPostExecute
            // passes to isOK.
            return BelroNiaClient.getInstance().updateSettings(params[0]);
        } catch (Exception e) {
            Timber.e(e, "Settings update error");
        }
        return null;
    }

    @Override
    public void onPostExecute(JSONObject result) {
        Activity a = activity.get();
        // Returning here also skips postExecuteRunnable, so the callback only runs while the
        // activity is still alive.
        if (a == null) return;
        try {
            final SwipeRefreshLayout swipeRefreshLayout = a.findViewById(R.id.swipeRefreshLayout);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                View view = a.findViewById(R.id.progressBar);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            if (!BelroNiaClient.getInstance().isOK(result)) {
                // Only reached when isOK rejects the reply; a switch that has been collected is
                // left alone.
                SwitchCompat b = button.get();
                if (b != null) {
                    b.setChecked(!b.isChecked());
                }
            }
        } catch (Exception e) {
            getEvents().logError("PostExecute Error", e);
            Timber.e(e, "PostExecute Error");
        } finally {
            // The finally block runs the callback even when the UI updates above throw.
            if (postExecuteRunnable != null) {
                postExecuteRunnable.run();
            }
        }
    }
}
