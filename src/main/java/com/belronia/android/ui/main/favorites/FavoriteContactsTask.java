/*
 * Loads a list of recent phone numbers in an AsyncTask and fills the main activity's
 * recent-contacts strip with one avatar and first name per number that has contact details.
 * Tapping an entry calls its number. The class keeps static state shared by every instance: the
 * current task, a loaded flag, a loading flag and a Handler for delayed restarts. start launches a
 * new task unless a fresh load has already completed or READ_CONTACTS is missing. startIfChanged
 * resets through clear and then restarts according to the call-log result. The activity is held
 * weakly, so a task that outlives it returns without touching the UI.
 */
package com.belronia.android.ui.main.favorites;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.contact.ContactAccess;
import com.belronia.android.common.picture.PictureRxUseCase;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.ui.main.BelroNiaMainActivity;
import com.belronia.android.ui.main.calllog.data.CallLogQueryResult;
import com.belronia.android.utils.FileUtils;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.BoundCallUseCase;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Loads recent contacts in background. When a snapshot is requested and nothing changed, it restores them
 * from a serialized file, otherwise it queries them again.
 */
public class FavoriteContactsTask extends AsyncTask<Void, Void, List<String>> {
    /**
     * The most recently started task; start cancels it with interruption, while clear cancels it
     * without interruption.
     */
    private static FavoriteContactsTask currentTask;
    /**
     * Set only after a non-snapshot load puts a non-empty list on screen; while it is true, start
     * does nothing until clear resets it.
     */
    private static AtomicBoolean favoriteContactsLoaded = new AtomicBoolean(false);
    /**
     * Set to true in start and reset in onPostExecute's finally block; a cancelled AsyncTask runs
     * onCancelled instead of onPostExecute, so only a task that completes resets it.
     */
    private static AtomicBoolean favoriteContactsLoading = new AtomicBoolean(false);
    /**
     * Holds the delayed restarts posted by startIfChanged, so clear can drop all of them with
     * removeCallbacksAndMessages(null).
     */
    private static Handler changesDisplay = new Handler();
    /**
     * True asks doInBackground to reuse the serialized file when the recents have not changed; it
     * also keeps onPostExecute from marking the load as complete.
     */
    private final boolean snapshot;
    private WeakReference<BelroNiaMainActivity> mainActivityWeakReference;
    private PictureUseCase pictureUseCase;
    private PictureRxUseCase pictureRxUseCase;
    private ContactAccess contactAccess;
    private BoundCallUseCase callUseCase;

    /**
     * The use cases are fetched from the activity on the calling thread and held strongly; only
     * the activity itself is held weakly.
     */
    private FavoriteContactsTask(BelroNiaMainActivity activity, boolean snapshot) {
        this.mainActivityWeakReference = new WeakReference<>(activity);
        this.pictureUseCase = activity.getBoundComponentRoot().getPictureUseCase();
        this.pictureRxUseCase = activity.getBoundComponentRoot().getPictureRxUseCase();
        this.contactAccess = activity.getBoundComponentRoot().getContactAccess();
        this.callUseCase = activity.getBoundComponentRoot().getCallUseCase();
        this.snapshot = snapshot;
    }

    /**
     * Cleans all states of this static class
     */
    public static void clear() {
        Timber.d("clear()");
        if (currentTask != null) {
            currentTask.cancel(false);
            currentTask = null;
        }
        changesDisplay.removeCallbacksAndMessages(null);
        favoriteContactsLoaded.set(false);
    }

    private EventsUseCase getEvents() {
        // Dereferences the weak activity without a null check, so it relies on the activity still
        // existing when it is called.
        return mainActivityWeakReference.get().getEvents();
    }

