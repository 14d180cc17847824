/*
 * Shows a paged list of music tracks from the backend, either the user's play history or search
 * results for a filter, and lets the user preview a track or save its preview URL as hold music.
 * Three AsyncTask classes fetch on a background thread and then, on the UI thread, write into the
 * shared tracks list, page counter and end-of-list flag. The adapter reads those fields and starts
 * the next fetch when the last row is bound. When there are no tracks it shows one placeholder
 * row, a login row or an empty row depending on whether an access token preference is stored. A
 * single MediaPlayer field plays one preview at a time, and currentPlayingPos records which row it
 * belongs to.
 */
package com.belronia.android.ui.holdmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.NpaLinearLayoutManager;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.base.BaseFragment;
import com.belronia.android.utils.BitmapFromUrlTask;
import com.belronia.android.utils.SettingsUpdateTask;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class SpotifyFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private BelroNiaClient belroNiaClient;
    private final SpotifyTracksAdapter spotifyTracksAdapter = new SpotifyTracksAdapter();
    private View spotifyView = null;
    /**
     * Set to true when a fetched page holds no items; while true, binding the last row starts no
     * further page loads. Only getFragmentView sets it back to false.
     */
    private boolean reachedEndOfTracks = false;
    private RecyclerView list;
    /**
     * Preview URL currently saved as hold music; each row compares its own preview with it to
     * decide whether to show the selected mark.
     */
    private String holdSettings;
    /**
     * Page size sent with both the history and the search requests.
     */
    private int limit = 50;
    /**
     * Index of the next page to request. A task increments it only after a response that contains
     * its array, and reload() sets it back to 0.
     */
    private int page = 0;
    /**
     * When empty, reload() and paging load history; otherwise they search for this text.
     */
    private String filter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds only tracks with a non-empty preview, in the order the pages arrived; the adapter's
     * row positions index straight into it.
     */
    private final List<JSONObject> tracks = new ArrayList<>();
    private MediaPlayer holdMusicPlayer;
    private PreferenceUseCase preferenceUseCase;
    private PictureUseCase pictureUseCase;

    /**
     * Fetches one page of search results for query and appends them to the fragment's list. The
     * fragment is held through a WeakReference so that a running task does not keep it reachable,
     * and every callback first checks that it and its activity still exist.
     */
    private static class SpotifySearchTracksTask extends AsyncTask<Void, Void, JSONObject> {
        private final String query;
        private final WeakReference<SpotifyFragment> spotifyFragment;

        public SpotifySearchTracksTask(String query, SpotifyFragment spotifyFragment) {
            this.query = query;
            this.spotifyFragment = new WeakReference<>(spotifyFragment);
        }

        @Override
        protected void onPreExecute() {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so no
                // list update runs for a detached fragment.
                cancel(false);
                return;
            }

            // Without an account token the app is reset and restarted, and the fetch is abandoned.
            if (Utils.getAccountToken(activity) == null) {
                Utils.resetAndRestart(activity);
                cancel(false);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return null;
            }
            final FragmentActivity activity = fragment.getActivity();
            // Checked again on the worker thread because the activity can go away between
            // onPreExecute and this point.
            if (activity == null || Utils.getAccountToken(activity) == null) {
                return null;
            }
            try {
                return fragment.belroNiaClient.searchSpotifyTracks(
                        query, fragment.page, fragment.limit);
            } catch (Throwable e) {
                Timber.e(e, "Error searching tracks from spotify: " + query);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                if (BelroNiaClient.getInstance().isOK(response)) {
                    // Page 0 means a fresh load. Old rows are cleared only here, after a good
                    // response, so a failed reload leaves the previous list on screen.
                    if (fragment.page == 0) {
                        fragment.tracks.clear();
                    }
                    final JSONArray foundTracks = response.optJSONArray("search");
                    if (foundTracks != null) {
                        // Example: a request for page 2 returns 0 items, so page becomes 3 and
                        // reachedEndOfTracks becomes true, which stops the adapter from asking for
                        // more.
                        fragment.page++;
                        fragment.reachedEndOfTracks = foundTracks.length() == 0;
                        for (int i = 0; i < foundTracks.length(); i++) {
                            JSONObject track = foundTracks.getJSONObject(i);
                            // No preview? Skip it.
                            if (track.optString("preview").isEmpty()) {
                                continue;
                            }
                            fragment.tracks.add(track);
                        }
                    } else {
                        // A missing array returns without notifying the adapter; the finally block
                        // still stops the refresh spinner, but the network check below is skipped.
                        return;
                    }
                } else if (response != null) {
                    // A non-null response that is not OK removes the stored access token. With an
                    // empty list, getItemViewType then reports the login row.
                    fragment.preferenceUseCase.deleteSharedPreference("spotify_access_token");
                    fragment.spotifyTracksAdapter.notifyDataSetChanged();
                    return;
                }
                fragment.spotifyTracksAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                fragment.getEvents().logError("Spotify Tracks", e);
            } finally {
                // Runs on every path through the try, including the early returns, so the spinner
                // never stays on.
                if (fragment.swipeRefreshLayout != null) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                }
            }
            // After any result, a missing network shows a snackbar whose retry action starts a
            // history load from the current page.
            if (!Utils.isNetworkAvailable(fragment.getActivity())) {
                UI.showSnackLong(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                        activity.getString(R.string.no_internet),
                        activity.getString(R.string.retry),
                        v -> Utils.startAsyncTask(activity, new SpotifyTracksTask(fragment)));
            }
        }
    }


    /**
     * Same flow as the search task, but it requests the user's history and reads the "history"
     * array. It is the task used for the first load, for refresh without a filter, for paging
     * without a filter and for every snackbar retry.
     */
    private static class SpotifyTracksTask extends AsyncTask<Void, Void, JSONObject> {
        private final WeakReference<SpotifyFragment> spotifyFragment;

        public SpotifyTracksTask(SpotifyFragment spotifyFragment) {
            this.spotifyFragment = new WeakReference<>(spotifyFragment);
        }

        @Override
        protected void onPreExecute() {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                cancel(false);
                return;
            }

            if (Utils.getAccountToken(activity) == null) {
                Utils.resetAndRestart(activity);
                cancel(false);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return null;
            }
            final FragmentActivity activity = fragment.getActivity();
            // Re-checked on the worker thread for the same reason as in the search task.
            if (activity == null || Utils.getAccountToken(activity) == null) {
                return null;
            }
            try {
                return fragment.belroNiaClient.getSpotifyHistory(fragment.page, fragment.limit);
            } catch (Throwable e) {
                Timber.e(e, "Error loading tracks from spotify");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                if (BelroNiaClient.getInstance().isOK(response)) {
                    // As with search, page 0 clears the old rows only once a good response has
                    // arrived.
                    if (fragment.page == 0) {
                        fragment.tracks.clear();
                    }
                    final JSONArray historyTracks = response.optJSONArray("history");
                    if (historyTracks != null) {
                        fragment.page++;
                        // An empty page marks the end of history even though page is still
                        // incremented.
                        fragment.reachedEndOfTracks = historyTracks.length() == 0;
                        for (int i = 0; i < historyTracks.length(); i++) {
                            JSONObject track = historyTracks.getJSONObject(i);
                            // No preview? Skip it.
                            if (track.optString("preview").isEmpty()) {
                                continue;
                            }
                            fragment.tracks.add(track);
                        }
                    } else {
                        return;
                    }
                } else if (response != null) {
                    // A response that is not OK drops the stored token, so an empty list falls
                    // back to the login row.
                    fragment.preferenceUseCase.deleteSharedPreference("spotify_access_token");
                    fragment.spotifyTracksAdapter.notifyDataSetChanged();
                    return;
                }
                fragment.spotifyTracksAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                fragment.getEvents().logError("Spotify Tracks", e);
            } finally {
                if (fragment.swipeRefreshLayout != null) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                }
            }
            if (!Utils.isNetworkAvailable(fragment.getActivity())) {
                UI.showSnackLong(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                        activity.getString(R.string.no_internet),
                        activity.getString(R.string.retry),
                        v -> Utils.startAsyncTask(activity, new SpotifyTracksTask(fragment)));
            }
        }
    }

    /**
     * Looks up one artist by id to get its image URL, then hands that URL to a BitmapFromUrlTask
     * for the given row image. The task is given the same cache key that getTrackView looks up,
     * and it is started only when that lookup finds no bitmap.
     */
    private static class SpotifyArtistTask extends AsyncTask<Void, Void, JSONObject> {
        private final String artistId;
        /**
         * Weak because the row view can be recycled or destroyed before the lookup returns.
         */
        private final WeakReference<ImageView> imageView;
        private final WeakReference<SpotifyFragment> spotifyFragment;

        public SpotifyArtistTask(SpotifyFragment spotifyFragment, ImageView imageView, String artistId) {
            this.spotifyFragment = new WeakReference<>(spotifyFragment);
            this.imageView = new WeakReference<>(imageView);
            this.artistId = artistId;
        }

        @Override
        protected void onPreExecute() {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                cancel(false);
                return;
            }

            if (Utils.getAccountToken(activity) == null) {
                Utils.resetAndRestart(activity);
                cancel(false);
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.swipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return null;
            }
            final FragmentActivity activity = fragment.getActivity();
            if (activity == null || Utils.getAccountToken(activity) == null) {
                return null;
            }
            try {
                return fragment.belroNiaClient.getSpotifyArtist(artistId);
            } catch (Throwable e) {
                Timber.e(e, "Error loading tracks from spotify");
            }
            return null;
        }

        @Override
        protected void onPostExecute(final JSONObject response) {
            final SpotifyFragment fragment = spotifyFragment.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                if (BelroNiaClient.getInstance().isOK(response)) {
                    final JSONObject artist = response.optJSONObject("artist");
                    if (artist != null) {
                        final ImageView view = imageView.get();
                        // If the image view is gone, nothing is loaded; the finally block still
                        // stops the spinner.
                        if (view == null) {
                            return;
                        }
                        final String pictureUrl = artist.optString("image");
                        // An empty or missing image URL leaves the row image unchanged.
                        if (!Utils.isEmpty(pictureUrl)) {
                            final BitmapFromUrlTask task = new BitmapFromUrlTask((BaseActivity) fragment.getActivity(), view, pictureUrl, true);
                            task.setCacheKey(fragment.getArtistBitmapCacheKey(artistId));
                            Utils.startAsyncTask(fragment.getActivity(), task);
                        }
                    } else {
                        return;
                    }
                } else {
                    // A response that is not OK returns quietly, with no token removal, unlike the
                    // track tasks.
                    return;
                }
            } catch (Exception e) {
                fragment.getEvents().logError("Spotify artist", e);
            } finally {
                if (fragment.swipeRefreshLayout != null) {
                    fragment.swipeRefreshLayout.setRefreshing(false);
                }
            }
            if (!Utils.isNetworkAvailable(fragment.getActivity())) {
                UI.showSnackLong(activity.getWindow().getDecorView().findViewById(android.R.id.content),
                        activity.getString(R.string.no_internet),
                        activity.getString(R.string.retry),
                        v -> Utils.startAsyncTask(activity, new SpotifyTracksTask(fragment)));
            }
        }
    }


    /**
     * Runs once the settings update finishes: it confirms with a toast and rebinds every row so
     * the selected mark follows the new holdSettings.
     */
    private class HoldMusicUpdateRunnable implements Runnable {
        @Override
        public void run() {
            UI.showLongToast(getActivity(), R.string.hold_music_updated);
            spotifyTracksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Click handler for a whole track row; it asks for confirmation before saving that track's
     * preview as hold music.
     */
    private class SpotifyTrackOnClickListener implements View.OnClickListener {
        private final JSONObject track;

        public SpotifyTrackOnClickListener(JSONObject track) {
            this.track = track;
        }

        /**
         * Sends {"hold_music": preview} through SettingsUpdateTask. Tracks in the list always have
         * a non-empty preview, so the put normally succeeds. Returns Unit because the dialog API
         * takes Kotlin function values.
         */
        private Unit saveHoldMusic() {
            final JSONObject settings = new JSONObject();
            try {
                settings.put("hold_music", track.getString("preview"));
            } catch (Exception ignored) {
            }
            Utils.startAsyncTask(getActivity(),
                    new SettingsUpdateTask(getActivity(), null, new HoldMusicUpdateRunnable()),
                    settings);
            // holdSettings changes right away, before the server replies; the rows are redrawn by
            // HoldMusicUpdateRunnable.
            holdSettings = track.optString("preview");
            return Unit.INSTANCE;
        }

        @Override
        public void onClick(View v) {
            // Only the positive button saves; cancel does nothing beyond closing the dialog.
            getEvents().logEvent("spotify");
            getBoundComponentRoot()
                    .getBoundAlertUseCase()
                    .showDialog(R.string.hold_music_confirm)
                    .positive(android.R.string.yes, this::saveHoldMusic)
                    .negative(android.R.string.cancel, () -> Unit.INSTANCE)
                    .show();

        }
    }

    /**
     * Adapter position of the row whose preview is playing, or -1 when none. getTrackView uses it
     * to choose between the pause and play icons on each bind.
     */
    int currentPlayingPos = -1;

    /**
     * Toggles preview playback for one row. Tapping the row that is playing stops it. Tapping any
     * other row stops the current player and starts a new one for this track.
     */
    private class SpotifyPlayTrackOnClickListener implements View.OnClickListener {
        private final int position;
        private final JSONObject track;
        /**
         * The row view is held weakly and its play icon and spinner are looked up on each click.
         */
        private final WeakReference<View> view;

        public SpotifyPlayTrackOnClickListener(int position, JSONObject track, View view) {
            this.position = position;
            this.track = track;
            this.view = new WeakReference<>(view);
        }

        @Override
        public void onClick(View v) {
            getEvents().logEvent("spotify_play");
            final View mainView = view.get();
            final ImageView imageView = mainView.findViewById(R.id.spotifyPlayTrack);
            final View pbView = mainView.findViewById(R.id.spotifyWait);
            // Both checks are needed: a matching position alone does not mean anything is playing.
            if (currentPlayingPos == position && holdMusicPlayer != null) {
                try {
                    holdMusicPlayer.stop();
                    holdMusicPlayer.release();
                } catch (Exception e) {
                    getEvents().logError("media player error", e);
                }
                // Cleared after release so the next tap builds a new player instead of reusing a
                // released one.
                holdMusicPlayer = null;
                currentPlayingPos = -1;
                if (imageView != null) {
                    pbView.setVisibility(View.GONE);
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
                }
            } else {
                // Only one player field exists, so any other row's player is stopped and released
                // before a new one is created.
                if (holdMusicPlayer != null) {
                    holdMusicPlayer.stop();
                    holdMusicPlayer.release();
                }
                try {
                    holdMusicPlayer = new MediaPlayer();
                    holdMusicPlayer.setDataSource(getActivity(), Uri.parse(track.optString("preview")));
                    // On completion the icon and position are reset, but the player stays assigned
                    // until the next tap or onStop releases it.
                    holdMusicPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (imageView != null) {
                                        imageView.setImageResource(R.drawable.ic_outlined_play_arrow_24px);
                                    }
                                    currentPlayingPos = -1;
                                }
                            });
                    // prepareAsync returns at once; playback starts and the spinner hides only
                    // when this callback fires.
                    holdMusicPlayer.setOnPreparedListener(
                            new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    holdMusicPlayer.start();
                                    pbView.setVisibility(View.GONE);
                                }
                            });
                    holdMusicPlayer.prepareAsync();

                    if (imageView != null) {
                        // The spinner stays visible from here until onPrepared hides it.
                        pbView.setVisibility(View.VISIBLE);
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
                    }

                    if (imageView != null) {
                        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
                    }
                    // Example: row 3 is playing and row 7 is tapped. lastPlayingPos is 3 and
                    // currentPlayingPos becomes 7, so row 3 is rebound and shows the play icon
                    // again.
                    int lastPlayingPos = currentPlayingPos;
                    currentPlayingPos = position;
                    if (lastPlayingPos >= 0 && lastPlayingPos != currentPlayingPos) {
                        spotifyTracksAdapter.notifyItemChanged(lastPlayingPos);
                    }
                } catch (Exception e) {
                    getEvents().logError("media player error", e);
                    if (holdMusicPlayer != null) {
                        holdMusicPlayer.release();
                        holdMusicPlayer = null;
                    }
                    currentPlayingPos = -1;
                }
            }
        }
    }

    /**
     * Rows are the entries of tracks, or a single placeholder row when it is empty. Binding the
     * last track row drives paging, and each track row gets its own play and select listeners.
     */
    public class SpotifyTracksAdapter extends RecyclerView.Adapter<SpotifyTracksAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            // Always at least one row so the placeholder can be shown, for example 0 tracks gives
            // 1 row and 12 tracks give 12 rows.
            return tracks.size() == 0 ? 1 : tracks.size();
        }

        @Override
        public long getItemId(int position) {
            return tracks.get(position - 1).optString("id").hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 is the login row (no tracks and no stored token), type 0 is the empty row (no
            // tracks but a token), and type 1 is a track row. onCreateViewHolder inflates a layout
            // for each of these numbers.
            if (tracks.size() == 0 && preferenceUseCase.getSharedPreference("spotify_access_token") == null) {
                return 2;
            } else if (tracks.size() == 0 && preferenceUseCase.getSharedPreference("spotify_access_token") != null) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * Fills a track row: artist names, the first artist's image, the play or pause icon, click
         * listeners, the title and the selected mark.
         */
        public View getTrackView(int position, JSONObject track, SpotifyTracksAdapter.ViewHolder holder) {
            final View mainView = holder.mainView;
            final ImageView spotifyTrackImage = mainView.findViewById(R.id.spotifyTrackImage);
            final TextView trackName = holder.mainView.findViewById(R.id.trackName);
            final TextView trackDescription = holder.mainView.findViewById(R.id.trackDescription);
            final JSONArray artists = track.optJSONArray("artists");
            if (artists != null) {
                final StringBuilder artistName = new StringBuilder();
                for (int i = 0; i < artists.length(); i++) {
                    // Names are joined with commas only between entries, for example artists A and
                    // B give "A,B".
                    if (artistName.length() != 0) {
                        artistName.append(",");
                    }
                    final JSONObject artist = artists.optJSONObject(i);
                    artistName.append(artist.optString("name"));
                    // Only the first artist's image is shown; it comes from the memory cache when
                    // present, otherwise SpotifyArtistTask fetches it into this row's image view.
                    if (i == 0) {
                        final String spotifyId = artist.optString("id");
                        final String cacheKey = getArtistBitmapCacheKey(spotifyId);
                        final Bitmap bitmap = pictureUseCase.getBitmapFromMemCache(cacheKey);
                        if (bitmap == null) {
                            Utils.startAsyncTask(getActivity(), new SpotifyArtistTask(SpotifyFragment.this, spotifyTrackImage, spotifyId));
                        } else {
                            spotifyTrackImage.setImageBitmap(bitmap);
                        }
                    }
                }
                trackDescription.setText(artistName.toString());
                trackDescription.setVisibility(View.VISIBLE);
            } else {
                trackDescription.setVisibility(View.GONE);
            }
            ImageView imageView = holder.mainView.findViewById(R.id.spotifyPlayTrack);
            // Set on every bind because rows are recycled; otherwise a reused view could keep a
            // pause icon from another track.
            if (currentPlayingPos == position) {
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
            } else {
                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
            }
            // New listeners on each bind carry this row's position and track, replacing those from
            // the view's previous use.
            imageView.setOnClickListener(new SpotifyPlayTrackOnClickListener(position, track, mainView));
            holder.mainView.setOnClickListener(new SpotifyTrackOnClickListener(track));
            trackName.setText(track.optString("name"));
            final ImageView selectedTrack =
                    (ImageView) holder.mainView.findViewById(R.id.spotifySelected);
            final String preview = track.optString("preview");
            // An empty preview never counts as selected, so an empty holdSettings marks no row.
            if (!preview.isEmpty() && preview.equals(holdSettings)) {
                selectedTrack.setVisibility(View.VISIBLE);
            } else {
                selectedTrack.setVisibility(View.GONE);
            }
            return mainView;
        }

        /**
         * Uses request code 1, which onActivityResult matches, and marks the intent with a
         * "spotify" flag.
         */
        private void startLogin(View v) {
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.putExtra("spotify", true);
            getActivity().startActivityForResult(intent, 1);
        }

        /**
         * Opens the subscription page through ACTION_VIEW, so any app that handles the URL can
         * show it.
         */
        private void openSubscription(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/us/account/subscription/"));
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(SpotifyTracksAdapter.ViewHolder holder, int position) {
            // Placeholder rows only get click handlers here. The login row is clickable only while
            // the stored token is empty.
            if (getItemViewType(position) == 2) {
                if (Utils.isEmpty(preferenceUseCase.getSharedPreference("spotify_access_token"))) {
                    holder.mainView.findViewById(R.id.spotifyLoginLayout).setOnClickListener(this::startLogin);
                }
            } else if (tracks.isEmpty()) {
                holder.mainView.findViewById(R.id.spotifyEmptyLayout).setOnClickListener(null);
                holder.mainView.findViewById(R.id.spotifySubscription).setOnClickListener(this::openSubscription);
            }
            // False for the placeholder row, since position 0 is not below a size of 0, so no
            // track is bound and no paging starts.
            if (tracks.size() > position) {
                final JSONObject track = tracks.get(position);
                getTrackView(position, track, holder);
                // Binding the last row asks for the next page unless reachedEndOfTracks is set.
                // It loads search results when a filter is set, otherwise history.
                if (!reachedEndOfTracks && (position + 1 == getItemCount()) && tracks.size() > 0) {
                    if (Utils.isEmpty(filter)) {
                        Utils.startAsyncTask(getActivity(), new SpotifyTracksTask(SpotifyFragment.this));
                    } else {
                        Utils.startAsyncTask(getActivity(), new SpotifySearchTracksTask(filter, SpotifyFragment.this));
                    }
                }
            }
        }

        @Override
        public SpotifyTracksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout is inflated with list as its parent for layout parameters but not
            // attached; RecyclerView attaches it itself.
            if (viewType == 0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.spotify_empty, list, false);
                return new ViewHolder(view);
            } else if (viewType == 2) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.spotify_login, list, false);
                return new ViewHolder(view);
            } else {
                View view = getActivity().getLayoutInflater().inflate(R.layout.spotify_track, list, false);
                return new ViewHolder(view);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View view) {
                super(view);
                mainView = view;
            }
        }
    }

    /**
     * Example: artist id "x" gives "artist_x". The same key is used for the cache lookup in
     * getTrackView and passed to the image task by SpotifyArtistTask.
     */
    private String getArtistBitmapCacheKey(String artistId) {
        return "artist_" + artistId;
    }

    /**
     * Swipe-to-refresh handler. Without a valid account token it only stops the spinner; otherwise
     * it reloads from page 0.
     */
    private void onRefresh() {
        getEvents().logEvent("spotify_refresh");
        if (!Utils.checkAccountToken(getActivity())) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        reload();
    }

    /**
     * Inflates the list screen, wires the adapter and refresh handler, and starts the first
     * history load with the current page. It also reads the saved hold music from the session so
     * the selected mark is right on first bind.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup container) {
        reachedEndOfTracks = false;
        final View view = inflater.inflate(R.layout.recycler, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        list = view.findViewById(R.id.listView);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        final NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getActivity());
        list.setLayoutManager(layoutManager);
        list.setAdapter(spotifyTracksAdapter);

        UI.configureTabletView(getActivity(), view.findViewById(R.id.listViewLayout), R.id.listView);
        Utils.startAsyncTask(getActivity(), new SpotifyTracksTask(this));

        final JSONObject settings = BelroNiaClient.CURRENT_SESSION;
        if (settings != null) {
            final JSONObject userSettings = settings.optJSONObject("settings");
            if (userSettings != null) {
                // Defaults to an empty string, which marks no row as selected.
                holdSettings = userSettings.optString("hold_music", "");
            }
        }
        return view;
    }


    /**
     * Stores the new filter and reloads from page 0; an empty filter switches back to history.
     */
    public void applyFilter(final String filter) {
        this.filter = filter;
        reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Handles only the login result started by startLogin with request code 1; an empty token
        // is ignored and nothing reloads.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            try {
                getEvents().logEvent("spotify_login_success");
                String accessToken = data.getStringExtra("access_token");
                if (!Utils.isEmpty(accessToken)) {
                    preferenceUseCase.setSharedPreference("spotify_access_token", accessToken);
                    reload();
                }
            } catch (Exception e) {
                getEvents().logError("SPOTIFY_REQUEST_CODE", e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        belroNiaClient = BelroNiaClient.getInstance();
        // Drawables of the previous view are cleared before a new view replaces it.
        if (spotifyView != null) {
            UI.nullViewDrawablesRecursive(spotifyView);
        }
        // Registered on every view creation, since onStop unregisters it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        spotifyView = getFragmentView(inflater, container);
        pictureUseCase = getBoundComponentRoot().getPictureUseCase();
        preferenceUseCase = getComponentRoot().getPreferenceUseCase();
        return spotifyView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also unregistered in onStop, so token changes are not observed while the fragment is
        // stopped.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears drawables and drops the reference so the old view is not kept after it is
        // destroyed.
        if (spotifyView != null) {
            UI.nullViewDrawablesRecursive(spotifyView);
            spotifyView = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A non-empty token starts a history load from the current page. A removed or empty token,
        // which getString returns as "", clears the list so the login row appears.
        if ("spotify_access_token".equals(key)) {
            final String accessToken = sharedPreferences.getString(key, "");
            if (!Utils.isEmpty(accessToken)) {
                Utils.startAsyncTask(getActivity(), new SpotifyTracksTask(this));
            } else {
                tracks.clear();
                spotifyTracksAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is released when the fragment stops, and no row stays marked as playing.
        if (holdMusicPlayer != null) {
            holdMusicPlayer.release();
            holdMusicPlayer = null;
            currentPlayingPos = -1;
            spotifyTracksAdapter.notifyDataSetChanged();
        }
        // Token changes are ignored from here until onCreateView registers the listener again.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Setting page to 0 makes the next good response clear the old rows before adding the new
     * ones.
     */
    public void reload() {
        this.page = 0;
        if (Utils.isEmpty(filter)) {
            Utils.startAsyncTask(getActivity(), new SpotifyTracksTask(this));
        } else {
            Utils.startAsyncTask(getActivity(), new SpotifySearchTracksTask(filter, this));
        }
    }

    /**
     * Re-reads the saved hold music from the session and rebinds the rows so the selected mark
     * follows it. Nothing is fetched.
     */
    public void reset() {
        final JSONObject settings = BelroNiaClient.CURRENT_SESSION;
        if (settings != null) {
            final JSONObject userSettings = settings.optJSONObject("settings");
            if (userSettings != null) {
                holdSettings = userSettings.optString("hold_music", "");
            }
        }
        list.getAdapter().notifyDataSetChanged();
    }
}
