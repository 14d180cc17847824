/*
 * Hosts two pages in a ViewPager, a track list and a Spotify page, kept in step with a bottom
 * navigation bar, plus a search box that filters the Spotify page. Each text change or search
 * click goes through applyFilter, which cancels any pending search task and schedules a new one
 * 500 ms later on one shared Timer. That task moves to the UI thread, switches to the Spotify page
 * and passes the filter on. Page changes reset both fragments, and a successful result for request
 * code 1 stores a returned access token and reloads the Spotify page. onDestroy stops the ad
 * controller and the timer.
 */
package com.belronia.android.ui.holdmusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronia.android.R;
import com.belronia.android.feature.AdsUseCase;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.Utils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import timber.log.Timber;

public class HoldOnMusicActivity extends BaseActivity {

    /**
     * Set by the banner ad callback and null until that runs, which is why onDestroy checks it.
     */
    private AdsUseCase.Controller mAdController;
    private HoldOnMusicFragment holdOnMusicFragment;
    private SpotifyFragment spotifyFragment;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private BottomNavigationView mBottomNavigationView;
    private EditText spotifySearch;
    /**
     * One timer thread runs every debounced search; after onDestroy cancels it, schedule throws,
     * which applyFilter catches and logs.
     */
    private final Timer searchTimer = new Timer();
    /**
     * Only the latest pending search is kept, so it can be cancelled when a newer one arrives.
     */
    private SpotifySearchTimerTask searchTimerTask;

    /**
     * Returns Unit so it can be passed as a Kotlin function reference to the ad use case.
     */
    private Unit setAdController(AdsUseCase.Controller adController) {
        mAdController = adController;
        return Unit.INSTANCE;
    }

    /**
     * Maps the two menu items to page indices 0 and 1; every item, including unknown ones, returns
     * true so the selection is shown.
     */
    private boolean onTabSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_tracks:
                mViewPager.setCurrentItem(0);
                return true;
            case R.id.navigation_spotify:
                mViewPager.setCurrentItem(1);
                return true;
        }
        return true;
    }

    private void onHomeClicked(View view) {
        finish();
    }

    private void onSearchClicked(View view) {
        applyFilter(spotifySearch.getText().toString());
    }

    private void onSearchFocusChanged(View v, boolean hasFocus) {
        spotifySearch.setCursorVisible(hasFocus);
    }

    /**
     * Any editor action only hides the keyboard and is consumed; the search itself already runs
     * from the text watcher.
     */
    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return true;
    }

    private void setupSpotifySearch() {
        spotifySearch.setOnFocusChangeListener(this::onSearchFocusChanged);
        spotifySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the debounce: typing "abc" quickly schedules three tasks,
                // but only the last one runs, 500 ms after the final key.
                applyFilter(s.toString());
            }
        });
        spotifySearch.setOnEditorActionListener(this::onSearchEditorAction);

    }

    void applyFilter(String filter) {
        try {
            // A task still waiting is prevented from running; the null check covers the first
            // search.
            if (searchTimerTask != null) searchTimerTask.cancel();
            searchTimerTask = new SpotifySearchTimerTask(filter);
            searchTimer.schedule(searchTimerTask, 500);
        } catch (Exception ex) {
            getEvents().logError("Apply Filter Error", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, logged as SPOTIFY_REQUEST_CODE, is handled; a null data intent
        // would throw and be caught and logged below.
        if (resultCode == RESULT_OK && requestCode == 1) {
            try {
                final String accessToken = data.getStringExtra("access_token");
                // A missing or empty token leaves both the stored preference and the Spotify page
                // unchanged.
                if (!Utils.isEmpty(accessToken)) {
                    getComponentRoot().getPreferenceUseCase().setSharedPreference("spotify_access_token", accessToken);
                    spotifyFragment.reload();
                }
            } catch (Exception ex) {
                getEvents().logError("SPOTIFY_REQUEST_CODE", ex);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLightThemeIfRequested();
        setContentView(R.layout.activity_hold_on_music);

        // Load banner ad
        getAdUseCase().loadBannerAdIfRequired(findViewById(R.id.bannerAdView), this::setAdController);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = this::onTabSelected;

        findViewById(R.id.nav_home).setOnClickListener(this::onHomeClicked);
        findViewById(R.id.spotifySearchBtn).setOnClickListener(this::onSearchClicked);
        spotifySearch = findViewById(R.id.spotifySearch);
        setupSpotifySearch();

        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //Internal Tab Navigation
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bottom bar checked item in step when the user swipes between pages.
                switch (position) {
                    case 0:
                        mBottomNavigationView.getMenu().getItem(0).setChecked(true);
                        break;
                    case 1:
                        mBottomNavigationView.getMenu().getItem(1).setChecked(true);
                        break;
                }

                // Both fragments are reset whichever page was chosen, so the page being left is
                // reset as well.
                try {
                    holdOnMusicFragment.reset();
                    spotifyFragment.reset();
                } catch (Exception ex) {
                    //Don't crash if a reset fails.
                    Timber.e(ex, "Hold Error updating hold music");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // These new instances are used only when the fragment manager holds no pages yet; getItem
        // hands them out on first creation.
        holdOnMusicFragment = new HoldOnMusicFragment();
        spotifyFragment = new SpotifyFragment();
        // After recreation the fragment manager already holds the pages, so the fields take those.
        mSectionsPagerAdapter.startUpdate(mViewPager);
        holdOnMusicFragment = (HoldOnMusicFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 0);
        spotifyFragment = (SpotifyFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, 1);
        mSectionsPagerAdapter.finishUpdate(mViewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdController != null) {
            mAdController.onDestroy();
        }
        // Stops the timer thread so no queued search fires after the activity is gone.
        searchTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the toolbar home item is handled here; anything else falls through to the base
        // class.
        if (itemId == android.R.id.home) {
            finish();
        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Serves the two page fragments from the activity's fields; positions other than 0 and 1 fall
     * back to the track page, though getCount limits the pager to two.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return holdOnMusicFragment;
                case 1:
                    return spotifyFragment;
                default:
                    return holdOnMusicFragment;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.navigation_tracks);
                case 1:
                    return getString(R.string.navigation_spotify);
            }
            return getString(R.string.navigation_tracks);
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    /**
     * Runs on the Timer thread, so its work is posted back to the UI thread before touching any
     * view.
     */
    private class SpotifySearchTimerTask extends TimerTask {
        private final String filter;

        public SpotifySearchTimerTask(String filter) {
            this.filter = filter;
        }

        @Override
        public void run() {
            runOnUiThread(this::applyFilterOnUiThread);
        }

        private void applyFilterOnUiThread() {
            // The activity may have started finishing during the 500 ms wait, in which case the
            // search is dropped.
            if (isFinishing() || mViewPager == null) return;
            // If the track page was showing, this also fires onPageSelected, resetting both
            // fragments before the filter is applied.
            mViewPager.setCurrentItem(1);
            spotifyFragment.applyFilter(filter);
        }
    }
}
