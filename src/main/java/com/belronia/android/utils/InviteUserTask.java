/*
 * Sends an invite for a phone number off the main thread and reports the outcome as a toast.
 * onPreExecute shows the progress bar and doInBackground calls the client's inviteUser.
 * onPostExecute hides the bar and picks a message: a connection failure for a null response, a
 * specific message for the "already_invited" and "already_exists" error codes, a generic failure
 * for any other error, or success. The activity and the progress bar are held through weak
 * references.
 */
package com.belronia.android.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.belronia.android.R;
import com.belronia.android.server.endpoint.BelroNiaClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import timber.log.Timber;

public class InviteUserTask extends AsyncTask<Void, Void, JSONObject> {
    private final String number;
    private final WeakReference<Activity> activity;
    private final WeakReference<ProgressBar> progressBar;

    public InviteUserTask(String number, Activity activity, ProgressBar progressBar) {
        this.number = number;
        this.activity = new WeakReference<>(activity);
        this.progressBar = new WeakReference<>(progressBar);
    }

    @Override
    protected void onPreExecute() {
        ProgressBar intermediate = progressBar.get();
        if (intermediate != null) {
            intermediate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        try {
            // Any exception becomes a null result, which onPostExecute reports as a connection
            // failure.
            return BelroNiaClient.getInstance().inviteUser(number);
        } catch (Exception e) {
            Timber.e(e,"Invite error");
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject object) {
        Activity activity = this.activity.get();
        // Changes to the screen happen only while the activity still exists and is not finishing.
        if (activity != null && !activity.isFinishing()) {
            ProgressBar intermediate = progressBar.get();
            if (intermediate != null) {
                intermediate.setVisibility(View.GONE);
            }
            if (object == null) {
                UI.showLongToast(activity, R.string.unable_to_connect);
                return;
            }
            if (!BelroNiaClient.getInstance().isOK(object)) {
                // A response without error_code matches neither known code and gets the generic
                // failure message.
                String errorCode = object.optString("error_code");
                if ("already_invited".equals(errorCode)) {
                    // The number is written into the string resource with String.format.
                    UI.showLongToast(activity, String.format(activity.getString(R.string.user_already_invited), number));
                } else if ("already_exists".equals(errorCode)) {
                    UI.showLongToast(activity, String.format(activity.getString(R.string.user_already_exists), number));
                } else {
                    UI.showLongToast(activity, R.string.unable_to_invite);
                }
                // Every response that is not OK is also passed to handleResponse, after its toast.
                BelroNiaClient.getInstance().handleResponse(object);
            } else {
                UI.showLongToast(activity, String.format(activity.getString(R.string.invited_user), number));
            }
        }
    }
}
