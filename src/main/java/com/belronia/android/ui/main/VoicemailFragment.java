/*
 * Shows the user's voicemails in a swipe-to-refresh list, filled first from the local SQLite copy
 * and then from the server. Loading, deleting and marking all as read each run through a small
 * static task object that holds the fragment, calls ServiceUseCase, and hands the result back to
 * the UI thread before changing the adapter's item list. That item list is the state the fragment
 * and its tasks share. Long-pressing a contact picture toggles an item's selection, which
 * recolours the host menu until the back key clears it. onCreate must run before onCreateView,
 * because the view code uses the adapter and use cases it obtains; onCreateView registers for
 * EventBus and preference changes, and onDestroyView unregisters both.
 */
package com.belronia.android.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.contact.BoundContactAccess;
import com.belronia.android.common.contact.ContactAccess;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.common.video.VideoCallUseCase;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.di.BoundComponentRoot;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.event.VoicemailEvent;
import com.belronia.android.feature.FeatureUseCase;
import com.belronia.android.feature.data.Feature;
import com.belronia.android.module.ModuleUseCase;
import com.belronia.android.module.di.VideoModule;
import com.belronia.android.party.events.EventData;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.StatusResponse;
import com.belronia.android.server.endpoint.data.VoicemailResponse;
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper;
import com.belronia.android.ui.BelroNiaRowSwipeListener;
import com.belronia.android.ui.NpaLinearLayoutManager;
import com.belronia.android.ui.ScrollingDetector;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.main.common.BackPressListener;
import com.belronia.android.ui.menu.MenuClickListener;
import com.belronia.android.ui.playback.PlaybackActivity;
import com.belronia.android.ui.playback.RecordWizardActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.BoundCallUseCase;
import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class VoicemailFragment extends CallLogBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, BackPressListener {

    /**
     * Held by LoadVoicemailTask while it handles a server response, so two responses never run
     * their database rewrite and list update at the same time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Handed to the BelroNiaRowSwipeListener of each row that has a swipe layout, so all rows
     * share one reference. It is reset to null whenever the list view is rebuilt, because the old
     * rows are gone.
     */
    private final AtomicReference<SwipeLayout> currentSwipeLayout = new AtomicReference<SwipeLayout>();
    /**
     * Positions that have been bound at least once, each held only once. Cleared when the view is
     * rebuilt and whenever freshly loaded items replace or extend the list.
     */
    private final List<Integer> animationList = new ArrayList<>();
    private BoundCallUseCase callUseCase;
    private ModuleUseCase moduleUseCase;
    private BoundContactAccess contactAccess;
    private ServiceUseCase serviceUseCase;
    /**
     * Cancelled and replaced in onCreateView and cancelled then nulled in onDestroyView, so at
     * most one Timer from this fragment is alive at a time.
     */
    private Timer timer = null;
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    /**
     * True while at least one item is selected. updateSelectedView sets it; back press,
     * resetSelected and a finished delete clear it.
     */
    private boolean selectModeOn = false;
    /**
     * Row and voicemail captured when the context menu is built; onContextItemSelected acts on
     * them once the user picks an entry.
     */
    private View currentListItem;
    private VoicemailItem currentVoicemail;
    private VoicemailAdapter voicemailAdapter;
    private View voicemailsView;

    /**
     * Transcription text colour captured from the first row that shows a transcription, before any
     * row is recoloured red. Subscribed rows are set back to it, which matters because row views
     * are recycled.
     */
    private Integer defaultTextColor;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity activity;
    private VideoModule videoModule;
    private PictureUseCase pictureUseCase;
    private BoundScreenNavigator screenNavigator;
    private FeatureUseCase featureUseCase;

    /**
     * Returns Unit because it serves as the Kotlin lambda behind the dialog's positive button.
     */
    private Unit runDeleteVoicemailTask(VoicemailItem voicemailItem) {
        new DeleteVoicemailTask(this).run(voicemailItem);
        return Unit.INSTANCE;
    }

    /**
     * Counts items whose read flag is exactly FALSE; a null flag is not counted. For example,
     * flags false, true and null give 1. It iterates over a copy of the list, stores the count
     * under "new_voicemail" and then updates the badge.
     */
    private void checkNewVoicemails() {
        int newCount = 0;
        for (VoicemailItem voicemailItem : new ArrayList<>(voicemailAdapter.items)) {
            if (Boolean.FALSE.equals(voicemailItem.getRead())) {
                newCount++;
            }
        }
        getComponentRoot().getPreferenceUseCase().setSharedPreference("new_voicemail", newCount);

        Utils.updateBadge(activity);
    }

    /**
     * Asks for confirmation first. Only the yes button starts DeleteVoicemailTask; cancel returns
     * Unit and does nothing else.
     */
    private void deleteVoicemail(final VoicemailItem voicemailItem) {
        BoundComponentRoot root = getBoundComponentRoot();
        root.getBoundAlertUseCase()
                .showDialog(R.string.voicemail, R.string.delete_item, R.drawable.voicemails_list_white)
                .positive(android.R.string.yes, () -> runDeleteVoicemailTask(voicemailItem)).negative(android.R.string.cancel, () -> Unit.INSTANCE).show();
    }

    /**
     * Inflates the list, wires pull-to-refresh to refreshVoicemails, and starts a server load only
     * on the first build (voicemailsView still null) and only with network. It then shows the
     * database copy straight away. The adapter is attached before loadFromDB so that its
     * notifyDataSetChanged reaches this list.
     */
    private View getFragmentView(final LayoutInflater inflater, final ViewGroup container) {
        final View listView = inflater.inflate(R.layout.recycler, container, false);

        swipeRefreshLayout = listView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView list = listView.findViewById(R.id.listView);
        swipeRefreshLayout.setOnRefreshListener(this::refreshVoicemails);
        list.setOnTouchListener(scrollingDetector);

        list.setLayoutManager(new NpaLinearLayoutManager(activity));

        if (voicemailsView == null && Utils.isNetworkAvailable(activity)) {
            new LoadVoicemailTask(this).run();
        }

        UI.configureTabletView(activity, listView.findViewById(R.id.listViewLayout), R.id.listView);

        currentSwipeLayout.set(null);
        list.setAdapter(voicemailAdapter);
        loadFromDB();
        return listView;
    }

    /**
     * Reads the stored voicemails, sorts them newest first, collapses every item and redraws. If
     * the helper is null nothing changes. Any exception is logged and leaves the list as it was.
     */
    private void loadFromDB() {
        try {
            BelroNiaSQLLiteOpenHelper sqLiteOpenHelper = BelroNiaApplication.getInstance(activity).getSqlLiteOpenHelper();
            if (sqLiteOpenHelper != null) {
                List<VoicemailItem> voicemailItems = sqLiteOpenHelper.readVoicemailsFromDatabase();
                sortVoicemails(voicemailItems);
                voicemailAdapter.setItems(voicemailItems);
                for (VoicemailItem item : voicemailAdapter.items) {
                    item.setExpanded(false);
                }
                voicemailAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            getEvents().logError("Voicemail loadFromDB", e);
        }
    }

    /**
     * Orders items newest first using VoicemailItemComparator.
     */
    private void sortVoicemails(List<VoicemailItem> items) {
        Collections.sort(items, new VoicemailItemComparator());
    }

    /**
     * Reads the item from the row's tag; an untagged row is ignored. For an unselected item it
     * hides the tick and fades the picture back in, and if no other item is selected it restores
     * the menu and leaves select mode. For a selected item it fades the picture out and shows the
     * tick once that animation ends. The menu is switched only on entering select mode, so
     * selecting a second item does not redo it.
     */
    private void updateSelectedView(final View view) {
        VoicemailItem voicemailItem = (VoicemailItem) view.getTag();
        if (voicemailItem == null) return;
        if (!voicemailItem.isSelected()) {
            view.findViewById(R.id.imageSelected).setVisibility(View.GONE);
            AnimationUtils.applyFadeInAndZoomAnimation(view.findViewById(R.id.contactImageLayout), 250, false);
            if (selectModeOn && !checkSelected()) {
                UI.resetMenu(activity);
                selectModeOn = false;
            }
        } else {
            Animation fadeOut = AnimationUtils.applyFadeOutAndZoomOutAnimation(view.findViewById(R.id.contactImageLayout), 250, true);
            fadeOut.setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation anim) {
                    ImageView imageSelected = view.findViewById(R.id.imageSelected);
                    imageSelected.setImageBitmap(pictureUseCase.getResourceBitmap(R.drawable.selected_list));
                    imageSelected.setVisibility(View.VISIBLE);
                }
            });
            if (!selectModeOn) {
                UI.updateMenu(activity, R.color.fab_delete, R.drawable.ic_outlined_delete_24px);
            }
            selectModeOn = true;
        }
    }

    /**
     * True as soon as one item is selected; false for an empty list.
     */
    boolean checkSelected() {
        for (VoicemailItem item : voicemailAdapter.getItems()) {
            if (item.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the back key only in select mode, clearing every selection and restoring the menu.
     * Otherwise it returns false so the host handles back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (selectModeOn) {
            resetSelected();
            selectModeOn = false;
            UI.resetMenu(activity);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            // Group 10 and item ids 1, 2, 3 and 5 must match those added in onCreateContextMenu.
            // Entries from other groups, and any click that throws after the error is logged, fall
            // through to the superclass.
            if (10 == item.getGroupId()) {
                if (item.getItemId() == 2) {
                    if (currentVoicemail != null) {
                        deleteVoicemail(currentVoicemail);
                    }
                } else if (item.getItemId() == 1) {
                    if (currentVoicemail != null) {
                        Utils.showPhone(activity, currentVoicemail.getFrom());
                    }
                } else if (item.getItemId() == 3) {
                    // Both fields are set together in onCreateContextMenu from a row tagged with a
                    // VoicemailItem, so a non-null row means the voicemail is set too.
                    if (currentListItem != null) {
                        // Play opens the playback screen for the chosen voicemail directly.
                        new PlaybackClickListener(currentVoicemail, true).onClick(currentListItem);
                    }
                } else if (item.getItemId() == 5) {
                    if (currentVoicemail != null) {
                        callUseCase.callNumber(currentVoicemail.getFrom());
                    }
                }
                return true;
            }
        } catch (Exception e) {
            Timber.e(e, "Error handling context item click");
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Captures the activity and pulls dependencies from the application-wide root and the
     * activity-bound root. The adapter is created here rather than in onCreateView, so it and its
     * items survive view rebuilds.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getAct();
        // Assumes the application is BelroNiaApplication and the host is a BaseActivity. Any
        // other type fails the cast.
        BelroNiaApplication application = (BelroNiaApplication) getActivity().getApplicationContext();
        ComponentRoot root = application.getComponentRoot();
        BoundComponentRoot boundRoot = ((BaseActivity) getActivity()).getBoundComponentRoot();
        featureUseCase = root.getFeatureUseCase();
        pictureUseCase = boundRoot.getPictureUseCase();
        contactAccess = boundRoot.getBoundContactAccess();
        screenNavigator = boundRoot.getScreenNavigator();
        moduleUseCase = boundRoot.getModuleUseCase();
        videoModule = root.getVideoModule();
        callUseCase = boundRoot.getCallUseCase();
        serviceUseCase = root.getServiceUseCase();
        this.voicemailAdapter = new VoicemailAdapter();
    }

    /**
     * Only rows tagged with a VoicemailItem get a menu, so the empty placeholder row, which is
     * never tagged, gets none. The header shows the contact's name when the number matches a
     * contact, and the raw number otherwise.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!(v.getTag() instanceof VoicemailItem)) return;
        currentListItem = v;
        currentVoicemail = (VoicemailItem) v.getTag();
        ContactDetails contactDetails = contactAccess.queryContactDetails(currentVoicemail.getFrom());
        if (contactDetails != null) {
            menu.setHeaderTitle(contactDetails.getName());
        } else {
            menu.setHeaderTitle(currentVoicemail.getFrom());
        }
        // All four entries share order 0, so they appear in the order they are added. Their ids
        // are the ones onContextItemSelected switches on.
        menu.add(10, 3, 0, R.string.play_voicemail);
        menu.add(10, 5, 0, R.string.call_number);
        menu.add(10, 1, 0, R.string.use_number);
        menu.add(10, 2, 0, R.string.delete_voicemail);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.voicemail, menu);
        } catch (Exception e) {
            Timber.e(e, "onCreateOptionsMenu");
        }
    }

    /**
     * Before building a new view it clears the drawables of any previous view and resets select
     * mode, the scroll detector and the bound positions, so no state from old rows carries over.
     * EventBus rejects a second registration of the same subscriber, so this depends on
     * onDestroyView having unregistered the previous view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        final Context context = inflater.getContext();

        if (voicemailsView != null) {
            UI.nullViewDrawablesRecursive(voicemailsView);
        }
        selectModeOn = false;

        scrollingDetector.reset();
        animationList.clear();

        voicemailsView = getFragmentView(inflater, container);

        if (timer != null) {
            timer.cancel();
        }

        EventBus.getDefault().register(this);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        timer = new Timer();
        return voicemailsView;
    }

    /**
     * Undoes everything onCreateView set up: releases the view's drawables, drops the view
     * reference so the next build counts as a first build, unregisters both listeners and stops
     * the timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (voicemailsView != null) {
            UI.nullViewDrawablesRecursive(voicemailsView);
            voicemailsView = null;
        }
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Delivered on the main thread, so refreshVoicemails can touch the spinner and views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final VoicemailEvent event) {
        refreshVoicemails();
    }

    /**
     * Mark-all-as-read runs ReadAllVoicemailTask, which reloads the list once it succeeds;
     * greeting opens the recording wizard. Any other item returns false so others can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_mark_all_as_read) {
            new ReadAllVoicemailTask(this).run();
            return true;
        } else if (item.getItemId() == R.id.action_greeting) {
            RecordWizardActivity.Companion.newInstance(activity);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A change to "login_time" reloads incrementally. A "voicemails_needs_update" set to true
     * reloads and is then written back to false; that write fires this listener again, but
     * getBoolean then returns false, so it does not loop.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        if ("login_time".equals(key)) {
            new LoadVoicemailTask(this, false).run();
        }
        if ("voicemails_needs_update".equals(key) && sharedPreferences.getBoolean(key, false)) {
            new LoadVoicemailTask(this, false).run();
            getComponentRoot().getPreferenceUseCase().setSharedPreference(key, false);
        }
    }

    /**
     * Does nothing while the fragment has no activity. Without an account token it only stops the
     * spinner. Without network it shows a snackbar whose retry button calls this method again and
     * stops the spinner. Otherwise it logs the refresh and starts an incremental load.
     */
    public void refreshVoicemails() {
        if (activity == null) {
            return;
        }
        if (!Utils.checkAccountToken(activity)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        if (!Utils.isNetworkAvailable(activity)) {
            View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            UI.showSnackLong(rootView,
                    activity.getString(R.string.no_internet),
                    activity.getString(R.string.retry),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refreshVoicemails();
                        }
                    });
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        getEvents().logEvent("voicemail_refresh");
        new LoadVoicemailTask(this).run();
    }

    /**
     * Clears every item's selection and redraws. It does not restore the menu; onBackPressed does
     * that itself.
     */
    public void resetSelected() {
        selectModeOn = false;
        for (VoicemailItem item : voicemailAdapter.getItems()) {
            item.setSelected(false);
        }
        voicemailAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches voicemails newer than the newest one shown, or from 0 when refresh is true. Each
     * response is written to the database and then merged into or replaces the adapter's list on
     * the UI thread. The spinner is shown before the request and hidden when the result arrives.
     */
    private static class LoadVoicemailTask {
        /**
         * When true, since stays 0, so the whole stored range is rewritten and the list is
         * replaced rather than merged.
         */
        private boolean refresh = false;
        /**
         * Date of the newest shown item at the start of run, or 0. It sets both the database range
         * that gets deleted and the choice between merging and replacing the list.
         */
        private long since;
        private VoicemailFragment voicemailFragment;

        private LoadVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        private LoadVoicemailTask(VoicemailFragment voicemailFragment, boolean refresh) {
            this.refresh = refresh;
            this.voicemailFragment = voicemailFragment;
        }

        /**
         * Server callback. The lock stops two overlapping loads from interleaving their database
         * delete/insert and list updates. Only an OK response has its items applied, and any
         * exception is logged rather than thrown. The spinner is hidden in every case.
         */
        private Unit onVoicemailResponse(VoicemailResponse response) {
            voicemailFragment.lock.lock();
            try {
                if (response.isOk()) {
                    onPostExecute(processVoicemailResponse(response));
                } else {
                    onPostExecute(null);
                }
            } catch (Exception e) {
                voicemailFragment.getEvents().logError("voicemail_inner", "Load voicemail inner", e);
                onPostExecute(null);
            } finally {
                voicemailFragment.lock.unlock();
            }
            return Unit.INSTANCE;
        }

        private ContactAccess getContactAccess() {
            return voicemailFragment.contactAccess;
        }

        private ServiceUseCase getServiceUseCase() {
            return voicemailFragment.serviceUseCase;
        }

        /**
         * Returns at once if the fragment has lost its activity. Otherwise the spinner is hidden
         * first, and a null list, from a failure or an empty response, leaves the current items
         * alone.
         */
        private void onPostExecute(@Nullable final List<VoicemailItem> items) {
            final Activity activity = voicemailFragment.activity;
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(this::hideRefreshing);
            if (items == null) {
                return;
            }
            activity.runOnUiThread(() -> applyLoadedVoicemails(items));
        }

        /**
         * When since is above 0 the new items are merged, skipping equal ones; otherwise they
         * replace the list. For example, with the newest shown item dated 1000, since is 1000, and
         * two newer items returned by the server are appended, then sorted to the top. Every item
         * is collapsed, the list redrawn and the unread count recomputed.
         */
        private void applyLoadedVoicemails(List<VoicemailItem> items) {
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(false);
            }
            voicemailFragment.animationList.clear();
            if (since > 0) {
                voicemailFragment.voicemailAdapter.addItems(items);
            } else {
                voicemailFragment.voicemailAdapter.setItems(items);
            }
            voicemailFragment.sortVoicemails(voicemailFragment.voicemailAdapter.items);
            for (VoicemailItem item : voicemailFragment.voicemailAdapter.items) {
                item.setExpanded(false);
            }
            voicemailFragment.voicemailAdapter.notifyDataSetChanged();
            voicemailFragment.checkNewVoicemails();
        }

        private void hideRefreshing() {
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * Shows the spinner on the UI thread. Without an activity it goes to onPostExecute(null),
         * which also returns at once, so nothing is touched.
         */
        private void onPreExecute() {
            final Activity activity = voicemailFragment.activity;
            if (activity == null) {
                onPostExecute(null);
                return;
            }
            activity.runOnUiThread(this::showRefreshing);
        }

        private void showRefreshing() {
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Nullable
        private List<VoicemailItem> processVoicemailResponse(final VoicemailResponse response) {
            BelroNiaSQLLiteOpenHelper sqLiteOpenHelper = voicemailFragment.getComponentRoot().getSqlLiteOpenHelper();
            if (!response.getItems().isEmpty()) {
                sqLiteOpenHelper.deleteVoicemailsSince(since);
                for (VoicemailItem item : response.getItems()) {
                    String name = null;
                    if (getContactAccess().queryContactDetails(item.getAddress()) == null) {
                        name = Utils.getPrettyNumber(voicemailFragment.activity, item.getAddress());
                    }
                    if (!Utils.isEmpty(name)) {
                        item.setName(name);
                    }
                    sqLiteOpenHelper.insertVoicemailToDatabase(item);
                }
                return response.getItems();
            } else {
                return null;
            }
        }

        /**
         * since is read from the adapter's first item, which is the newest because the list is
         * kept sorted newest first. An exception thrown while issuing the request is logged and
         * the spinner is hidden.
         */
        public void run() {
            onPreExecute();

            if (voicemailFragment.activity == null) {
                onPostExecute(null);
                return;
            }

            try {

                // Reset on every run, so a value from an earlier run on this object never leaks
                // into the next request.
                since = 0;
                if (!refresh) {
                    VoicemailItem firstItem = voicemailFragment.voicemailAdapter.getFirst();
                    if (firstItem != null) {
                        since = firstItem.getDate();
                    }
                }

                getServiceUseCase().loadVoicemailsSince(since, 20, response -> onVoicemailResponse(response));
            } catch (Exception e) {
                voicemailFragment.getEvents().logError("Voicemail", "Load voicemail", e);
                onPostExecute(null);
            }
        }
    }

    /**
     * Asks the server to delete one voicemail. On an OK status the item is removed from the list
     * and a confirmation toast is shown; on failure an error toast is shown and every selection is
     * cleared.
     */
    private static class DeleteVoicemailTask {
        private VoicemailFragment voicemailFragment;

        public DeleteVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        /**
         * The list holds the item only when the status is OK, so a failed delete removes nothing.
         */
        private Unit onDeleteResponse(VoicemailItem voicemailItem, StatusResponse statusResponse) {
            List<VoicemailItem> deletedVoicemails = new ArrayList<>();
            if (statusResponse.isOk()) {
                deletedVoicemails.add(voicemailItem);
            }
            onPostExecute(statusResponse, deletedVoicemails);
            return Unit.INSTANCE;
        }

        /**
         * removeAll matches by equals, so an equal item is removed even if it is a different
         * instance. The spinner is stopped and the unread count is recomputed in both outcomes.
         */
        private void updateAfterDelete(final StatusResponse statusResponse, final List deletedVoicemails, final Activity activity) {
            if (statusResponse.isOk()) {
                if (deletedVoicemails.size() > 0) {
                    voicemailFragment.voicemailAdapter.items.removeAll(deletedVoicemails);
                }
                voicemailFragment.voicemailAdapter.notifyDataSetChanged();
                UI.showShortToast(activity, R.string.voicemail_deleted);
            } else {
                UI.showShortToast(activity, R.string.unable_to_connect);
                voicemailFragment.resetSelected();
            }
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(false);
            }
            voicemailFragment.checkNewVoicemails();
        }

        private void doInBackground(VoicemailItem voicemailItem) {
            if (voicemailFragment.activity == null) {
                return;
            }
            voicemailFragment.serviceUseCase.deleteVoicemail(voicemailItem, response -> onDeleteResponse(voicemailItem, response));
        }

        /**
         * Leaves select mode and logs the delete whatever the status, then applies the outcome on
         * the UI thread.
         */
        private void onPostExecute(final StatusResponse statusResponse, final List<VoicemailItem> deletedVoicemails) {
            final Activity activity = voicemailFragment.activity;
            if (activity == null) {
                return;
            }
            voicemailFragment.selectModeOn = false;
            voicemailFragment.getEvents().logEvent(EventData.DELETE_VOICEMAIL.INSTANCE);
            activity.runOnUiThread(() -> updateAfterDelete(statusResponse, deletedVoicemails, activity));
        }

        private void onPreExecute() {
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        public void run(VoicemailItem item) {
            onPreExecute();
            doInBackground(item);
        }
    }

    /**
     * Marks every voicemail as read on the server and, on success, reloads the list so the new
     * read flags and the badge count show.
     */
    private static class ReadAllVoicemailTask {
        private VoicemailFragment voicemailFragment;

        public ReadAllVoicemailTask(VoicemailFragment voicemailFragment) {
            this.voicemailFragment = voicemailFragment;
        }

        private Unit onReadAllResponse(StatusResponse statusResponse) {
            onPostExecute(statusResponse);
            return Unit.INSTANCE;
        }

        private void doInBackground() {
            voicemailFragment.serviceUseCase.readAllVoicemails(response -> onReadAllResponse(response));
        }

        /**
         * On success LoadVoicemailTask runs with refresh true, so since stays 0 and the list is
         * replaced, not merged, picking up the updated read flags. A failure shows a long error
         * toast.
         */
        private void onPostExecute(StatusResponse statusResponse) {
            final Activity activity = voicemailFragment.activity;
            if (activity == null) {
                return;
            }
            voicemailFragment.getEvents().logEvent(EventData.READ_ALL_VOICEMAIL.INSTANCE);
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(false);
            }
            if (statusResponse.isOk()) {
                new LoadVoicemailTask(voicemailFragment, true).run();
            } else {
                UI.showLongToast(activity, R.string.unknown_error);
            }
        }

        private void onPreExecute() {
            if (voicemailFragment.swipeRefreshLayout != null) {
                voicemailFragment.swipeRefreshLayout.setRefreshing(true);
            }
        }

        public void run() {
            onPreExecute();
            doInBackground();
        }
    }

    /**
     * Equal items compare as 0; all others are ordered newer date first. For example, lhs dated
     * 100 and rhs dated 200 gives compare(200, 100) = 1, so lhs sorts after rhs. Distinct items
     * with the same date also give 0.
     */
    private static class VoicemailItemComparator implements Comparator<VoicemailItem> {
        @Override
        public int compare(final VoicemailItem lhs, final VoicemailItem rhs) {
            if (lhs.equals(rhs)) {
                return 0;
            } else {
                return Long.compare(rhs.getDate(), lhs.getDate());
            }
        }
    }

    /**
     * Opens PlaybackActivity for one voicemail with an animation that starts from the tapped view.
     * The play flag goes into the intent: the row's two play buttons pass true, the status icon
     * passes false.
     */
    private class PlaybackClickListener implements View.OnClickListener {

        private final VoicemailItem voicemail;
        private final boolean play;

        public PlaybackClickListener(VoicemailItem voicemail, boolean play) {
            this.voicemail = voicemail;
            this.play = play;
        }

        @Override
        public void onClick(View v) {
            AnimationUtils.applyFadeInAnimation(v);
            AnimationUtils
                    .openActivityFromView(activity,
                            v,
                            PlaybackActivity.getIntent(activity,
                                    voicemail,
                                    play));
        }
    }

    /**
     * Inner class, so it reads the fragment's use cases and fields directly. An empty list is
     * shown as one row of type 0 with the empty layout; otherwise there is one row of type 1 per
     * item.
     */
    private class VoicemailAdapter extends RecyclerView.Adapter<VoicemailAdapter.ViewHolder> {

        private final List<VoicemailItem> items = new ArrayList<>();

        /**
         * A null argument is ignored, and items equal to one already present are skipped. New
         * items go at the end, so the caller sorts afterwards.
         */
        public void addItems(List<VoicemailItem> items) {
            if (items == null) {
                return;
            }
            for (VoicemailItem item : items) {
                if (!this.items.contains(item)) {
                    this.items.add(item);
                }
            }
        }

        /**
         * Null for an empty list. Because callers keep the list sorted, the first item is the
         * newest.
         */
        public VoicemailItem getFirst() {
            if (items.isEmpty()) {
                return null;
            }
            return items.get(0);
        }

        /**
         * An empty list still reports 1 so the placeholder row is drawn: 0 items give 1, 3 items
         * give 3.
         */
        @Override
        public int getItemCount() {
            int size = items.size();
            if (size > 0) {
                return size;
            } else {
                return 1;
            }
        }

        /**
         * The placeholder gets id 0 and real rows get position plus one, so position 0 of a list
         * of 3 gets id 1 and no real row shares the placeholder's id.
         */
        @Override
        public long getItemId(int position) {
            if (items.size() == 0) {
                return 0;//placeholder otherwise position = 0
            } else {
                return position + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (items.size() == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        public List<VoicemailItem> getItems() {
            return items;
        }

        /**
         * Copies the references into the adapter's own list, so later changes to the caller's list
         * do not change what is shown.
         */
        public void setItems(List<VoicemailItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        /**
         * Skips positions past the end, which covers the placeholder at position 0 of an empty
         * list, so the empty layout is never bound to an item.
         */
        public void onBindViewHolder(final ViewHolder holder, int position) {
            if (items.size() <= position) return;
            VoicemailItem currentItem = items.get(position);
            getVoicemailView(position, currentItem, holder);
        }

        /**
         * Type 0 inflates the empty-list layout; any other type inflates the standard row layout.
         */
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View listItem = getLayoutInflater().inflate(R.layout.voicemails_empty, parent, false);
                return new ViewHolder(listItem);
            } else {
                View listItem = getLayoutInflater().inflate(R.layout.call_log_standard_item, parent, false);
                return new ViewHolder(listItem);
            }
        }

        private void openContactOnImageClick(ContactDetails details, View v) {
            onImageClicked(details);
        }

        private boolean handleImageLongClick(View mainView, View v) {
            return onImageLongClicked(mainView);
        }

        /**
         * A long press toggles selection of the whole row, using mainView because that view
         * carries the item tag; a tap opens the contact, if any.
         */
        private void configureImage(View v, View mainView, ContactDetails details) {
            v.setLongClickable(true);
            v.setOnLongClickListener((view) -> {
                return handleImageLongClick(mainView, view);
            });
            v.setOnClickListener((view) -> {
                openContactOnImageClick(details, view);
            });
        }

        /**
         * The feature check answers through a callback that may arrive after the fragment is
         * detached, so that case is ignored. Subscribers see the trimmed text in the original
         * colour; others see a red locked message that opens the paywall when tapped.
         */
        private Unit showTranscriptionText(TextView voicemailText, VoicemailItem item, Boolean subscribed) {
            if (isDetached() || isRemoving() || getContext() == null) return Unit.INSTANCE;
            if (subscribed) {
                voicemailText.setText(item.getText().trim());
                voicemailText.setTextColor(defaultTextColor);
            } else {
                voicemailText.setText(activity.getString(R.string.subscribe_to_unlock_transcription));
                voicemailText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_outline_black_24dp, 0);
                voicemailText.setTextColor(ContextCompat.getColor(getContext(), R.color.av_red));
                voicemailText.setOnClickListener((view) -> {
                    showTranscriptionPaywall(view);
                });
            }
            return Unit.INSTANCE;
        }

        private Unit refreshMenuVisibilities(View mainView, VoicemailItem item) {
            setMenuVisibilities(mainView, item);
            return Unit.INSTANCE;
        }

        /**
         * Binds one item to a recycled row: looks up the contact, wires every button to this item,
         * sets texts and tags, loads the picture and contact details, and reapplies selection
         * state. Without a context the row is returned untouched.
         */
        private View getVoicemailView(final int position,
                                      final VoicemailItem voicemailItem,
                                      ViewHolder holder) {

            if (getContext() == null) {
                return holder.mainView;
            }

            final String from = voicemailItem.getFrom();
            final ContactDetails contact = contactAccess.queryContactDetails(voicemailItem.getAddress());
            final View mainView = holder.mainView;
            final TextView addToContacts = mainView.findViewById(R.id.addToContactsText);
            final TextView callDate = mainView.findViewById(R.id.callDate);
            final TextView callNumber = mainView.findViewById(R.id.detailsNumberText);
            final TextView callFrom = mainView.findViewById(R.id.callFrom);
            final TextView voicemailFromNumber = mainView.findViewById(R.id.voicemailFromNumber);
            final TextView voicemailText = mainView.findViewById(R.id.transcriptionText);
            final ImageView imageUser = mainView.findViewById(R.id.imageUser);
            final TextView imageInitials = mainView.findViewById(R.id.imageInitials);
            final ImageView callNumberList = mainView.findViewById(R.id.callNumberListButton);
            final ImageView videoCallNumberList = mainView.findViewById(R.id.videoCallNumberListButton);
            final ImageView infoList = mainView.findViewById(R.id.infoListButton);
            final ImageView playVoicemailListButton = mainView.findViewById(R.id.imageCallStatus);
            final ImageView smsButton = mainView.findViewById(R.id.smsListButton);
            final ImageView delete = mainView.findViewById(R.id.deleteListButton);
            final ImageView playVoicemailListButton2 = mainView.findViewById(R.id.voicemailPlay);
            final ImageButton playVoicemailListButton3 = mainView.findViewById(R.id.playListButton);
            // Lets a long press on the row open the menu built in onCreateContextMenu.
            registerForContextMenu(mainView);
            if (getItemViewType(position) == 3) {
                return mainView;
            }

            handleCallLogDateHeader(mainView, voicemailItem, position);
            setMenuVisibilities(mainView, voicemailItem);

            // The transcription feature is checked only for items with text. The colour is
            // captured before the first callback can recolour a view.
            if (voicemailItem.getText() != null && voicemailItem.getText()
                    .length() > 0) {
                if (defaultTextColor == null) {
                    defaultTextColor = voicemailText.getCurrentTextColor();
                }
                featureUseCase.hasWithoutCreditDeduction(
                        Feature.VOICEMAIL_TRANSCRIPTION,
                        (subcribed) -> {
                            return showTranscriptionText(
                                    voicemailText, voicemailItem, subcribed);
                        }
                );
            }

            // MenuClickListener is given a callback that recomputes this row's button
            // visibilities.
            mainView.setOnClickListener(new MenuClickListener(mainView, () -> {
                return refreshMenuVisibilities(mainView, voicemailItem);
            }));

            infoList.setOnClickListener((v) -> {
                openContactDetails(contact, v);
            });

            playVoicemailListButton2.setVisibility(View.VISIBLE);

            playVoicemailListButton2.setOnClickListener(new PlaybackClickListener(voicemailItem, true));
            playVoicemailListButton3.setOnClickListener(new PlaybackClickListener(voicemailItem, true));
            playVoicemailListButton.setOnClickListener(new PlaybackClickListener(voicemailItem, false));

            addToContacts.setOnClickListener((v) -> {
                addNumberToContacts(from, v);
            });
            videoCallNumberList.setOnClickListener((v) -> {
                startVideoCall(voicemailItem, v);
            });

            callNumberList.setOnClickListener((view) -> {
                callVoicemailNumber(voicemailItem, view);
            });

            delete.setOnClickListener((view) -> {
                deleteVoicemailFromItem(voicemailItem, view);
            });

            // SMS is offered only for mobile numbers; the button is hidden otherwise.
            if (Utils.isMobileNumber(voicemailItem.getFrom())) {
                smsButton.setOnClickListener((view) -> {
                    sendSmsToVoicemail(voicemailItem, view);
                });
            } else {
                smsButton.setVisibility(View.GONE);
            }

            configureImage(imageUser, mainView, contact);
            configureImage(mainView.findViewById(R.id.imageSelected), mainView, contact);
            configureImage(imageInitials, mainView, contact);

            callFrom.setText(from);
            callDate.setText(getCallLogDate(voicemailItem));

            callNumber.setText(Utils.getPrettyNumber2(getContext(), voicemailItem
                    .getFrom()));

            // onCreateContextMenu, updateSelectedView and onImageLongClicked read the item back
            // from these tags.
            mainView.setTag(voicemailItem);
            callFrom.setTag(voicemailItem);
            imageUser.setTag(voicemailItem);

            contactAccess.setContactImage(imageUser, imageInitials, from, position);

            Utils.startAsyncTask(getActivity(), new LoadCallContactDetails((BaseActivity) getActivity(), callFrom,
                    voicemailFromNumber, voicemailItem), new Void[0]);

            // Reapplies the item's selection state, which a recycled row may not match.
            updateSelectedView(mainView);

            // Records the position only once, however often it is rebound.
            if (!animationList.contains(position)) {
                animationList.add(position);
            }
            return mainView;
        }

        private void openContactDetails(ContactDetails contact, View v) {
            if (contact != null && contact.getId() != null) {
                Utils.openIdInContactsWithError(getContext(), contact.getId());
            }
        }

        private void addNumberToContacts(String from, View v) {
            getEvents().logEvent("call_log_add_to_contacts");
            Utils.addToContacts(getActivity(), from);
        }

        /**
         * If the video-call module is enabled the call starts. Otherwise the module is enabled and
         * no call is made, so the user has to tap again.
         */
        private void startVideoCall(VoicemailItem voicemailItem, View v) {
            ModuleUseCase.Module module = ModuleUseCase.Module.VIDEO_CALLS;
            if (moduleUseCase.isEnabled(module)) {
                VideoCallUseCase videoCallUseCase = (VideoCallUseCase) videoModule.getVideoCallUseCase().invoke();
                videoCallUseCase.startCall(voicemailItem.getFrom());
            } else {
                moduleUseCase.enable(module, true);
            }
        }

        private void callVoicemailNumber(VoicemailItem voicemailItem, View view) {
            AnimationUtils.applyFadeInAnimation(view);
            Utils.vibrate(getActivity(), 150);
            callUseCase.callNumber(voicemailItem.getFrom());
        }

        private void onImageClicked(ContactDetails contactDetails) {
            if (contactDetails != null && contactDetails.getId() != null) {
                Utils.openIdInContactsWithError(getContext(), contactDetails.getId());
            }
        }

        /**
         * v is the row view, whose tag holds the item. Selection is toggled and redrawn, and true
         * marks the long press as handled.
         */
        private boolean onImageLongClicked(View v) {
            VoicemailItem voicemailItem = (VoicemailItem) v.getTag();
            voicemailItem.setSelected(!voicemailItem.isSelected());
            updateSelectedView(v);
            return true;
        }

        private void deleteVoicemailFromItem(VoicemailItem voicemailItem, View view) {
            AnimationUtils.applyFadeInAnimation(view);
            Utils.vibrate(getActivity(), 150);
            deleteVoicemail(voicemailItem);
        }

        private void sendSmsToVoicemail(VoicemailItem voicemailItem, View view) {
            AnimationUtils.applyFadeInAnimation(view);
            Utils.openSms(getActivity(), voicemailItem.getFrom());
        }

        /**
         * Transcription text, its two icons and the play button show only when the item has text.
         * Add-to-contacts shows when no contact with an id matches. Video calling needs a mobile
         * number and the VIDEO feature to be live; SMS needs a mobile number.
         */
        private void setMenuVisibilities(View mainView, VoicemailItem item) {

            ContactDetails contact = contactAccess.queryContactDetails(item.getAddress());

            final TextView addToContacts = mainView.findViewById(R.id.addToContactsText);
            final TextView voicemailText = mainView.findViewById(R.id.transcriptionText);
            final ImageView statusIcon = mainView.findViewById(R.id.transcriptionIcon);
            final ImageView statusIcon2 = mainView.findViewById(R.id.transcriptionIcon2);
            final ImageView videoCallNumberList = mainView.findViewById(R.id.videoCallNumberListButton);
            final ImageView text = mainView.findViewById(R.id.smsListButton);

            //delete currently always visible on voicemails
            final ImageView delete = mainView.findViewById(R.id.deleteListButton);
            delete.setVisibility(View.VISIBLE);

            final ImageButton playButton = mainView.findViewById(R.id.playListButton);
            if (item.getText() != null && item.getText().length() > 0) {
                voicemailText.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon2.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                voicemailText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusIcon2.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }

            if (contact == null || contact.getId() == null) {
                addToContacts.setVisibility(View.VISIBLE);
            } else {
                addToContacts.setVisibility(View.GONE);
            }

            if (Utils.isMobileNumber(item.getFrom()) && featureUseCase.isLive(Feature.VIDEO)) {
                videoCallNumberList.setVisibility(View.VISIBLE);
            } else {
                videoCallNumberList.setVisibility(View.GONE);
            }

            if (Utils.isMobileNumber(item.getFrom())) {
                text.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.GONE);
            }
        }

        private void showTranscriptionPaywall(View v) {
            screenNavigator.showPaywallActivity("voicemail_transcription_voice");
        }

        /**
         * The empty-list layout has no swipe layout, so its holder stops after storing the view.
         * Row holders share the fragment's currentSwipeLayout through their swipe listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.mainView = itemView;
                SwipeLayout swipeLayout = itemView.findViewById(R.id.swipeRevealLayout);

                if (swipeLayout == null) {
                    return;
                }

                swipeLayout.setOnClickListener(new BelroNiaRowSwipeListener.SwipeLayoutOnClickListener());
                swipeLayout.addSwipeListener(new BelroNiaRowSwipeListener(currentSwipeLayout));
                swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
                // The default drag edges are cleared so the only drag is from the left, revealing
                // the sliding menu.
                swipeLayout.getDragEdgeMap().clear();
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, itemView.findViewById(R.id.slidingMenuLayout));
            }
        }
    }
}
