/*
 * Fills a call row's name and number text views for one item, as an AsyncTask. onPreExecute first
 * looks the number up in the contacts on the calling thread and, on a hit, fills the views and
 * cancels, so AsyncTask delivers onCancelled instead of onPostExecute; otherwise doInBackground
 * repeats the lookup and onPostExecute applies its result. Views and activity are held weakly, and
 * isStillValid drops the work when the name view is gone or its tag no longer equals this item.
 */
package com.belronia.android.ui.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.contact.ContactAccess;
import com.belronia.android.data.CallLogItem;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.data.VoiceItem;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class LoadCallContactDetails extends AsyncTask<Void, Void, ContactDetails> {
  private final WeakReference<TextView> textViewNumberWeakReference;
  private final WeakReference<TextView> textViewWeakReference;
  private final WeakReference<android.app.Activity> activityWeakReference;
  private final VoiceItem item;
  private final ContactAccess contactAccess;

  public LoadCallContactDetails(BaseActivity activity, TextView textView, TextView textView2, VoiceItem item) {
    this.textViewWeakReference = new WeakReference<>(textView);
    this.textViewNumberWeakReference = new WeakReference<>(textView2);
    this.item = item;
    this.activityWeakReference = new WeakReference<>(activity);
    this.contactAccess = activity.getBoundComponentRoot().getContactAccess();
  }

  private EventsUseCase getEvents() {
    BelroNiaApplication application = (BelroNiaApplication) activityWeakReference.get()
        .getApplicationContext();
    return application.getEvents();
  }

  /**
   * A recycled row carries a different tag, so a mismatch cancels the task; an untagged view
   * counts as still valid.
   */
  private boolean isStillValid() {
    TextView textView = textViewWeakReference.get();
    if (textView == null) {
      return false;
    }
    if (textView.getTag() != null) {
      if (!textView.getTag().equals(item)) {
        cancel(true);
        return false;
      }
    }
    return true;
  }

  private void updateNameTextView(ContactDetails contactDetails) {
    if (!isStillValid()) return;

    Activity activity = activityWeakReference.get();

    if (activity == null) {
      return;
    }

    String itemAddress = item.getAddress();
    String prettyNumber = Utils.getPrettyNumber2(activity, itemAddress);

    TextView textView = textViewWeakReference.get();
    TextView numberTextView = textViewNumberWeakReference.get();

    // A saved contact shows its capitalized name and hides the number line.
    if (contactDetails != null) {
      textView.setText(Utils.capitalize(contactDetails.getName()));
      numberTextView.setText(prettyNumber);
      numberTextView.setVisibility(View.GONE);
      return;
    }

    textView.setText(prettyNumber);
    // Without a contact the pretty number is shown first; a name from the item or, failing that,
    // the client's cached lookup may then replace it.
    String lookupName = item.getName();

    if (lookupName == null) {
      lookupName = BelroNiaClient.getInstance().cachedLookupNumber(item.getAddress());
    }

    if (!Utils.isEmpty(lookupName) && item instanceof CallLogItem) {
      // Drop lookup names that only repeat the call's state or country, or look like "xx, yy"
      String lowerCaseLookupName = lookupName.toLowerCase();
      CallLogItem callLogItem = (CallLogItem) item;

      // Because && binds tighter than ||, either the state test or the country test alone is
      // enough; comparisons use the lowercased name, so "Springfield, IL" with state "IL" matches.
      // The second branch needs exactly two comma parts with the second three characters long and
      // starting with a space, as in "austin, tx".
      if (!Utils.isEmpty(callLogItem.getState()) && lowerCaseLookupName.endsWith(", " + callLogItem.getState().toLowerCase())
          || !Utils.isEmpty(callLogItem.getCountry()) && lowerCaseLookupName.startsWith(callLogItem.getCountry().toLowerCase())) {
        lookupName = null;
      } else if (lowerCaseLookupName.split(",").length == 2) {
        if (lowerCaseLookupName.split(
            ",")[1].length() == 3 && lowerCaseLookupName.split(
            ",")[1].charAt(0) == ' ') {
          lookupName = null;
        }
      }
    }

    if (Utils.isEmpty(lookupName)) {
      numberTextView.setVisibility(View.GONE);
    } else {
      textView.setText(Utils.capitalize(lookupName));
      // For US or Canada numbers the number line stays hidden under the name; elsewhere it is
      // shown, and it is hidden again when the pretty number equals the name.
      String countryCode = Utils.getCountryCodeFromNumber(itemAddress);
      // UNITED STATES OR CANADA
      if ("US".equals(countryCode) || "CA".equals(countryCode)) {
        numberTextView.setVisibility(View.GONE);
      } else {
        numberTextView.setVisibility(View.VISIBLE);
      }
      if (prettyNumber.equals(lookupName)) {
        numberTextView.setVisibility(View.GONE);
      } else {
        numberTextView.setText(prettyNumber);
      }
    }
  }

  @Override
  protected void onPreExecute() {
    if (!isStillValid()) {
      cancel(true);
      return;
    }
    ContactDetails contactDetails = contactAccess.queryContactDetails(item.getAddress());

    if (contactDetails != null) {
      updateNameTextView(contactDetails);
      cancel(true);
    }
  }

  @Override
  protected ContactDetails doInBackground(Void... voids) {

    Activity activity = activityWeakReference.get();

    if (activity == null) {
      return null;
    }

    try {
      return contactAccess.queryContactDetails(item.getAddress());
    } catch (Exception e) {
      Timber.e(e, "Error init text view");
      getEvents().logError("Init TextView", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(ContactDetails contactDetails) {
    Activity activity = activityWeakReference.get();

    if (activity == null) {
      return;
    }

    try {
      updateNameTextView(contactDetails);
    } catch (Exception e) {
      Timber.e(e, "Error updating name text view");
      getEvents().logError("updateNameTextView", e);
    }

  }
}
