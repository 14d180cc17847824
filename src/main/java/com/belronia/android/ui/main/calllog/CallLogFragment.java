/*
 * Displays call log entries, voicemails and reminders in a RecyclerView and lets the user call,
 * message, block, delete, select and filter them. Every load takes one path: onReload posts a
 * delayed message to ReloadHandler, which calls callLogLoadRecents, which starts
 * callLogUseCase.acquire with CallLogUseCaseItemsLoaded as the listener; that listener replaces
 * conversationItems and rebinds CallLogAdapter. Filtering runs FilterCallLogsTask into
 * filterItems, and getItems decides which list the adapter and menu actions read. onCreateView
 * registers database, preference and EventBus listeners; onDestroyView removes them, writes a
 * snapshot of the list to a file and cancels any running load.
 */
package com.belronia.android.ui.main.calllog;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.ColorRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.common.alert.BoundAlertUseCase;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.contact.BoundContactAccess;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.common.support.SchedulerPlan;
import com.belronia.android.common.video.VideoCallUseCase;
import com.belronia.android.data.BlockedCallItem;
import com.belronia.android.data.BlockedNumberItem;
import com.belronia.android.data.CallLogItem;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.data.ConversationItem;
import com.belronia.android.data.ReminderItem;
import com.belronia.android.data.VoiceItem;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.di.BoundComponentRoot;
import com.belronia.android.di.ComponentRoot;
import com.belronia.android.event.DeleteAllEvent;
import com.belronia.android.event.PhoneCallEvent;
import com.belronia.android.event.VoicemailEvent;
import com.belronia.android.feature.FeatureUseCase;
import com.belronia.android.feature.data.Feature;
import com.belronia.android.module.di.VideoModule;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.server.VerifyNumberUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.Status;
import com.belronia.android.storage.db.CADbAccess;
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper;
import com.belronia.android.storage.db.sql.listener.BelroNiaBlockSQLiteListener;
import com.belronia.android.storage.db.sql.listener.BelroNiaReminderSQLiteListener;
import com.belronia.android.ui.FilteredContent;
import com.belronia.android.ui.MainActivityScrollDetector;
import com.belronia.android.ui.NpaLinearLayoutManager;
import com.belronia.android.ui.ScrollingDetector;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.main.BelroNiaMainActivity;
import com.belronia.android.ui.main.CallLogBaseFragment;
import com.belronia.android.ui.main.calllog.data.CallLogQueryResult;
import com.belronia.android.ui.main.calllog.data.CallLogUseCase;
import com.belronia.android.ui.main.calllog.name.CallLogNameUseCase;
import com.belronia.android.ui.main.common.BackPressListener;
import com.belronia.android.ui.main.favorites.FavoriteContactsTask;
import com.belronia.android.ui.menu.MenuClickListener;
import com.belronia.android.ui.playback.PlaybackActivity;
import com.belronia.android.utils.FileUtils;
import com.belronia.android.utils.PhoneUtils;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.BoundCallUseCase;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import kotlinx.coroutines.Job;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CallLogFragment extends CallLogBaseFragment implements FilteredContent, BackPressListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Minimum gap between paging requests, checked in callLogLoadMoreIfLongEnough; TimeUnit turns
     * 2 seconds into 2000 ms.
     */
    private static final long LOAD_MORE_TIME_INTERVAL = TimeUnit.SECONDS.toMillis(2L);
    /**
     * Adapter positions already bound since the last data change, filled by getLogView and
     * getVoicemailView; the contains check before each add keeps a position from being stored
     * twice, and the set is cleared when new data arrives or the view is rebuilt.
     */
    private final Collection<Integer> animationList = new ArrayList<Integer>();
    /**
     * Reset to null by getFragmentView each time a new view is built.
     */
    private final AtomicReference<View> currentSwipeLayout = new AtomicReference<>();
    /**
     * Rows matched by the current filter, written by FilterCallLogsTask. getItems returns this
     * list only while a filter is set and at least one row matched.
     */
    private final List<ConversationItem> filterItems = new LinkedList<>();
    /**
     * Full list shown when no filter applies. CallLogUseCaseItemsLoaded replaces it as a whole,
     * getFragmentView seeds it from the file snapshot, and onDestroyView writes it back to that
     * snapshot.
     */
    private final List<ConversationItem> conversationItems = new LinkedList<>();
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    /**
     * Registered on the SQLite helper in onCreateView and removed in onDestroyView; it keeps
     * blockedNumberItems current.
     */
    private final CallLogBlockSQLiteListener blockSQLiteListener = new CallLogBlockSQLiteListener();
    /**
     * Registered in getFragmentView and removed in onDestroyView; reminder inserts and deletes
     * reach the list through it.
     */
    private final CallLogReminderSQLiteListener reminderSQLiteListener = new CallLogReminderSQLiteListener();
    /**
     * In-memory copy of blocked numbers, read from the database in onCreateView and updated by
     * blockSQLiteListener; isBlockedNumber scans it for each bound row and for the context menu.
     */
    private final List<BlockedNumberItem> blockedNumberItems = new ArrayList<>();
    // Time in milliseconds of the last load-more request.
    private long lastLoadMoreTime;
    private RecyclerView list;
    private EventsUseCase events;
    /**
     * Row whose context menu was opened last. onCreateContextMenu sets it and
     * onContextItemSelected reads it, so the menu must be created before an item is picked.
     */
    private ConversationItem currentEntry;
    private ServiceUseCase serviceUseCase;
    /**
     * Colour of the caller name as inflated, captured on the first bind and reused to undo the
     * missed-call colour on recycled rows.
     */
    private Integer defaultTextColor;
    private SchedulerPlan schedulerPlan;
    private BoundScreenNavigator screenNavigator;
    private BoundAlertUseCase boundAlertUseCase;
    private BoundCallUseCase callUseCase;
    private BoundContactAccess contactAccess;
    private BoundComponentRoot boundComponentRoot;
    private PictureUseCase pictureUseCase;
    /**
     * True while rows are in selection mode. It decides whether the action menu shows the delete
     * style, and onBackPressed clears the selection before doing anything else.
     */
    private boolean selectModeOn;
    private CallLogAdapter callLogAdapter;
    /**
     * Non-null while an acquire or acquireMore load runs. The load methods start nothing while it
     * is set; onAcquireComplete and onDestroyView set it back to null.
     */
    private Job callLogUseCaseJob;
    private CallLogNameUseCase callLogNameUseCase;
    /**
     * Latest filter task, kept so that applyFilter can cancel it before starting a new one.
     */
    private FilterCallLogsTask filterTask;
    private View callLogView = null;
    private LinearLayoutManager mLayoutManager;
    /**
     * Debounces reloads: onReload posts message 0 here, and when it fires the handler calls
     * callLogLoadRecents.
     */
    private Handler reloadHandler = new ReloadHandler(this);
    // Defers applying loaded call log items while the list is busy.
    private Handler displayHandler = new Handler();
    private VerifyNumberUseCase verifyNumberUseCase;
    private CADbAccess dbAccess;
    private SwipeRefreshLayout swipeRefreshLayout;
    private VideoModule videoModule;
    /**
     * One listener instance per fragment, so its once flag keeps its value across loads.
     */
    private CallLogUseCaseItemsLoaded callLogUseCaseItemsLoaded = new CallLogUseCaseItemsLoaded();
    private FeatureUseCase featureUseCase;
    private PreferenceUseCase preferenceUseCase;

    /**
     * Favorites are refreshed through the same debounced reload as the rest of the list, not by a
     * separate query.
     */
    private void callLogLoadFavorites() {
        onReload();
    }

    /**
     * Asks the use case for the next page; the results come back through the same listener as a
     * full load, which replaces conversationItems with the items it receives.
     */
    private void callLogLoadMore() {
        // Only start loading if no load is already in progress.
        if (callLogUseCaseJob == null) {
            callLogUseCaseJob = callLogUseCase.acquireMore(callLogUseCaseItemsLoaded);
        }
    }

    /**
     * Throttles paging, which onBindViewHolder can request on every bind of the last row.
     * lastLoadMoreTime starts at 0, so the first call passes. After a request at t=10000 ms, a
     * bind at 11500 is skipped (1500 is not above 2000) and one at 12100 proceeds (2100 > 2000).
     * The timestamp moves even if callLogLoadMore then finds a load already running.
     */
    private void callLogLoadMoreIfLongEnough() {
        long now = System.currentTimeMillis();
        if (now - lastLoadMoreTime > LOAD_MORE_TIME_INTERVAL) {
            lastLoadMoreTime = now;
            callLogLoadMore();
        } else {
            Timber.d("Last call to callLogLoadMore() was too recent.");
        }
    }

    /**
     * Request the call logs to be refreshed.
     */
    private void callLogLoadRecents() {
        // Without READ_CALL_LOG the request is only logged. A load that is already running also
        // causes the request to be dropped, not queued.
        if (!Utils.hasPermissionGranted(getAct(), Manifest.permission.READ_CALL_LOG)) {
            Timber.w("Cannot load call logs since we do not have permissions");
        } else if (callLogUseCaseJob == null) {
            callLogUseCaseJob = callLogUseCase.acquire(callLogUseCaseItemsLoaded);
        }
    }

    /**
     * Clears the use case's state before scheduling a reload, so the next acquire starts again
     * from the first page. Does nothing while callLogUseCase is null.
     */
    private void callLogReload() {
        if (callLogUseCase == null) {
            return;
        }
        callLogUseCase.clear();
        onReload();
    }

    /**
     * Runs the visibility pass first and then attaches click handlers to the shared row buttons,
     * so the handlers set here replace the null listeners that pass gives hidden buttons. The
     * contact details and the blocked flag are looked up once per bind and captured by the
     * lambdas; they are recomputed only when the row is bound again. Returns the details, or null
     * when no contact matches the address.
     */
    private ContactDetails checkCommonMenuItems(ConversationItem entry, View layout) {
        setCommonMenuItemVisibilities(entry, layout);

        final ContactDetails details = contactAccess.queryContactDetails(entry.getAddress());
        final View addToContactsText = layout.findViewById(R.id.addToContactsText);
        final ImageView blockButton = layout.findViewById(R.id.blockListButton);
        final View infoButton = layout.findViewById(R.id.infoListButton);
        final View callNumberButton = layout.findViewById(R.id.callNumberListButton);
        final ImageView callButton = layout.findViewById(R.id.callButton);
        final View videoCallNumberButton = layout.findViewById(R.id.videoCallNumberListButton);
        final View smsButton = layout.findViewById(R.id.smsListButton);
        final View setReminderListButton = layout.findViewById(R.id.setReminderListButton);

        final boolean blocked = isBlockedNumber(entry.getAddress());

        // The contact image and the selected marker both open the contact page.
        layout.findViewById(R.id.contactImageContainer).setOnClickListener(view -> onContactImageClicked(details, view));
        layout.findViewById(R.id.imageSelected).setOnClickListener(view -> onSelectedImageClicked(details, view));

        // The video call use case is obtained once per bind and captured by the video button
        // handler.
        VideoCallUseCase vcuc = videoModule.getVideoCallUseCase().invoke();

        videoCallNumberButton.setOnClickListener(view -> {
            events.logEvent("call_log_video");
            vcuc.startCall(entry.getAddress());
        });
        callNumberButton.setOnClickListener(view -> {
            events.logEvent("call_log_menu");
            callUseCase.callNumber(entry.getAddress());
        });
        callButton.setOnClickListener(view -> {
            events.logEvent("call_log_right");
            callUseCase.callNumber(entry.getAddress());
        });
        smsButton.setOnClickListener(view -> {
            events.logEvent("call_log_sms");
            Utils.openSms(getActivity(), entry.getAddress());
        });
        addToContactsText.setOnClickListener(view -> {
            events.logEvent("call_log_add_to_contacts");
            Utils.addToContacts(getAct(), entry.getAddress());
        });

        // Only reminder rows get the date and time picker handler; setCommonMenuItemVisibilities
        // shows this button only for reminder-type entries.
        if (entry instanceof ReminderItem)
            setReminderListButton.setOnClickListener(new ReminderDateClickListener((ReminderItem) entry));

        // Does nothing when no contact matched the address or the contact has no id.
        infoButton.setOnClickListener(view -> {
            if (details == null || details.getId() == null) {
                return;
            }
            screenNavigator.showContactPage(details.getId(), true);
        });

        // Toggles based on the blocked flag captured at bind time. Unblocking tints the icon with
        // the hangup colour and blocking tints it with the accent colour. Both paths write the
        // local database first and then call the server.
        blockButton.setOnClickListener(view -> {
            if (blocked) {
                events.logEvent(EventData.CALL_LOG_UNBLOCK_NUMBER.INSTANCE);
                unblockNumber(entry.getAddress());
                configureBlockedButton(blockButton, R.color.hangup);
            } else {
                events.logEvent(EventData.CALL_LOG_BLOCK_NUMBER.INSTANCE);
                blockNumber(entry.getAddress());
                configureBlockedButton(blockButton, R.color.colorAccent);
            }
        });

        return details;
    }

    /**
     * Counts voicemails in the visible list whose read flag is exactly FALSE; a null flag is not
     * counted. The count is stored under new_voicemail and the badge is refreshed from it. Looping
     * over a copy keeps the count independent of changes made to the shared list during the loop.
     */
    private void checkNewVoicemails() {
        int newVoicemailCount = 0;
        for (ConversationItem item : new ArrayList<>(getItems())) {
            if (item instanceof VoicemailItem && Boolean.FALSE.equals(((VoicemailItem) item).getRead())) {
                newVoicemailCount++;
            }
        }
        preferenceUseCase.setSharedPreference("new_voicemail", newVoicemailCount);
        Utils.updateBadge(getContext());
    }

    /**
     * Returns true at the first selected CallLogItem. Used to tell when the last selection has
     * been cleared, so that select mode can end.
     */
    private boolean checkSelected() {
        for (ConversationItem entry : getItems()) {
            if (entry instanceof CallLogItem && ((CallLogItem) entry).isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns early once getContext is null. The drawable is wrapped so DrawableCompat can tint
     * it, and it is set as the button's background rather than its image.
     */
    private void configureBlockedButton(View button, @ColorRes int colorResId) {
        if (getContext() == null) {
            return;
        }
        Drawable curr = AppCompatResources.getDrawable(getContext(), R.drawable.ic_outlined_block_24px);
        if (curr != null) {
            Drawable wrapDrawable = DrawableCompat.wrap(curr);
            DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), colorResId));
            ViewCompat.setBackground(button, wrapDrawable);
        }
    }

    /**
     * Asks for confirmation before deleting. Cancel is a no-op that returns Unit.INSTANCE, as the
     * dialog takes Kotlin function types.
     */
    private void deleteCallDialog(CallLogItem item) {
        boundAlertUseCase.showDialog(R.string.delete, R.string.delete_item, 0)
                .positive(android.R.string.yes, () -> deleteCallItem(item))
                .negative(android.R.string.cancel, () -> Unit.INSTANCE)
                .show();
    }

    /**
     * Deletes the given entries and removes them from the list.
     */
    private void deleteVoiceItems(final List<VoiceItem> entries) {
        // Captured before the asynchronous request and reused by the failure callback for its
        // snackbar.
        final Activity context = getAct();
        swipeRefreshLayout.setRefreshing(true);
        // The spinner started above is stopped in both callbacks. On success, the returned entries
        // are removed only from conversationItems when present there; filterItems is left
        // unchanged.
        callLogUseCase.deleteItems(entries, new CallLogUseCase.DeleteListener() {
            @UiThread
            @Override
            public void onFailure() {
                UI.showSnackLong(context, R.string.unable_to_connect);
                swipeRefreshLayout.setRefreshing(false);
            }

            @UiThread
            @Override
            public void onSuccess(List<? extends VoiceItem> deleteEntries) {
                for (VoiceItem deleteEntry : deleteEntries) {
                    int index = conversationItems.indexOf(deleteEntry);
                    if (index >= 0) {
                        conversationItems.remove(deleteEntry);
                    }
                }
                callLogAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Deletes one voicemail through the use case, and both outcomes leave select mode. A failure
     * also clears every selection flag via resetSelected. A success removes the returned entries
     * from the list getItems currently returns, recounts unread voicemails for the badge and
     * rebinds.
     */
    private void deleteVoicemail(final VoicemailItem entry) {
        swipeRefreshLayout.setRefreshing(true);
        callLogUseCase.deleteItem(entry, new CallLogUseCase.DeleteListener() {
            @UiThread
            @Override
            public void onFailure() {
                selectModeOn = false;
                swipeRefreshLayout.setRefreshing(false);
                UI.showShortToast(getAct(), R.string.unable_to_connect);
                resetSelected();
            }

            @UiThread
            @Override
            public void onSuccess(List<? extends VoiceItem> entries) {
                selectModeOn = false;
                getItems().removeAll(entries);
                swipeRefreshLayout.setRefreshing(false);
                checkNewVoicemails();
                callLogAdapter.notifyDataSetChanged();
                UI.showShortToast(getAct(), R.string.voicemail_deleted);
            }
        });
    }

    /**
     * Same confirmation flow as deleteCallDialog, with the voicemail title and icon.
     */
    private void deleteVoicemailDialog(VoicemailItem item) {
        boundAlertUseCase.showDialog(R.string.voicemail, R.string.delete_item, R.drawable.voicemails_list_white)
                .positive(android.R.string.yes, () -> deleteVoicemailItem(item))
                .negative(android.R.string.cancel, () -> Unit.INSTANCE)
                .show();
    }

    /**
     * Both image taps route through imageSelected; the clicked view is not used.
     */
    private void onContactImageClicked(ContactDetails details, View view) {
        imageSelected(details);
    }

    private void onSelectedImageClicked(ContactDetails details, View view) {
        imageSelected(details);
    }

    private CallLogAdapter getCallLogAdapter() {
        return callLogAdapter;
    }

    /**
     * Return a view from the adapter
     */
    private View getCallLogView(int position, CallLogItem item, CallLogAdapter.ViewHolder holder) {
        final String number = item.getAddress();
        final String pretty = callLogNameUseCase.getPrettyNumber(item);
        // Used below as the avatar's transition name and kept distinct per item through its
        // BelroNia id, for example id 42 gives call_42.
        final String id = "call_" + item.getBelroNiaId();
        final View view = holder.mainView;
        // Stops the bind when the holder has no root view.
        if (view == null) return null;
        final TextView callBlockedView = view.findViewById(R.id.callBlockedText);
        final ImageView imageUser = view.findViewById(R.id.imageUser);
        final TextView imageInitials = view.findViewById(R.id.imageInitials);
        final ImageView callDeleteButton = view.findViewById(R.id.deleteListButton);
        final ImageView voicemailPlayIcon = view.findViewById(R.id.voicemailPlay);
        final ImageView playButton = view.findViewById(R.id.playListButton);
        final TextView txtFrom = view.findViewById(R.id.callFrom);
        final TextView txtDate = view.findViewById(R.id.callDate);
        final TextView txtNumber = view.findViewById(R.id.detailsNumberText);

        // Tagging the row with its item lets updateSelectedView and onCreateContextMenu find the
        // entry from the view alone.
        view.setTag(item);
        registerForContextMenu(view);
        handleCallLogDateHeader(view, item, position);
        // The position is passed along with the number so the contact helper can tell which bind
        // the image belongs to.
        contactAccess.setContactImage(imageUser, imageInitials, number, position);
        txtFrom.setTag(item);
        callLogNameUseCase.configureItems(item, txtFrom, null);
        updateSelectedView(view);
        txtDate.setText(getCallLogDate(item));
        txtNumber.setText(pretty);
        setMenuItemVisibilities(view, item);
        checkCommonMenuItems(item, view);
        // Taken from the first row bound, before any missed-call colour has been applied to it.
        if (defaultTextColor == null) {
            defaultTextColor = txtFrom.getCurrentTextColor();
        }
        // Reset on each bind because rows are recycled: a view last used for a missed call would
        // otherwise keep the missed colour set in the switch below.
        txtFrom.setTextColor(defaultTextColor);
        voicemailPlayIcon.setVisibility(View.GONE);
        playButton.setOnClickListener(new PlaybackClickListener(item, true));
        final Context context = getContext();
        final ImageView callImageView = view.findViewById(R.id.imageCallStatus);
        // Call types from CallLog.Calls pick the status icon, and only missed calls also recolour
        // the name. A type not listed here keeps whatever icon the recycled view last showed.
        switch (item.getCallType()) {
            case CallLog.Calls.INCOMING_TYPE: // incoming
                callImageView.setImageResource(R.drawable.ic_call_received_green_24dp);
                break;
            case CallLog.Calls.OUTGOING_TYPE: // outgoing
                callImageView.setImageResource(R.drawable.ic_call_made_green_24dp);
                break;
            case CallLog.Calls.MISSED_TYPE: // missed
                callImageView.setImageResource(R.drawable.ic_call_missed_red_24dp);
                txtFrom.setTextColor(ContextCompat.getColor(context, R.color.icon_missed));
                break;
            case CallLog.Calls.REJECTED_TYPE:
                callImageView.setImageResource(R.drawable.ic_call_missed_green_24dp);
                break;
            case CallLog.Calls.BLOCKED_TYPE: // blocked
                callImageView.setImageResource(R.drawable.ic_block_black_24dp);
                break;
            case 99: // reminder
                callImageView.setImageResource(R.drawable.ic_alarm_blue_24dp);
                break;
        }

        // set text of blocked items and spam
        if (item.isBlockedType()) {
            updateBlockedText(callBlockedView, item);
        }

        if (item instanceof ReminderItem) {
            txtDate.setTextColor(ContextCompat.getColor(context, R.color.reminder_date));
        } else {
            txtDate.setTextColor(ContextCompat.getColor(context, R.color.item_date));
        }

        callDeleteButton.setOnClickListener((View v) -> onDeleteCallClicked(item, v));

        // Tapping the row opens its menu through MenuClickListener, which recomputes the button
        // visibilities through configureCallMenu.
        view.setOnClickListener(new MenuClickListener(view, () -> configureCallMenu(view, item)));

        imageUser.setTransitionName(id);
        imageUser.setTag(item);
        return view;
    }

    /**
     * Returns Unit.INSTANCE because it is passed to MenuClickListener as a Kotlin function.
     */
    private Unit configureCallMenu(View view, CallLogItem item) {
        setMenuItemVisibilities(view, item);
        setCommonMenuItemVisibilities(item, view);
        return Unit.INSTANCE;
    }

    /**
     * Sets up the placeholder row shown when the list is empty. The call-forwarding and settings
     * sections are hidden, but the settings section still gets a click handler. A failure to find
     * these views is logged and the bind goes on.
     */
    private void getEmptyView(CallLogAdapter.ViewHolder holder) {
        try {
            holder.mainView.findViewById(R.id.emptyCallForwarding).setVisibility(View.GONE);
            View settingsView = holder.mainView.findViewById(R.id.emptySettings);
            settingsView.setVisibility(View.GONE);
            holder.mainView.findViewById(R.id.emptySettings).setOnClickListener(this::onEmptySettingsClicked);
        } catch (Exception e) {
            Timber.e(e, "Empty View Error");
            events.logError("empty_view", e);
        }
    }

    /**
     * Requires the host activity to be BelroNiaMainActivity.
     */
    private void onEmptySettingsClicked(View view) {
        ((BelroNiaMainActivity) getActivity()).openSettings();
    }

    /**
     * Pull-to-refresh handler. Without a valid account token the spinner is stopped and nothing
     * loads. Otherwise any active filter is cleared first, so the reload shows the full list.
     */
    private void onRefreshRequested() {
        if (!Utils.checkAccountToken(getAct())) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        resetFilter();
        onReload();
    }

    /**
     * Builds the list view and shows data at once: a snapshot written by onDestroyView is used if
     * present, otherwise a reload is scheduled. Lists and filter are cleared first so nothing from
     * a previous view carries over. Both update flags are reset at the end because onCreateView
     * schedules a reload right after this returns.
     */
    private View getFragmentView(final LayoutInflater inflater, final ViewGroup container) {
        conversationItems.clear();
        filterItems.clear();
        setFilter(null);
        View view = inflater.inflate(R.layout.recycler, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        list = view.findViewById(R.id.listView);

        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);

        try {
            // Unchecked cast of the deserialized snapshot. An unreadable or incompatible file
            // throws and falls through to a reload.
            List<ConversationItem> items = (List<ConversationItem>) FileUtils.deserializeObject(getAct(), "call_log_snapshot");
            if (items != null && !items.isEmpty()) {
                conversationItems.addAll(items);
            } else {
                callLogLoadFavorites();
            }
        } catch (Exception e) {
            Timber.e(e, "Error loading call log snapshot");
            callLogLoadFavorites();
        }

        mLayoutManager = new NpaLinearLayoutManager(getAct());
        list.setLayoutManager(mLayoutManager);
        // The adapter comes from onCreate, so the same instance is reattached to each new list
        // view.
        list.setAdapter(callLogAdapter);
        list.setOnTouchListener(scrollingDetector);
        // Requires the host to be BelroNiaMainActivity; another host would fail this cast.
        list.addOnScrollListener(new MainActivityScrollDetector((BelroNiaMainActivity) getAct()));

        UI.configureTabletView(getAct(),
                view.findViewById(R.id.listViewLayout),
                R.id.listView);

        currentSwipeLayout.set(null);

        BelroNiaSQLLiteOpenHelper sqlLite = BelroNiaApplication.getInstance(getAct()).getSqlLiteOpenHelper();
        sqlLite.addReminderSQLiteListener(reminderSQLiteListener);
        // The pending update flags are reset because a fresh load follows this view creation.
        preferenceUseCase.setSharedPreference("call_log_needs_update", false);
        preferenceUseCase.setSharedPreference("device_call_log_needs_update", false);
        return view;
    }

    /**
     * Chooses the list that every reader uses. The filtered list is returned only when a filter is
     * set and at least one row matched. For example, filter "bob" with zero matches returns the
     * full conversationItems, and FilterCallLogsTask shows a not-found snackbar instead.
     */
    private List<ConversationItem> getItems() {
        return Utils.isEmpty(getFilter()) || filterItems.size() <= 0 ? conversationItems : filterItems;
    }

    /**
     * Return a view from the adapter
     */
    private View getVoicemailView(final int position, VoicemailItem item, CallLogAdapter.ViewHolder holder) {
        final View view = holder.mainView;

        final TextView txtFrom = view.findViewById(R.id.callFrom);
        final TextView txtDate = view.findViewById(R.id.callDate);
        final TextView txtNumber = view.findViewById(R.id.detailsNumberText);
        final TextView transcriptionText = view.findViewById(R.id.transcriptionText);
        final ImageView imageUser = view.findViewById(R.id.imageUser);
        final TextView imageInitials = view.findViewById(R.id.imageInitials);
        final ImageView voicemailPlayIcon = view.findViewById(R.id.voicemailPlay);
        final ImageButton playButton = view.findViewById(R.id.playListButton);

        // Stops the bind when the holder has no root view.
        if (view == null) return null;
        view.setTag(item);
        registerForContextMenu(view);
        handleCallLogDateHeader(view, item, position);
        txtDate.setText(getCallLogDate(item));
        txtNumber.setText(callLogNameUseCase.getPrettyNumber(item));
        contactAccess.setContactImage(imageUser, imageInitials, item.getFrom(), position);
        txtFrom.setTag(item);
        imageUser.setTag(item);
        ImageView imageCallStatus = view.findViewById(R.id.imageCallStatus);
        imageCallStatus.setImageResource(R.drawable.ic_outlined_voicemail_24px);
        // The voicemail icon is tinted directly on the ImageView, so recycled rows keep this tint
        // until they are rebound.
        imageCallStatus.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.call_assistant_light)));
        callLogNameUseCase.configureItems(item, txtFrom, null);
        updateSelectedView(view);

        if (defaultTextColor == null) {
            defaultTextColor = txtFrom.getCurrentTextColor();
        }

        // The transcription is filled in only after FeatureUseCase reports whether voicemail
        // transcription is available without a credit deduction. That answer comes back in a
        // callback, so updateTranscriptionText checks the fragment state again first.
        if (item.getText() != null && !item.getText().isEmpty()) {
            featureUseCase.hasWithoutCreditDeduction(Feature.VOICEMAIL_TRANSCRIPTION, (available) -> {
                return updateTranscriptionText(transcriptionText, item, available);
            });
        }

        checkCommonMenuItems(item, view);
        setVoicemailMenuVisibilities(view, item);

        voicemailPlayIcon.setOnClickListener(new PlaybackClickListener(item, true));
        // set up play button for playing on voicemail voice item
        playButton.setOnClickListener(new PlaybackClickListener(item, true));

        // Tapping the row opens its menu; configureVoicemailMenu reapplies the voicemail and
        // common visibilities when it opens.
        view.setOnClickListener(new MenuClickListener(view, () -> configureVoicemailMenu(view, item)));

        ImageView deleteButton = view.findViewById(R.id.deleteListButton);
        deleteButton.setOnClickListener(v -> onDeleteVoicemailClicked(item, v));

        if (!animationList.contains(position)) {
            animationList.add(position);
        }

        return view;
    }

    /**
     * Feature-check callback. It returns at once when the fragment is detached or being removed,
     * its activity is finishing or destroyed, or the context is gone. With the feature, the
     * trimmed text is shown in the default colour with no drawable. Without it, a red subscribe
     * prompt with a lock icon is shown, and tapping it opens the paywall.
     */
    private Unit updateTranscriptionText(TextView transcriptionText, VoicemailItem item, Boolean hasTranscriptionFeature) {
        if (isDetached() || isRemoving() || getAct().isDestroyed() || getAct().isFinishing() || getContext() == null) {
            return Unit.INSTANCE;
        }
        if (hasTranscriptionFeature) {
            transcriptionText.setText(item.getText().trim());
            transcriptionText.setTextColor(defaultTextColor);
            transcriptionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            transcriptionText.setText(getString(R.string.subscribe_to_unlock_transcription));
            transcriptionText.setTextColor(ContextCompat.getColor(getContext(), R.color.av_red));
            transcriptionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_outline_black_24dp, 0);
            transcriptionText.setOnClickListener((view1) -> onUnlockTranscriptionClicked(view1));
        }
        return Unit.INSTANCE;
    }

    private Unit configureVoicemailMenu(View view, VoicemailItem item) {
        setVoicemailMenuVisibilities(view, item);
        setCommonMenuItemVisibilities(item, view);
        return Unit.INSTANCE;
    }

    /**
     * Logs the tap, vibrates for 150 ms and asks for confirmation before deleting.
     */
    private void onDeleteVoicemailClicked(VoicemailItem item, View view) {
        events.logEvent("voicemail_log_delete");
        Utils.vibrate(getAct(), 150);
        deleteVoicemailDialog(item);
    }

    private void onUnlockTranscriptionClicked(View view) {
        screenNavigator.showPaywallActivity("voicemail_transcription_main");
    }

    private void onRetryNumbersClicked(View view) {
        reloadNumbers();
    }

    /**
     * Callback of verifyNumberUseCase.refreshAndStore. Stops the spinner; on a non-null response,
     * stores it in the client session under verified_numbers when a session exists and rebinds the
     * rows. When offline, it also shows a snackbar whose retry action runs reloadNumbers again.
     * Errors while storing are logged.
     */
    private Unit onNumbersVerified(@Nullable VerifyNumberUseCase.VerifiedNumberResponse verifiedNumberResponse) {
        swipeRefreshLayout.setRefreshing(false);
        try {
            if (verifiedNumberResponse != null) {
                animationList.clear();
                if (BelroNiaClient.CURRENT_SESSION != null) {
                    BelroNiaClient.CURRENT_SESSION.put("verified_numbers", verifiedNumberResponse);
                }
                getCallLogAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            events.logError("Get Numbers", e);
        }
        if (!Utils.isNetworkAvailable(getAct())) {
            UI.showSnackLong(getAct().getWindow().getDecorView().findViewById(android.R.id.content), getAct().getString(R.string.no_internet), getAct().getString(R.string.retry), (view) -> {
                onRetryNumbersClicked(view);
            });
        }
        return Unit.INSTANCE;
    }

    private void onRetryLogClicked(View view) {
        callLogReload();
    }

    /**
     * Stops the spinner that unblockNumber started.
     */
    private void onUnblockSucceeded(Status status) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Stops the spinner that blockNumber started.
     */
    private void onBlockSucceeded(Status status) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Stops the spinner and logs the server error; the local database change made before the
     * request is left in place.
     */
    private void onUnblockFailed(Throwable throwable) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);
        this.getEvents().logError("unblock_number_error", throwable);
    }

    /**
     * Deleting entries that come from the device call log needs WRITE_CALL_LOG;
     * onCreateContextMenu uses this check.
     */
    private boolean hasDeleteDevicePermission() {
        return Utils.hasPermissionGranted(getAct(), Manifest.permission.WRITE_CALL_LOG);
    }

    private boolean hasFavoritesChanged() {
        return getComponentRoot().getRecentUseCase().isChanged();
    }

    private void imageSelected(ContactDetails details) {
        if (details == null || details.getId() == null) {
            return;
        }
        screenNavigator.showContactPage(details.getId(), true);
    }

    /**
     * Linear scan over blockedNumberItems using PhoneUtils.match, so the matching of differently
     * formatted numbers is left to that matcher. If matching throws, the error is logged and the
     * number counts as not blocked.
     */
    private boolean isBlockedNumber(String number) {
        try {
            for (BlockedNumberItem blockedNumberItem : blockedNumberItems) {
                if (PhoneUtils.INSTANCE.match(number, blockedNumberItem.getNumber())) {
                    return true;
                }
            }
        } catch (Exception e) {
            events.logError("blocked error", e);
        }
        return false;
    }

    /**
     * Used by event and database callbacks. A reload is scheduled only when no job is held here
     * and the use case reports no work, so a burst of events during a load adds no further loads.
     */
    private void onReloadIfNotWorking() {
        if (callLogUseCaseJob == null && !callLogUseCase.isWorking()) {
            onReload();
        }
    }

    /**
     * Shows the spinner while numbers are refreshed; onNumbersVerified stops it.
     */
    private void reloadNumbers() {
        swipeRefreshLayout.setRefreshing(true);
        verifyNumberUseCase.refreshAndStore(this::onNumbersVerified);
    }

    /**
     * Scrolls to the first visible position saved by storeCallLogPosition. 0 is the default and
     * means there is nothing to restore. The stored long is narrowed to int for the layout
     * manager.
     */
    private void restoreCallLogPosition() {
        long pos = preferenceUseCase.getLongSharedPreference("last_log_position", 0L);
        if (pos == 0) {
            return;
        }
        mLayoutManager.scrollToPosition((int) pos);
    }

    /**
     * Decides which shared row buttons show. Video call needs a mobile number and a usable video
     * call use case, and SMS needs a mobile number. When no contact matches the address,
     * hasDetails is true: Add to contacts shows and the block button replaces the info button. A
     * blocked number also shows the block button, with a clear icon. Hidden Add to contacts and
     * block buttons lose their click listener.
     */
    private void setCommonMenuItemVisibilities(ConversationItem entry, View parent) {
        final ContactDetails details = contactAccess.queryContactDetails(entry.getAddress());
        final View addToContactsText = parent.findViewById(R.id.addToContactsText);
        final ImageView blockListButton = parent.findViewById(R.id.blockListButton);
        final View infoListButton = parent.findViewById(R.id.infoListButton);
        final View callNumberListButton = parent.findViewById(R.id.callNumberListButton);
        final View callButton = parent.findViewById(R.id.callButton);
        final View videoCallNumberListButton = parent.findViewById(R.id.videoCallNumberListButton);
        final View smsListButton = parent.findViewById(R.id.smsListButton);
        final View setReminderButton = parent.findViewById(R.id.setReminderListButton);
        final ImageView deleteListButton = parent.findViewById(R.id.deleteListButton);

        final boolean blocked = isBlockedNumber(entry.getAddress());
        final boolean hasDetails = details == null;
        final boolean showBlock = hasDetails || blocked;

        VideoCallUseCase vcuc = videoModule.getVideoCallUseCase().invoke();

        if (Utils.isMobileNumber(entry.getAddress()) && vcuc.getCanUse()) {
            videoCallNumberListButton.setVisibility(View.VISIBLE);
        } else {
            videoCallNumberListButton.setVisibility(View.GONE);
        }
        if (Utils.isMobileNumber(entry.getAddress())) {
            smsListButton.setVisibility(View.VISIBLE);
        } else {
            smsListButton.setVisibility(View.GONE);
        }
        if (hasDetails) {
            addToContactsText.setVisibility(View.VISIBLE);
        } else {
            addToContactsText.setVisibility(View.GONE);
            addToContactsText.setOnClickListener(null);
        }
        // Example: an unknown, unblocked number shows Add to contacts and the block icon. A saved,
        // blocked contact hides Add to contacts and info and shows the clear icon. A saved,
        // unblocked contact shows only the info button.
        if (showBlock) {
            infoListButton.setVisibility(View.GONE);
            blockListButton.setVisibility(View.VISIBLE);
            blockListButton.setImageResource(isBlockedNumber(entry.getAddress())
                    ? R.drawable.ic_clear_black_24dp
                    : R.drawable.ic_block_black_24dp);
        } else {
            blockListButton.setVisibility(View.GONE);
            blockListButton.setOnClickListener(null);
            infoListButton.setVisibility(View.VISIBLE);
        }
        // Reminder rows swap the row call and delete buttons for the menu call-number and reminder
        // buttons, and hide block, info, SMS and Add to contacts.
        if (entry.getType().equals("reminder")) {
            blockListButton.setVisibility(View.GONE);
            infoListButton.setVisibility(View.GONE);
            smsListButton.setVisibility(View.GONE);
            addToContactsText.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
            callNumberListButton.setVisibility(View.VISIBLE);
            setReminderButton.setVisibility(View.VISIBLE);
            deleteListButton.setVisibility(View.GONE);
        } else {
            callButton.setVisibility(View.VISIBLE);
            callNumberListButton.setVisibility(View.GONE);
            deleteListButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Visibilities for a call log row that depend only on the item: the number line when a pretty
     * number exists, the video badge, the play button when there is a recording, the blocked
     * badge, and the transcription text with its three icons. Each branch sets both states, so a
     * recycled row does not keep the previous row's visibility.
     */
    private void setMenuItemVisibilities(View view, CallLogItem item) {
        final View blocked = view.findViewById(R.id.callBlocked);
        final ImageView imageUser = view.findViewById(R.id.imageUser);
        final ImageView imageVideo = view.findViewById(R.id.imageCallVideo);
        final ImageView playButton = view.findViewById(R.id.playListButton);
        final ImageView transcriptionIcon = view.findViewById(R.id.transcriptionIcon);
        final ImageView transcriptionIcon2 = view.findViewById(R.id.transcriptionIcon2);
        final ImageView screenerIcon = view.findViewById(R.id.screenerIcon);
        final TextView number = view.findViewById(R.id.detailsNumberText);
        final TextView transcription = view.findViewById(R.id.transcriptionText);

        if (Utils.isEmpty(callLogNameUseCase.getPrettyNumber(item))) {
            number.setVisibility(View.GONE);
        } else {
            number.setVisibility(View.VISIBLE);
        }

        if (item.isVideo()) {
            imageVideo.setVisibility(View.VISIBLE);
        } else {
            imageVideo.setVisibility(View.GONE);
        }
        if (Utils.isEmpty(item.getRecording())) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
        if (item.isBlockedType()) {
            blocked.setVisibility(View.VISIBLE);
        } else {
            blocked.setVisibility(View.GONE);
        }
        imageUser.setVisibility(View.VISIBLE);

        String transcriptionAsString = item.getTranscription();
        if (Utils.isEmpty(transcriptionAsString)) {
            transcription.setVisibility(View.GONE);
            transcriptionIcon.setVisibility(View.GONE);
            transcriptionIcon2.setVisibility(View.GONE);
            screenerIcon.setVisibility(View.GONE);
        } else {
            transcription.setText(transcriptionAsString);
            transcription.setVisibility(View.VISIBLE);
            transcriptionIcon.setVisibility(View.VISIBLE);
            transcriptionIcon2.setVisibility(View.VISIBLE);
            screenerIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Voicemail rows hide the sender-number line and show the date. The transcription text and its
     * icons depend on the voicemail text, and the play button depends on a recording.
     */
    private void setVoicemailMenuVisibilities(View itemView, VoicemailItem item) {
        final TextView number = itemView.findViewById(R.id.voicemailFromNumber);
        final TextView date = itemView.findViewById(R.id.callDate);
        final TextView transcriptionText = itemView.findViewById(R.id.transcriptionText);
        final ImageView playButton = itemView.findViewById(R.id.playListButton);
        final ImageView transcriptionIcon = itemView.findViewById(R.id.transcriptionIcon);
        final ImageView transcriptionIcon2 = itemView.findViewById(R.id.transcriptionIcon2);

        number.setVisibility(View.GONE);
        date.setVisibility(View.VISIBLE);

        if (item.getText() == null || item.getText().isEmpty()) {
            transcriptionText.setVisibility(View.GONE);
            transcriptionIcon.setVisibility(View.GONE);
            transcriptionIcon2.setVisibility(View.GONE);
        } else {
            transcriptionText.setVisibility(View.VISIBLE);
            transcriptionIcon.setVisibility(View.VISIBLE);
            transcriptionIcon2.setVisibility(View.VISIBLE);
        }

        if (Utils.isEmpty(item.getRecording())) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after a load returns no items. Shows the retry snackbar only when an activity exists
     * and the network is unavailable; retry clears the use case and reloads.
     */
    private void showNoConnectionError() {
        final Activity act = getAct();
        if (act == null || Utils.isNetworkAvailable(act)) return;
        UI.showSnackLong(act, act.getString(R.string.unable_to_connect), act.getString(R.string.retry), (view) -> {
            onRetryLogClicked(view);
        });
    }

    /**
     * Saves the first visible row for restoreCallLogPosition.
     */
    private void storeCallLogPosition() {
        preferenceUseCase.setSharedPreference("last_log_position", mLayoutManager.findFirstVisibleItemPosition());
    }

    /**
     * Removes the number from the local database right away, then calls the server on the
     * subscribe scheduler and handles the result on the observe scheduler. The subscription goes
     * into the composite disposable alongside the fragment's other subscriptions.
     */
    private void unblockNumber(String number) {
        swipeRefreshLayout.setRefreshing(true);

        dbAccess.removeBlockedNumber(number);

        getCompositeDisposable().add(serviceUseCase.unblockNumber(number)
                .subscribeOn(schedulerPlan.getSubscribeWith())
                .observeOn(
                        schedulerPlan.getObserveWith()).subscribe(status -> onUnblockSucceeded(status),
                        throwable -> onUnblockFailed(throwable)));

    }

    /**
     * The label reads Spam only when an unwanted-call record exists for the item id and is flagged
     * as spam; a missing record and a non-spam record both show Blocked.
     */
    private void updateBlockedText(TextView blockedText, CallLogItem item) {
        final BlockedCallItem unwantedCall = dbAccess.queryUnwantedCall(item.getId());
        if (unwantedCall != null) {
            if (unwantedCall.isSpam()) {
                blockedText.setText(R.string.spam);
            } else {
                blockedText.setText(R.string.blocked);
            }
        } else {
            blockedText.setText(R.string.blocked);
        }
    }

    /**
     * Shows a row's selection state and keeps selectModeOn and the action menu in step. Voicemail
     * rows go to updateVoicemailSelectedView; other tags are cast to CallLogItem, and untagged
     * rows are skipped. Deselecting ends select mode and resets the menu once checkSelected finds
     * nothing selected. Selecting switches the menu to the delete style on entering select mode.
     */
    @MainThread
    private void updateSelectedView(View itemView) {
        if (itemView.getTag() instanceof VoicemailItem) {
            updateVoicemailSelectedView(itemView);
            return;
        }

        CallLogItem entry = (CallLogItem) itemView.getTag();

        if (entry == null) {
            return;
        }

        BelroNiaMainActivity main = (BelroNiaMainActivity) getAct();
        // The 500 ms fade and zoom runs only while this fragment is the current one in the main
        // activity; otherwise the selected marker replaces the avatar at once. In the animated
        // case the marker appears only when the animation ends.
        final boolean isOnMainFragment = main != null && main.getCurrentFragment() instanceof CallLogFragment;
        if (!entry.isSelected()) {
            itemView.findViewById(R.id.imageSelected).setVisibility(View.GONE);
            itemView.findViewById(R.id.contactImageContainer).setVisibility(View.VISIBLE);
            if (selectModeOn && !checkSelected()) {
                UI.resetMenu(getAct());
                selectModeOn = false;
            }
        } else {
            if (isOnMainFragment) {
                AnimationUtils.applyFadeOutAndZoomOutAnimation(itemView.findViewById(R.id.contactImageContainer), 500, true).setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ImageView selectedView = itemView.findViewById(R.id.imageSelected);
                        pictureUseCase.placeImage(selectedView, R.drawable.selected_list);
                        selectedView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                itemView.findViewById(R.id.contactImageContainer).setVisibility(View.GONE);
                ImageView selectedView = itemView.findViewById(R.id.imageSelected);
                pictureUseCase.placeImage(selectedView, R.drawable.selected_list);
                selectedView.setVisibility(View.VISIBLE);
            }
            if (!selectModeOn) {
                UI.updateMenu(getAct(), R.color.fab_delete, R.drawable.ic_outlined_delete_24px);
            }
            selectModeOn = true;
        }
    }

    /**
     * Same rules as updateSelectedView, but with 250 ms animations in both directions and no check
     * for the current fragment.
     */
    private void updateVoicemailSelectedView(View itemView) {
        VoicemailItem entry = (VoicemailItem) itemView.getTag();
        if (entry == null) {
            return;
        }
        if (!entry.isSelected()) {
            itemView.findViewById(R.id.imageSelected).setVisibility(View.GONE);
            AnimationUtils.applyFadeInAndZoomAnimation(itemView.findViewById(R.id.contactImageContainer), 250, false);
            if (selectModeOn && !checkSelected()) {
                UI.resetMenu(getAct());
                selectModeOn = false;
            }
        } else {
            AnimationUtils.applyFadeOutAndZoomOutAnimation(itemView.findViewById(R.id.contactImageContainer), 250, true).setAnimationListener(new AnimationUtils.AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ImageView selectedView = itemView.findViewById(R.id.imageSelected);
                    pictureUseCase.placeImage(selectedView, R.drawable.selected_list);
                    selectedView.setVisibility(View.VISIBLE);
                }
            });
            if (!selectModeOn) {
                UI.updateMenu(getAct(), R.color.fab_delete, R.drawable.ic_outlined_delete_24px);
            }
            selectModeOn = true;
        }
    }

    /**
     * Confirmation target of deleteCallDialog. Reminders are deleted through the SQLite helper
     * directly; any other call item goes to deleteVoiceItems as a one-element list. A reload is
     * then requested unless a load is already running.
     */
    private Unit deleteCallItem(CallLogItem deleted) {
        if (deleted instanceof ReminderItem) {
            BelroNiaSQLLiteOpenHelper db = BelroNiaApplication.getInstance(getAct()).getSqlLiteOpenHelper();
            db.deleteReminderFromDatabase((ReminderItem) deleted);
        } else {
            List<VoiceItem> items = new ArrayList<>();
            items.add(deleted);
            deleteVoiceItems(items);
        }
        onReloadIfNotWorking();
        return Unit.INSTANCE;
    }

    private Unit deleteVoicemailItem(VoicemailItem deleted) {
        deleteVoicemail(deleted);
        return Unit.INSTANCE;
    }

    /**
     * Logs the tap and asks for confirmation before deleting.
     */
    private void onDeleteCallClicked(CallLogItem deleted, View view) {
        events.logEvent("call_log_delete_call");
        deleteCallDialog(deleted);
    }

    /**
     * Toggles the blocked-only view. With no filter it applies the special filter "blocked", which
     * FilterCallLogsTask maps to filteredBlockedOnly; with any filter set, including a text
     * search, it clears the filter. The filter listener is then told the resulting filter, which
     * is null after a reset.
     */
    @Override
    protected void applyBlockedOnly() {
        if (Utils.isEmpty(getFilter())) {
            applyFilter("blocked");
        } else {
            resetFilter();
        }
        if (getFilterdListener() != null) {
            getFilterdListener().onFilterChanged(getFilter());
        }
    }

    /**
     * Apply the filter to the call log in the background, or reset it if the filter is empty.
     */
    @Override
    public void applyFilter(String filter) {
        if (filter == null || filter.isEmpty()) {
            resetFilter();
            return;
        }
        // The filter is normalised before it is stored, for example "  Bob " becomes "bob". A
        // running task is cancelled so that its onPostExecute drops its results; the new task
        // captures the normalised filter.
        setFilter(filter.toLowerCase().trim());
        if (filterTask != null) {
            filterTask.cancel(true);
        }
        filterTask = new FilterCallLogsTask(this);
        Utils.startAsyncTask(getAct(), filterTask);
    }

    /**
     * Handles back in priority order: first an active selection is cleared and the menu reset,
     * then an active filter is dropped and the full list rebound. Returns false when neither
     * applies, so the caller handles back itself.
     */
    @Override
    public boolean onBackPressed() {
        if (selectModeOn) {
            resetSelected();
            selectModeOn = false;
            UI.resetMenu(getAct());
            return true;
        }

        if (isFilterEnabled()) {
            filterItems.clear();
            setFilter(null);
            callLogAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items added by onCreateContextMenu in group 0 are handled. Their ids are 1 copy
        // number, 3 call, 6 delete, 7 copy text, 8 block toggle and 9 edit contact. Every group-0
        // id is reported as handled.
        if (item.getGroupId() != 0) {
            return false;
        }
        if (item.getItemId() == 1) {
            if (currentEntry != null) {
                // Copies the assistant number to the clipboard if the user requests to copy
                ClipboardManager clipboarder = (ClipboardManager) getAct().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Assistant Number", currentEntry.getAddress());
                clipboarder.setPrimaryClip(clip);
                UI.showLongToast(getAct(), R.string.number_copied_to_clipboard);
            }
        } else if (item.getItemId() == 7) {
            if (currentEntry instanceof VoicemailItem) {
                // Copies the assistant text to the clipboard if the user requests to copy
                VoicemailItem voicemailEntry = (VoicemailItem) currentEntry;
                ClipboardManager clipboarder = (ClipboardManager) getAct().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Assistant Text", voicemailEntry.getText());
                clipboarder.setPrimaryClip(clip);
                UI.showLongToast(getAct(), R.string.text_copied_to_clipboard);
            }
        } else if (item.getItemId() == 3) {
            if (currentEntry != null) {
                // Places a call to the number provided
                callUseCase.callNumber(currentEntry.getAddress());
            }
        } else if (item.getItemId() == 6) {
            // The delete dialog is chosen by the entry type; anything that is not a voicemail is
            // treated as a CallLogItem.
            if (currentEntry != null) {
                if (currentEntry instanceof VoicemailItem) {
                    deleteVoicemailDialog((VoicemailItem) currentEntry);
                } else {
                    deleteCallDialog((CallLogItem) currentEntry);
                }
            }
        } else if (item.getItemId() == 8) {
            if (currentEntry != null) {
                // Block state is read from blockedNumberItems when the item is picked, so the
                // action follows the current list.
                if (isBlockedNumber(currentEntry.getAddress())) {
                    unblockNumber(currentEntry.getAddress());
                } else {
                    blockNumber(currentEntry.getAddress());
                }
            }
        } else if (item.getItemId() == 9) {
            // details may be null when no contact matches; showContact also receives the raw
            // address.
            final ContactDetails details = contactAccess.queryContactDetails(currentEntry.getAddress());
            BoundComponentRoot boundComponentRoot = ((BaseActivity) getAct()).getBoundComponentRoot();
            BoundScreenNavigator screenNavigator = boundComponentRoot.getScreenNavigator();
            screenNavigator.showContact(list, details, currentEntry.getAddress());
        }
        return true;
    }

    /**
     * Resolves dependencies from the component roots once per fragment instance. The adapter is
     * also created here, so it lives through view recreation and is reattached in getFragmentView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentRoot componentRoot = getComponentRoot();
        callLogNameUseCase = componentRoot.getCallLogNameUseCase();
        boundComponentRoot = getBoundComponentRoot();
        screenNavigator = boundComponentRoot.getScreenNavigator();
        featureUseCase = componentRoot.getFeatureUseCase();
        pictureUseCase = boundComponentRoot.getPictureUseCase();
        contactAccess = boundComponentRoot.getBoundContactAccess();
        dbAccess = getBoundComponentRoot().getDb();
        serviceUseCase = getBoundComponentRoot().getServiceUseCase();
        schedulerPlan = getBoundComponentRoot().getSchedulerPlan();
        preferenceUseCase = getComponentRoot().getPreferenceUseCase();
        boundAlertUseCase = boundComponentRoot.getBoundAlertUseCase();
        callUseCase = boundComponentRoot.getCallUseCase();
        videoModule = componentRoot.getVideoModule();
        verifyNumberUseCase = componentRoot.getVerifyNumberUseCase();
        callLogAdapter = new CallLogAdapter();
        events = componentRoot.getEvents();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only rows tagged with a ConversationItem get a menu. Reminder rows get none, though
        // currentEntry is still updated for them.
        if (v.getTag() instanceof ConversationItem) {
            this.currentEntry = (ConversationItem) v.getTag();
            if (currentEntry instanceof ReminderItem) {
                return;
            }
            if (currentEntry != null) {
                menu.setHeaderTitle(callLogNameUseCase.getName(currentEntry));
                menu.add(0, 3, 0, R.string.call_number);
                menu.add(0, 1, 0, R.string.copy_number);
                if (currentEntry instanceof VoicemailItem && !Utils.isEmpty(((VoicemailItem) currentEntry).getText())) {
                    menu.add(0, 7, 0, R.string.copy_text);
                }
                if (currentEntry instanceof CallLogItem) {
                    // Only CallLogItem rows can offer unblock; other entry types get a block
                    // entry.
                    if (isBlockedNumber(currentEntry.getAddress())) {
                        menu.add(0, 8, 0, R.string.unblock_number);
                    } else {
                        menu.add(0, 8, 0, R.string.block_number);
                    }
                } else {
                    menu.add(0, 8, 0, R.string.block_number);
                }
                menu.add(0, 9, 0, R.string.edit_contact);

                // Hides the delete option for device call log entries without the WRITE_CALL_LOG permission.
                boolean hasDeletePermission = hasDeleteDevicePermission() || !(currentEntry instanceof CallLogItem) || !((CallLogItem) currentEntry).isFromDevice();
                // Example: a device entry while WRITE_CALL_LOG is denied gets no Delete, while an
                // entry not from the device gets Delete whatever the permission.
                if (hasDeletePermission) {
                    menu.add(0, 6, 0, R.string.delete);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the drawables of a view left over from an earlier onCreateView before a new one is
        // built.
        if (callLogView != null) {
            UI.nullViewDrawablesRecursive(callLogView);
        }
        final BelroNiaSQLLiteOpenHelper db;
        // Blocked numbers are read again on each view creation and the block listener is
        // registered; onDestroyView removes it.
        blockedNumberItems.clear();
        db = BelroNiaApplication.getInstance(getActivity()).getSqlLiteOpenHelper();
        blockedNumberItems.addAll(db.readBlockedNumbersFromDatabase());
        db.addBlockSQLiteListener(blockSQLiteListener);
        selectModeOn = false;
        animationList.clear();

        callLogView = getFragmentView(inflater, container);

        // The preference and EventBus registrations here are paired with unregistrations in
        // onDestroyView.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);

        EventBus.getDefault().register(this);

        // Schedules a fresh load even when a snapshot was shown, so the snapshot is replaced by
        // current data.
        onReload();

        return callLogView;
    }

    /**
     * Tears down what onCreateView and getFragmentView set up and saves state for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (callLogView != null) {
            UI.nullViewDrawablesRecursive(callLogView);
            this.callLogView = null;
        }
        // Saves the full, unfiltered list so the next getFragmentView can show it before its
        // reload finishes.
        FileUtils.serializeObject(getAct(), conversationItems, "call_log_snapshot");
        BelroNiaSQLLiteOpenHelper db = BelroNiaApplication.getInstance(getAct()).getSqlLiteOpenHelper();
        db.removeReminderSQLiteListener(reminderSQLiteListener);
        db.removeBlockNumberSQLiteListener(blockSQLiteListener);
        PreferenceManager.getDefaultSharedPreferences(getAct())
                .unregisterOnSharedPreferenceChangeListener(this);
        // Pending reloads and deferred list updates are dropped so that neither runs after the
        // view is gone.
        reloadHandler.removeCallbacksAndMessages(null);
        displayHandler.removeCallbacksAndMessages(null);
        // Reads the layout manager of the view being destroyed, so it runs before that view is
        // replaced.
        storeCallLogPosition();
        EventBus.getDefault().unregister(this);
        // Cancelling the job and setting it to null lets the next view's callLogLoadRecents start
        // a new load.
        if (callLogUseCaseJob != null) {
            callLogUseCaseJob.cancel(null);
            callLogUseCaseJob = null;
        }
        verifyNumberUseCase.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final PhoneCallEvent event) {
        // Reloads once a call ends so the new entry appears; other call stages are ignored.
        if (event.getType() == PhoneCallEvent.Type.END) {
            onReloadIfNotWorking();
        }
    }

    /**
     * Schedules a reload of the recent call logs, replacing any pending one.
     */
    public boolean onReload() {
        // Removing message 0 first merges calls made within the 200 ms delay into one load. For
        // example, calls at t=0 and t=150 ms lead to a single load at t=350 ms.
        reloadHandler.removeMessages(0);
        reloadHandler.sendEmptyMessageDelayed(0, 200L);
        return false;
    }

    /**
     * Reloads the call log if it has been flagged as outdated, and reloads favorites if they changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean refresh = false;

        // call_log_needs_reload is consumed here by writing false. The missed-call count and the
        // two update flags are only read here; the class clears them after a load completes or
        // when a view is built.
        if (preferenceUseCase.getBooleanSharedPreference("call_log_needs_reload", false)) {
            preferenceUseCase.setSharedPreference("call_log_needs_reload", false);
            refresh = true;
        } else if (preferenceUseCase.getLongSharedPreference("missed_calls_count", 0L) > 0
                || preferenceUseCase.getBooleanSharedPreference("call_log_needs_update", false)
                || preferenceUseCase.getBooleanSharedPreference("device_call_log_needs_update", false)) {
            refresh = true;
        }

        if (refresh) {
            onReload();
        }

        if (hasFavoritesChanged()) {
            callLogLoadFavorites();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean reload = false;
        // A device call log change triggers a reload only while a view exists.
        if ("device_call_log_needs_update".equals(key) && sharedPreferences.getBoolean(key, false)) {
            if (callLogView == null) {
                return;
            }
            reload = true;
        }
        // A server call log update needs an account token. The flag is consumed by writing false,
        // which calls this method again with a false value that starts no reload.
        if ("call_log_needs_update".equals(key) && sharedPreferences.getBoolean(key, false)) {
            if (!Utils.isEmpty(Utils.getAccountToken(getAct()))) {
                preferenceUseCase.setSharedPreference(key, false);
                reload = true;
            }
        }

        // A new login refreshes the verified numbers and reloads the list.
        if ("login_time".equals(key) && !Utils.isEmpty(Utils.getAccountToken(getAct()))) {
            reloadNumbers();
            reload = true;
        }

        if (reload) {
            onReload();
        }

        // For these keys the rows are rebound without loading data again.
        if ("call_forwarded".equals(key)) {
            callLogAdapter.notifyDataSetChanged();
        }

        if ("feature_video".equals(key)) {
            callLogAdapter.notifyDataSetChanged();
        }

        if ("call_forwarding_test".equals(key)) {
            callLogAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With nothing to show, a rebind draws the single placeholder row that getItemCount
        // reports.
        if (getItems() == null || getItems().isEmpty()) {
            callLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handler method called when a voicemail event is received.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final VoicemailEvent event) {
        onReloadIfNotWorking();
    }

    /**
     * Handler method called when all entries have been deleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final DeleteAllEvent event) {
        // Both lists are emptied so getItems returns an empty list whatever the filter, and the
        // placeholder row is shown.
        conversationItems.clear();
        filterItems.clear();
        callLogAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the filter; the adapter is rebound only when a filter was set. filterItems keeps its
     * contents, but getItems ignores them without a filter.
     */
    public void resetFilter() {

        String prevFilter = getFilter();

        setFilter(null);

        if (!Utils.isEmpty(prevFilter)) {
            callLogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the selection flag on each CallLogItem of the current list, ends select mode, rebinds
     * and sets the missed-call count preference to zero. A null list leaves everything unchanged.
     */
    private void resetSelected() {

        List<ConversationItem> items = getItems();
        if (items == null) {
            return;
        }

        selectModeOn = false;

        for (ConversationItem item : items) {
            if (item instanceof CallLogItem) {
                ((CallLogItem) item).setSelected(false);
            }
        }
        callLogAdapter.notifyDataSetChanged();
        preferenceUseCase.setSharedPreference("missed_calls_count", 0L);
    }

    public void setFilterListener(FilteredContent.Listener filterListener) {
        super.setFilterdListener(filterListener);
    }

    /**
     * Mirrors unblockNumber: local database first, then the server call, with success and failure
     * handled on the observe scheduler.
     */
    private void blockNumber(String number) {
        swipeRefreshLayout.setRefreshing(true);

        dbAccess.addBlockedNumber(number);

        getCompositeDisposable().add(serviceUseCase.blockNumber(number)
                .subscribeOn(schedulerPlan.getSubscribeWith())
                .observeOn(
                        schedulerPlan.getObserveWith()).subscribe(status -> onBlockSucceeded(status),
                        throwable -> onBlockFailed(throwable)));
    }

    /**
     * Stops the spinner and logs the server error; the local database change made before the
     * request is left in place.
     */
    private void onBlockFailed(Throwable throwable) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);
        this.getEvents().logError("block_number_error", throwable);
    }

    /**
     * Runs a filter query off the UI thread. It holds the fragment weakly, so a pending task does
     * not keep the fragment alive. It copies the filter when constructed, so later changes to the
     * fragment's filter do not alter this query.
     */
    private static class FilterCallLogsTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<CallLogFragment> fragment;
        private final String filter;
        // Results gathered off the UI thread; copied into filterItems in onPostExecute.
        private List<ConversationItem> results;

        public FilterCallLogsTask(CallLogFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            this.filter = fragment.getFilter();
        }

        @Override
        protected void onPreExecute() {
            CallLogFragment f = fragment.get();
            if (f == null) {
                return;
            }
            Activity act = f.getAct();
            if (act == null) {
                return;
            }
            // Starts the refresh spinner for the time the query runs.
            act.runOnUiThread(() -> {
                f.swipeRefreshLayout.setRefreshing(true);
            });
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CallLogFragment f = fragment.get();
            if (f == null) {
                return null;
            }
            Activity act = f.getAct();
            if (act == null) {
                return null;
            }

            // When offline the task returns with results still null, so onPostExecute keeps the
            // previous filterItems.
            if (!Utils.isNetworkAvailable(act)) {
                return null;
            }
            results = new ArrayList<>();
            try {
                Timber.i("query calls for " + filter);
                // The special filter "blocked", set by applyBlockedOnly, selects blocked entries
                // only; any other text goes to filteredList.
                List<CallLogItem> entries = "blocked".equals(filter) ? f.callLogUseCase.filteredBlockedOnly() : f.callLogUseCase.filteredList(filter);
                results.addAll(entries);
                Timber.i("Filter Call Logs done");
            } catch (Throwable e) {
                f.events.logError("FilterCallLogsTask", e);
                Timber.e(e, "Error Filter Call");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CallLogFragment f = fragment.get();
            if (f == null) {
                return;
            }
            Activity act = f.getAct();
            if (act == null || act.isFinishing()) {
                return;
            }
            // A cancelled task, replaced by a newer applyFilter call, leaves filterItems and the
            // spinner alone.
            if (isCancelled()) {
                return;
            }
            if (results != null) {
                f.filterItems.clear();
                f.filterItems.addAll(results);
            }
            try {
                // An empty result shows a not-found snackbar with the filter text in it; getItems
                // then falls back to the full list.
                if (f.filterItems.isEmpty()) {
                    String msg = String.format(act.getString(R.string.search_not_found), filter);
                    UI.showSnackLong(f.getAct(), msg);
                }
                // The spinner is stopped and the rows rebound only while the list view exists.
                if (f.list != null) {
                    f.swipeRefreshLayout.setRefreshing(false);
                    f.callLogAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Timber.e(e, "Error filter item log");
                f.events.logError("Filter Call Log Error", e);
            }
        }
    }

    /**
     * Keeps blockedNumberItems in step with the database and rebinds so block icons and labels
     * refresh. Changes are ignored while there is no activity. The rebind goes through
     * runOnUiThread, so it runs on the UI thread whichever thread delivers the change.
     */
    private class CallLogBlockSQLiteListener implements BelroNiaBlockSQLiteListener {

        @Override
        public void numberAdded(final BlockedNumberItem blockedNumberItem) {
            final Activity activity = getAct();
            if (activity == null) {
                return;
            }
            blockedNumberItems.add(blockedNumberItem);

            activity.runOnUiThread(() -> callLogAdapter.notifyDataSetChanged());
        }

        @Override
        public void numberDeleted(final BlockedNumberItem blockedNumberItem) {
            final Activity activity = getAct();
            if (activity == null) {
                return;
            }
            // remove relies on BlockedNumberItem.equals to find the matching entry.
            blockedNumberItems.remove(blockedNumberItem);
            activity.runOnUiThread(() -> callLogAdapter.notifyDataSetChanged());
        }
    }

    /**
     * A reminder insert reloads the list only when that reminder is not already shown; a deletion
     * reloads whenever the fragment still has an activity. Both go through onReloadIfNotWorking.
     */
    private class CallLogReminderSQLiteListener implements BelroNiaReminderSQLiteListener {
        @Override
        public void reminderAdded(ReminderItem ri) {
            if (!getItems().contains(ri)) {
                onReloadIfNotWorking();
            }
        }

        @Override
        public void reminderDeleted(ReminderItem ri) {
            if (getAct() != null) {
                onReloadIfNotWorking();
            }
        }
    }

    /**
     * Lets the user move a reminder with a date picker followed by a time picker. Both write into
     * one shared calendar, which starts at the reminder's current time. The reminder is saved only
     * after both steps pass their not-in-the-past check.
     */
    private class ReminderDateClickListener implements View.OnClickListener {

        private final ReminderItem reminderItem;
        final Calendar calendar = Calendar.getInstance();

        ReminderDateClickListener(final ReminderItem reminderItem) {
            this.reminderItem = reminderItem;
        }

        @Override
        public void onClick(final View view) {
            events.logEvent("reminder_change_date");

            calendar.setTimeInMillis(reminderItem.getDate());
            DatePickerDialog datePickerDialog = new DatePickerDialog(getAct(),
                    new ReminderDateSetListener(),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }

        private class ReminderDateSetListener implements DatePickerDialog.OnDateSetListener {

            @Override
            public void onDateSet(final DatePicker datePicker, int year, int month, int day) {
                ReminderDateClickListener.this.calendar.set(Calendar.YEAR, year);
                ReminderDateClickListener.this.calendar.set(Calendar.MONTH, month);
                ReminderDateClickListener.this.calendar.set(Calendar.DAY_OF_MONTH, day);
                // The date check runs while the calendar still holds the old time of day. Example:
                // a reminder at 18:00 moved to today at 17:00 passes, since today at 18:00 is
                // still ahead. Picking 16:30 in the time step then fails that step's check.
                if (System.currentTimeMillis() > ReminderDateClickListener.this.calendar.getTimeInMillis()) {
                    UI.showLongToast(getAct(), R.string.invalid_date);
                    return;
                }
                // Uses a 24-hour clock for any default language other than English.
                boolean is24HourView = !"en".equalsIgnoreCase(Locale.getDefault().getLanguage());

                new TimePickerDialog(getAct(),
                        new ReminderTimeSetListener(),
                        ReminderDateClickListener.this.calendar.get(Calendar.HOUR_OF_DAY),
                        ReminderDateClickListener.this.calendar.get(Calendar.MINUTE),
                        is24HourView).show();
            }
        }

        private class ReminderTimeSetListener implements TimePickerDialog.OnTimeSetListener {

            @Override
            public void onTimeSet(final TimePicker timePicker, int hour, int minute) {
                ReminderDateClickListener.this.calendar.set(Calendar.HOUR_OF_DAY, hour);
                ReminderDateClickListener.this.calendar.set(Calendar.MINUTE, minute);
                if (System.currentTimeMillis() > ReminderDateClickListener.this.calendar.getTimeInMillis()) {
                    UI.showShortToast(getAct(), R.string.invalid_time);
                    return;
                }
                // Stores the new time on the item and passes it to
                // insertReminderToDatabaseAndSetupAlarm.
                ReminderDateClickListener.this.reminderItem.setDate(ReminderDateClickListener.this.calendar.getTimeInMillis());
                Timber.w("onTimeSet: new reminder date " + new Date(ReminderDateClickListener.this.calendar.getTimeInMillis()));
                BelroNiaApplication.getInstance(getAct()).getSqlLiteOpenHelper()
                        .insertReminderToDatabaseAndSetupAlarm(ReminderDateClickListener.this.reminderItem);
            }

        }

    }

    /**
     * Opens the PlaybackActivity for the item.
     */
    private class PlaybackClickListener implements View.OnClickListener {

        private final VoiceItem item;
        /**
         * Passed through to PlaybackActivity; both callers in this class pass true.
         */
        private final boolean play;

        PlaybackClickListener(VoiceItem item, boolean play) {
            this.item = item;
            this.play = play;
        }

        @Override
        public void onClick(View view) {
            // Logs the tap, fades the tapped view in and opens PlaybackActivity for the item.
            events.logEvent(EventData.CALL_LOG_PLAY.INSTANCE);

            AnimationUtils.applyFadeInAnimation(view);

            Intent intent = PlaybackActivity.getIntent(getAct(), item, play);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Reads getItems on each call, so switching between the full and filtered lists needs only
     * notifyDataSetChanged. View type 0 is the empty placeholder, 1 a call log row and 2 a
     * voicemail row; types 1 and 2 inflate the same layout and differ only in how they are bound.
     */
    public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            // An empty list still reports one row so the placeholder can show: 0 items gives 1, 12
            // items gives 12.
            return getItems().size() == 0 ? 1 : getItems().size();
        }

        @Override
        public long getItemId(int position) {
            if (getItems() == null || getItems().isEmpty()) {
                return 0;
            }
            return getItems().get(position - 1).getId();
        }

        @Override
        public int getItemViewType(int position) {
            int TYPE_ITEM = 0;
            int TYPE_LOG = 1;
            int TYPE_VOICEMAIL = 2;

            // An empty list maps to the placeholder type.
            if (getItems() == null || getItems().size() == 0) {
                return TYPE_ITEM;
            }
            try {
                ConversationItem ci = getItems().get(position);
                if (ci instanceof VoicemailItem) {
                    return TYPE_VOICEMAIL;
                }
            } catch (Exception err) {
                events.logError("Log View Type", err);
            }
            return TYPE_LOG;
        }

        /**
         * Binds call log rows; for any other item type the view stays null. A bind failure is
         * logged, and an error layout is inflated and returned.
         */
        View getLogView(int position, ConversationItem item, ViewHolder holder) {
            View view = null;
            try {
                if (item instanceof CallLogItem) {
                    view = getCallLogView(position, (CallLogItem) item, holder);
                }
            } catch (Exception e) {
                events.logError("item log item error", e);
                view = getAct().getLayoutInflater().inflate(R.layout.item_error, list, false);
            }
            if (!animationList.contains(position)) {
                animationList.add(position);
            }
            return view;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The placeholder is set up for type 0. The size check below then returns early, since
            // an empty list has no item at position 0.
            int itemType = getItemViewType(position);
            if (itemType == 0) {
                getEmptyView(holder);
            }
            try {
                List<ConversationItem> items = CallLogFragment.this.getItems();
                if (items == null || items.size() <= position) {
                    return;
                }
                ConversationItem item = items.get(position);
                if (item instanceof VoicemailItem) {
                    getVoicemailView(position, (VoicemailItem) item, holder);
                } else {
                    getLogView(position, item, holder);
                }
                if (!CallLogFragment.this.isFilterEnabled()) {
                    // Binding the last row of the unfiltered list triggers paging. With 50 rows,
                    // binding position 49 gives 49 + 1 == 50; if getHasMoreCalls is true,
                    // callLogLoadMoreIfLongEnough runs. With no more calls but a load still
                    // running, a please-wait toast shows instead. The size check keeps the
                    // placeholder row from triggering this.
                    if (position + 1 == getItemCount() && CallLogFragment.this.conversationItems.size() > 0) {
                        if (callLogUseCase.getHasMoreCalls()) {
                            callLogLoadMoreIfLongEnough();
                        } else if (callLogUseCaseJob != null || callLogUseCase.isWorking() || callLogUseCase.isLoadingAll()) {
                            UI.showShortToast(getAct(), R.string.please_wait_while_loading);
                        }
                    }
                }
            } catch (Exception e) {
                events.logError("call_log", e);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = getAct().getLayoutInflater();
            // Inflates with the list as parent but without attaching it, as RecyclerView requires.
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.call_log_empty, list, false);
                return new ViewHolder(view);
            }
            if (viewType == 2) {
                final View itemView = getLayoutInflater()
                        .inflate(R.layout.call_log_standard_item, list, false);
                return new ViewHolder(itemView);
            }
            final View itemView = inflater.inflate(R.layout.call_log_standard_item, list, false);
            return new ViewHolder(itemView);
        }

        /**
         * Holds only the root view; the bind methods find child views by id on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(final View mainView) {
                super(mainView);
                this.mainView = mainView;
            }
        }
    }

    /**
     * Static, with a weak reference, so queued reload messages do not keep the fragment alive. A
     * cleared reference or a finishing activity turns a message into a no-op.
     */
    private static class ReloadHandler extends Handler {
        WeakReference<CallLogFragment> ref;

        ReloadHandler(CallLogFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            CallLogFragment fragment = ref.get();
            if (fragment == null) {
                return;
            }
            executeCallLogLoad(fragment);
        }

        private void executeCallLogLoad(@NonNull CallLogFragment fragment) {
            Activity act = fragment.getActivity();
            if (act != null && !act.isFinishing()) {
                Timber.d("reloadhandler->callLogLoadRecents()");
                fragment.callLogLoadRecents();
            }
        }
    }

    /**
     * Receives load results for the fragment. once makes the saved scroll position apply only to
     * the first non-empty result this instance receives.
     */
    private class CallLogUseCaseItemsLoaded implements CallLogUseCase.AcquireListener {
        private boolean once = true;

        /**
         * Entry point posted by onAcquireComplete when applying is deferred; it forwards to
         * updateConversationItems.
         */
        private void applyLoadedItems(List<? extends VoiceItem> items, @Nullable CallLogQueryResult queryResult) {
            updateConversationItems(items, queryResult);
        }

        /**
         * Replaces the full list with the loaded items. An empty result clears the list, rebinds
         * to the placeholder and may show the offline snackbar, then returns. Otherwise it
         * rebinds, passes the query result to FavoriteContactsTask.startIfChanged, clears the
         * bound-position record, and resets the missed-call count and the server update flag.
         */
        private void updateConversationItems(List<? extends VoiceItem> items, @Nullable CallLogQueryResult queryResult) {
            conversationItems.clear();
            if (items.size() == 0) {
                callLogAdapter.notifyDataSetChanged();
                CallLogFragment.this.showNoConnectionError();
                return;
            }
            conversationItems.addAll(items);
            callLogAdapter.notifyDataSetChanged();
            FavoriteContactsTask.startIfChanged(queryResult, (BelroNiaMainActivity) getAct());
            animationList.clear();
            preferenceUseCase.setSharedPreference("missed_calls_count", 0L);
            preferenceUseCase.setSharedPreference("call_log_needs_update", false);
            if (once) {
                restoreCallLogPosition();
                once = false;
            }
        }

        @UiThread
        @Override
        public void onAcquireComplete(List<? extends VoiceItem> items, @Nullable CallLogQueryResult queryResult) {
            // The check is for a layout pass or a scroll in progress. Results arriving during a
            // fling are applied 50 ms later, and a newer result arriving before then replaces the
            // pending one.
            if (CallLogFragment.this.list.isComputingLayout()
                    || CallLogFragment.this.list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                // Defer applying to prevent crashing.
                // Make sure we are dealing with the same data that's shown by removing any delayed msg
                // previously scheduled.
                Timber.d("onAcquireComplete(" + items.size() + "): DELAYED");
                displayHandler.removeCallbacksAndMessages(null);
                displayHandler.postDelayed(() -> applyLoadedItems(items, queryResult), 50);
            } else {
                Timber.d("onAcquireComplete(" + items.size() + ")");
                updateConversationItems(items, queryResult);
            }

            // The job and the spinner are cleared at once even when applying is deferred, so a new
            // load may start before the deferred items are shown.
            callLogUseCaseJob = null;
            swipeRefreshLayout.setRefreshing(false);
        }

        // Called whenever a new call log update is detected.
        @UiThread
        @Override
        public void onAcquireUpdate(List<? extends VoiceItem> items, CallLogQueryResult queryResult) {
            // While the list is busy the update is only logged; it is neither applied nor
            // deferred.
            if (CallLogFragment.this.list.isComputingLayout()
                    || CallLogFragment.this.list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                Timber.d("onAcquiredUpdate(" + items.size() + "): DELAYED");
            } else {
                Timber.d("onAcquiredUpdate(" + items.size() + ")");
                updateConversationItems(items, queryResult);
            }
        }
    }
}
