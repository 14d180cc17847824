/*
 * Shows the device contacts in a fast-scroll list with an alphabet index bar, and decides when
 * that bar is visible. The bar depends on scrolling, keyboard visibility, the active filter and
 * how many items the adapter holds. onCreate builds the adapter and onCreateView inflates and
 * wires the list through getFragmentView, then attaches keyboard tracking; onDestroyView releases
 * drawables and detaches it. The nested scroll detector owns the bar's visible flag and at most
 * one pending delayed-hide task. That task posts its hide back to the UI thread through
 * HideIndexBarRunnable.
 */
package com.belronia.android.ui.main.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.device.KeyboardControl;
import com.belronia.android.ui.FilteredContent;
import com.belronia.android.ui.MainActivityScrollDetector;
import com.belronia.android.ui.NpaLinearLayoutManager;
import com.belronia.android.ui.ScrollingDetector;
import com.belronia.android.ui.base.BaseFragment;
import com.belronia.android.ui.main.BelroNiaMainActivity;
import com.belronia.android.ui.main.common.BackPressListener;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class ContactsFragment extends BaseFragment implements BackPressListener, FilteredContent, KeyboardControl.Listener {

    /**
     * Installed as the list's touch listener and reset on every onCreateView, so each new view
     * starts from a fresh detector state.
     */
    private final ScrollingDetector scrollingDetector = new ScrollingDetector();
    private ContactsAdapter contactsAdapter;
    private IndexFastScrollRecyclerView list;
    private View contactsView;
    /**
     * A null or empty value means no filter; any other value keeps the index bar from showing and
     * makes back press clear it.
     */
    private String filter = null;
    private KeyboardControl keyboardControl;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ContactsFragmentScrollDetector contactsScrollDetector;
    /**
     * While true, scrolling does not bring the index bar back.
     */
    private final AtomicBoolean loadingContacts = new AtomicBoolean(false);

    private void reloadContacts() {
        onReload();
    }

    /**
     * Returns true so the menu treats the click as handled; it needs the fragment to be attached,
     * since it calls the activity directly.
     */
    private boolean openSearch(MenuItem item) {
        Activity act = ContactsFragment.this.getActivity();
        act.onSearchRequested();
        return true;
    }

    /**
     * swipeRefreshLayout must be assigned before onReload runs, because onReload calls
     * setRefreshing on it. contactsView is assigned only after this returns and is cleared in
     * onDestroyView, so in the normal lifecycle the null check passes and onReload runs on each
     * view creation.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup parent) {
        View layout = inflater.inflate(R.layout.fast_scroll_recycler, parent, false);
        swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);

        list = layout.findViewById(R.id.listView);
        list.setIndexBarColor(R.color.white_transparent);
        list.setIndexBarTransparentValue((float) 0.5);
        list.setIndexBarTextColor(R.color.call_assistant);
        list.setIndexbarMargin(0);
        list.setOnTouchListener(scrollingDetector);

        // onReload stops the refresh spinner whether or not READ_CONTACTS is granted.
        swipeRefreshLayout.setOnRefreshListener(() -> reloadContacts());
        mLayoutManager = new NpaLinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);

        list.setIndexBarVisibility(true);
        // Building the detector casts the host activity, so this must run while the fragment is
        // attached to a BelroNiaMainActivity.
        contactsScrollDetector = new ContactsFragmentScrollDetector();
        list.addOnScrollListener(contactsScrollDetector);

        if (contactsView == null) {
            onReload();
        }
        UI.configureTabletView(getActivity(), layout.findViewById(R.id.listViewLayout), R.id.listView);

        // The adapter comes from onCreate, so it exists by the time the view is built.
        list.setAdapter(contactsAdapter);
        return layout;
    }

    private void showIndexBar() {
        if (contactsScrollDetector != null) {
            contactsScrollDetector.showIndexBar();
        }
    }

    /**
     * Passing null clears the filter, as onBackPressed does. The adapter is filtered before the
     * field is stored, and then fully refreshed. It needs onCreate to have created the adapter.
     */
    @Override
    public synchronized void applyFilter(String query) {
        contactsAdapter.applyFilter(query);
        filter = query;
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the detector to hide, which posts the view change and cancels a pending delayed hide.
     * It also sets the list's bar visibility directly, which covers a list that exists before the
     * detector does.
     */
    public void hideIndexBar() {
        if (contactsScrollDetector != null) {
            contactsScrollDetector.hideIndexBar();
        }
        if (list != null) {
            list.setIndexBarVisibility(false);
        }
    }

    /**
     * Example: with filter "ann", the first press calls applyFilter(null) and returns true; the
     * next press finds no filter and returns false, leaving the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (!Utils.isEmpty(filter)) {
            applyFilter(null);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactsAdapter = new ContactsAdapter(ContactsFragment.this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            MenuItem menuItem = menu.add(R.string.search_view);
            menuItem.setOnMenuItemClickListener(this::openSearch);
        } catch (Exception e) {
            Timber.e(e, "contacts fragment onCreateOptionsMenu");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        scrollingDetector.reset();
        contactsView = getFragmentView(inflater, parent);
        // A new KeyboardControl is made for each view. onDestroyView uninstalls it without a null
        // check, so onCreateView must have run first.
        keyboardControl = new KeyboardControl(contactsView, this);
        return contactsView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contactsView != null) {
            UI.nullViewDrawablesRecursive(contactsView);
            contactsView = null;
        }
        keyboardControl.uninstall();
    }

    /**
     * When the keyboard is shown, the index bar is hidden. When it goes away, the bar is shown
     * again, but only if showIndexBar's item-count and filter checks allow it.
     */
    @Override
    public void onKeyboardVisibilityChanged(final boolean keyboardVisible) {
        if (keyboardVisible) {
            hideIndexBar();
        } else {
            showIndexBar();
        }
    }

    /**
     * The refresh spinner is stopped first, even when READ_CONTACTS is not granted, so a
     * pull-to-refresh never keeps spinning. The method always returns true.
     */
    public boolean onReload() {
        swipeRefreshLayout.setRefreshing(false);
        if (Utils.hasPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS)) {
            showIndexBar();
            if (contactsAdapter != null) {
                contactsAdapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * indexBarVisible starts true, which matches the setIndexBarVisibility(true) call made when
     * the view is built.
     */
    protected class ContactsFragmentScrollDetector extends MainActivityScrollDetector {
        boolean indexBarVisible = true;
        /**
         * Holds at most one pending delayed hide; a new schedule replaces it, and both show and
         * hide cancel it.
         */
        private ScheduledFuture hideRunnableTask;

        ContactsFragmentScrollDetector() {
            // Requires the host activity to be a BelroNiaMainActivity and already attached.
            super((BelroNiaMainActivity) ContactsFragment.this.getActivity());
        }

        private void hideIndexBarNow() {
            list.setIndexBarVisibility(false);
            list.invalidate();
        }

        /**
         * cancel(false) drops a hide that has not started yet but does not interrupt one that is
         * already running.
         */
        private void cancelExistingTask() {
            try {
                if (hideRunnableTask != null) {
                    hideRunnableTask.cancel(false);
                    hideRunnableTask = null;
                }
            } catch (Exception e) {
                ContactsFragment.this.getEvents().logError("cancel taskr", e);
            }
        }

        /**
         * Cancelling first means each scroll stop restarts the delay instead of stacking several
         * hides. Utils.startThread receives a delay value of 2000.
         */
        void delayedHideIndexBar() {
            try {
                cancelExistingTask();
                hideRunnableTask = Utils.startThread(new HideIndexBarRunnable(), 2000);
            } catch (Exception e) {
                ContactsFragment.this.getEvents().logError("delay index bar error", e);
            }
        }

        /**
         * Also called from HideIndexBarRunnable, which posts the call to the UI thread, so the
         * flag and the view change are handled on that thread.
         */
        void hideIndexBar() {
            // The view is changed only on a visible-to-hidden transition. The flag and the pending
            // task are reset in every case.
            if (indexBarVisible) {
                ContactsFragment.this.getActivity().runOnUiThread(this::hideIndexBarNow);
            }
            indexBarVisible = false;
            cancelExistingTask();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // A hide is scheduled only when scrolling stops or a fling settles; it is not
            // scheduled while dragging. Search focus is cleared here because onScrolled shows the
            // bar only when the search text is unfocused.
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) { // when scroll stops or flings
                BelroNiaMainActivity main = (BelroNiaMainActivity) ContactsFragment.this.getActivity();
                if (main.getSearchText().hasFocus())
                    main.getSearchText().clearFocus();

                delayedHideIndexBar(); // hides index bar after 2 seconds
            }
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            BelroNiaMainActivity activity = (BelroNiaMainActivity) ContactsFragment.this.getActivity();

            // Calls the fragment's showIndexBar, which delegates to this detector's showIndexBar,
            // so its item-count and filter checks still apply.
            if (!activity.getSearchText().hasFocus() && !loadingContacts.get()) {
                showIndexBar(); // show the index bar if the user is scrolling and contacts are not loading
            }

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive(activity.getSearchText())) {   // if keyboard is available
                // The keyboard is hidden only on vertical movement; a purely horizontal scroll (dy
                // == 0) leaves it open.
                if (dy != 0) // if scrolled down or up
                    imm.hideSoftInputFromWindow(activity.getSearchText().getWindowToken(), 0);
            }
        }

        void showIndexBar() {
            // Lists with fewer than 10 items never get the bar. For example, 9 contacts returns
            // here and leaves the bar as it was.
            if ((contactsAdapter != null) && (contactsAdapter.getItemCount() < 10))
                return;

            if (!Utils.isEmpty(filter))
                return;

            if (!indexBarVisible) {
                list.setIndexBarVisibility(true);
                list.invalidate();
            }
            indexBarVisible = true;
            // Cancelling the pending hide means that continued scrolling keeps the bar up until
            // the next scroll stop schedules a new hide.
            cancelExistingTask();
        }
    }

    /**
     * Wraps the detector's hideIndexBar in runOnUiThread, so the flag and the view change happen
     * on the UI thread whichever thread runs this.
     */
    private class HideIndexBarRunnable implements Runnable {
        @Override
        public void run() {
            ContactsFragment.this.getActivity().runOnUiThread(contactsScrollDetector::hideIndexBar);
        }
    }
}