    /**
     * The avatar target size is 70 dp converted to pixels. If a contact bitmap exists, it is shown
     * and the initials are hidden. Otherwise a coloured circle chosen by colorCircleId is shown
     * with the initials, and both views are passed to pictureRxUseCase with the same size.
     */
    private void setContactImage(ImageView avatarImage, @Nullable TextView initialsText, String number, Activity activity, int colorCircleId) {
        int imageDimen = Utils.convertDpToPixel(activity, 70);
        Bitmap bitmapFromNumber = pictureUseCase.getContactBitmap(number, true, false, imageDimen);
        if (bitmapFromNumber != null) {
            avatarImage.setImageBitmap(bitmapFromNumber);
            if (initialsText != null)
                initialsText.setVisibility(View.GONE);
        } else {
            int imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.image_favorite_size);
            avatarImage.setImageBitmap(pictureUseCase.getBitmapFromXmlResource(pictureUseCase.getContactColoredCircle(colorCircleId), false, imageWidth, imageWidth, 0));
            if (initialsText != null) {
                initialsText.setText(UI.getInitials(activity, number));
                initialsText.setVisibility(View.VISIBLE);
            }
            pictureRxUseCase.setContactBitmapClearInitials(avatarImage, initialsText, number, imageDimen);
        }
    }

    /**
     * Starts the background task to load favorite contacts data
     *
     * @param activity a UI activity
     */
    public static void start(BelroNiaMainActivity activity) {
        // Defaults to a fresh, non-snapshot load.
        start(activity, false);
    }

    /**
     * The running task is captured before clear nulls currentTask. A null cursor starts a fresh
     * load at once. A modified result schedules a fresh start after 500 ms; because each call
     * clears pending callbacks first, a burst of modified results within that window leaves only
     * the last one. An unmodified result with nothing running starts nothing.
     */
    public static void startIfChanged(@Nullable CallLogQueryResult cursor, BelroNiaMainActivity activity) {

        // Always resets first; an unmodified result restarts only a load that was still running,
        // and leaves the loaded flag false for the next start.
        FavoriteContactsTask runningTask = currentTask;
        clear();

        if (cursor == null) {
            start(activity);
            return;
        }

        if (cursor.getWasModified()) {
            changesDisplay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    start(activity);
                }
            }, 500);
        } else if (runningTask != null && runningTask.getStatus() != AsyncTask.Status.FINISHED) {
            // clear has already cancelled runningTask, so this replaces it with a new task in the
            // same snapshot mode.
            start(activity, runningTask.snapshot);
        }
    }

    /**
     * Starts the background task to load favorite contacts data
     *
     * @param activity a UI activity
     * @param snapshot true or false. When true, it restores old file snapshot. When false, it loads fresh data.
     */
    public static void start(BelroNiaMainActivity activity, boolean snapshot) {
        // A completed fresh load wins over everything else, so no new task starts until clear
        // resets the flag.
        if (favoriteContactsLoaded.get()) {
            Timber.i("favorite contacts already loaded");
            return;
        }
        if (!Utils.hasPermissionGranted(activity, Manifest.permission.READ_CONTACTS)) {
            Timber.i("no permissions to load favorite contacts");
            return;
        }
        // The previous task is cancelled with interruption before being replaced, so only the
        // newest task is referenced.
        favoriteContactsLoading.set(true);
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new FavoriteContactsTask(activity, snapshot);
        Utils.startAsyncTask(activity, currentTask, new Void[0]);
    }

    @Override
    protected List<String> doInBackground(Void... params) {

        Timber.i("Loading favorite contacts");

        // A null result here is ignored by onPostExecute, so the UI is left untouched when the
        // activity is gone.
        BelroNiaMainActivity activity = mainActivityWeakReference.get();
        if (activity == null)
            return null;

        RecentUseCase recentUseCase = ((BelroNiaApplication) activity.getApplicationContext()).getComponentRoot().getRecentUseCase();

        // A fresh query runs whenever the recents changed or no snapshot was asked for, and its
        // result is always written to the file so a later snapshot start can read it.
        if (recentUseCase.isChanged() || !snapshot) {
            List<String> results = recentUseCase.queryRecents();
            FileUtils.serializeObject(activity, results, "favorite_contacts");
            return results;
        }

        try {
            // we don't have to reload, let's try from file
            List<String> results = (List<String>) FileUtils.deserializeObject(activity, "favorite_contacts");
            // A missing, empty or unreadable file falls through to a fresh query, so an empty list
            // is never used as a snapshot.
            if (results != null && !results.isEmpty())
                return results;
        } catch (Exception e) {
            Timber.e(e, "Error loading favorite contacts snapshot");
        }

        // it didn't work, query them again
        List<String> results = recentUseCase.queryRecents();
        FileUtils.serializeObject(activity, results, "favorite_contacts");

        return results;
    }

    @Override
    protected void onPostExecute(List<String> numbers) {
        try {
            BelroNiaMainActivity activity = mainActivityWeakReference.get();
            if ((activity == null) || (numbers == null))
                return;

            Timber.i("Applying favorite contacts to UI (" + numbers.size() + ")");

            try {
                View parent = activity.findViewById(R.id.recentContactsParent);
                LinearLayout layout = activity.findViewById(R.id.recentContactsLayout);

                // An empty list hides the whole strip; the loaded flag stays false, so a later
                // start will try again.
                if (numbers.isEmpty()) {
                    Timber.i("No favorite contacts");
                    parent.setVisibility(View.GONE);
                    return;
                } else {
                    // Existing entries are removed first, so a rerun replaces the strip instead of
                    // adding to it.
                    layout.removeAllViews();
                    RecentContactClickListener clickListener = new RecentContactClickListener();
                    int idx = 0;

                    for (String number : numbers) {

                        // Numbers without contact details are skipped, and idx advances only for
                        // the entries shown. For numbers A, B, C where B is unknown, A gets colour
                        // 0 and C gets colour 1.
                        ContactDetails details = contactAccess.queryContactDetails(number);
                        if (details == null) {
                            continue;
                        }

                        View recentContact = activity.getLayoutInflater().inflate(R.layout.recent_contact_layout, layout, false);
                        ImageView avatarImage = recentContact.findViewById(R.id.contactImage);
                        TextView name = recentContact.findViewById(R.id.contactName);
                        TextView initialsText = recentContact.findViewById(R.id.contactImageInitials);

                        name.setText(Utils.capitalize(Utils.firstName(details.getName())));
                        setContactImage(avatarImage, initialsText, number, activity, idx);
                        layout.addView(recentContact);
                        recentContact.setOnClickListener(clickListener);
                        // The click listener reads this tag back to know which number to call.
                        recentContact.setTag(number);
                        idx++;
                    }
                    Timber.i("Done with favorite contacts");
                    parent.setVisibility(View.VISIBLE);
                    // A snapshot result leaves the flag false, so a later start can still replace
                    // it with freshly queried data.
                    if (!snapshot) // if it is not a serialized snapshot
                        favoriteContactsLoaded.set(true); // a full successful load has happened
                }
            } catch (Exception e) {
                // After a failure, entries already added stay in place, the parent's visibility is
                // not changed and the loaded flag stays false.
                getEvents().logError("Favorite Contacts Task", e);
            }
            Timber.i("Favorites ready");

        } finally {
            favoriteContactsLoading.set(false);
        }
    }

    /**
     * One instance is shared by every entry; it logs the event first and then calls the number
     * stored in the tapped view's tag.
     */
    private class RecentContactClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getEvents().logEvent("favorite_contact");
            String number = (String) v.getTag();
            callUseCase.callNumber(number);
        }
    }
}
