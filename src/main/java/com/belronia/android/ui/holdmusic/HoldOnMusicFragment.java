/*
 * Shows a fixed list of hold-music tracks, lets the user preview one at a time, and lets them pick
 * one as the account's hold music. The track list and a new adapter are rebuilt each time the view
 * is created. The adapter binds rows from two shared fields: holdSettings marks the saved choice
 * with a check, and currentTrackUrl shows a pause icon on the track being played. A single
 * MediaPlayer in holdMusicPlayer is owned by the play listener and released in onStop. Tapping a
 * row asks for confirmation, then starts a SettingsUpdateTask whose callback toasts and redraws
 * the list.
 */
package com.belronia.android.ui.holdmusic;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.R.id;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.NpaLinearLayoutManager;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.base.BaseFragment;
import com.belronia.android.utils.SettingsUpdateTask;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

public class HoldOnMusicFragment extends BaseFragment {
    /**
     * Track catalogue filled in getFragmentView; indexes into it are the adapter positions stored
     * in currentPlayingPos.
     */
    private final List<HoldMusic> tracks = new ArrayList<>();
    private PictureUseCase pictureUseCase;
    private HoldOnTracksAdapter holdOnTracksAdapter;
    /**
     * Adapter position of the track being previewed, or -1 when none; kept in step with
     * currentTrackUrl, which is what rebinding compares against.
     */
    private int currentPlayingPos = -1;
    private MediaPlayer holdMusicPlayer;
    private String currentTrackUrl;
    /**
     * URL of the saved hold track, read from the session in reset() and set as soon as the user
     * confirms a pick, before the update task runs; rows whose URL equals it show the check mark,
     * and while it is null no row matches.
     */
    private String holdSettings;
    private RecyclerView list;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Root of the last inflated layout, kept so its drawables can be cleared when the view is
     * rebuilt or destroyed.
     */
    private View tracksView = null;

    /**
     * Logs the refresh and stops the spinner only when the account token check fails.
     */
    private void refresh() {
        getEvents().logEvent("hold_music_refresh");

        if (!Utils.checkAccountToken(getAct())) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Inflates the shared recycler layout with pull-to-refresh disabled, attaches a new adapter,
     * refills the tracks and applies tablet layout tweaks. It also clears the
     * "call_log_needs_update" preference flag.
     */
    private View getFragmentView(LayoutInflater inflater, ViewGroup container) {
        View layout = inflater.inflate(R.layout.recycler, container, false);

        swipeRefreshLayout = layout.findViewById(id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
        list = layout.findViewById(id.listView);

        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        holdOnTracksAdapter = new HoldOnTracksAdapter();

        // The view may be recreated; start from an empty list each time
        tracks.clear();
        tracks.add(new HoldMusic("Business Vibe", "https://media.example/audio/hold/Business%20Vibe%20theme.mp3"));
        tracks.add(new HoldMusic("Conversation Starter", "https://media.example/audio/hold/Conversation%20Starter.mp3"));
        tracks.add(new HoldMusic("Elevator Music", "https://media.example/audio/hold/Elevator%20Music.mp3"));
        tracks.add(new HoldMusic("Excited To Speak", "https://media.example/audio/hold/Excited%20To%20Speak.mp3"));
        tracks.add(new HoldMusic("Free To Dream", "https://media.example/audio/hold/Free%20To%20Dream.mp3"));
        tracks.add(new HoldMusic("Fun To Be Young", "https://media.example/audio/hold/Fun%20To%20Be%20Young.mp3"));
        tracks.add(new HoldMusic("Future Conversations", "https://media.example/audio/hold/Future%20Conversations.mp3"));
        tracks.add(new HoldMusic("Good Stuff", "https://media.example/audio/hold/Good%20Stuff.mp3"));
        tracks.add(new HoldMusic("Happy Millennials", "https://media.example/audio/hold/Happy%20Millennials.mp3"));
        tracks.add(new HoldMusic("Hello World", "https://media.example/audio/hold/Hello%20World.mp3"));
        tracks.add(new HoldMusic("Infinite Horizons", "https://media.example/audio/hold/Infinite%20Horizons.mp3"));
        tracks.add(new HoldMusic("Just Hold Tight", "https://media.example/audio/hold/Just%20Hold%20Tight.mp3"));
        tracks.add(new HoldMusic("Keep Shinning", "https://media.example/audio/hold/Keep%20Shinning.mp3"));
        tracks.add(new HoldMusic("Life Together", "https://media.example/audio/hold/Life%20Together.mp3"));
        tracks.add(new HoldMusic("Morning Coffee", "https://media.example/audio/hold/Morning%20Coffee.mp3"));
        tracks.add(new HoldMusic("Something New", "https://media.example/audio/hold/Something%20New.mp3"));
        tracks.add(new HoldMusic("Summertime Feels", "https://media.example/audio/hold/Summertime%20Feels.mp3"));
        tracks.add(new HoldMusic("Thinking Fresh And Clean", "https://media.example/audio/hold/Thinking%20Fresh%20And%20Clean.mp3"));
        tracks.add(new HoldMusic("This will take a second", "https://media.example/audio/hold/This%20will%20take%20a%20second.mp3"));
        tracks.add(new HoldMusic("Wait 1 Minute", "https://media.example/audio/hold/Wait%201%20Minute.mp3"));
        tracks.add(new HoldMusic("Wait For It", "https://media.example/audio/hold/Wait%20For%20It.mp3"));
        tracks.add(new HoldMusic("Yesterday", "https://media.example/audio/hold/Yesterday.mp3"));
        tracks.add(new HoldMusic("Zero Phone Tag", "https://media.example/audio/hold/Zero%20Phone%20Tag.mp3"));

        NpaLinearLayoutManager layoutManager = new NpaLinearLayoutManager(getAct());
        list.setLayoutManager(layoutManager);
        list.setAdapter(holdOnTracksAdapter);

        UI.configureTabletView(getAct(), layout.findViewById(id.listViewLayout), id.listView);

        getComponentRoot().getPreferenceUseCase().setSharedPreference("call_log_needs_update", false);

        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If a previous view is still held here, its drawables are released before a new layout
        // replaces it.
        if (tracksView != null)
            UI.nullViewDrawablesRecursive(tracksView);

        pictureUseCase = ((BaseActivity) getAct()).getBoundComponentRoot().getPictureUseCase();

        tracksView = getFragmentView(inflater, container);

        return tracksView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tracksView != null) {
            UI.nullViewDrawablesRecursive(tracksView);
            tracksView = null;
        }
    }

    /**
     * Ends any preview when the fragment leaves the screen: the player is released, the playing
     * state reset, and every row rebound so no pause icon remains.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (holdMusicPlayer != null) {
            holdMusicPlayer.release();
            holdMusicPlayer = null;
            currentPlayingPos = -1;
            currentTrackUrl = null;
            if (holdOnTracksAdapter != null) {
                holdOnTracksAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reloads the saved choice from the session's "settings" object, using an empty string when
     * "hold_music" is absent, then rebinds all rows. With no session or no settings object,
     * holdSettings keeps its old value. It needs list, which exists only after getFragmentView has
     * run.
     */
    public void reset() {
        if (BelroNiaClient.CURRENT_SESSION != null) {
            JSONObject settings = BelroNiaClient.CURRENT_SESSION.optJSONObject("settings");
            if (settings != null) {
                holdSettings = settings.optString("hold_music", "");
            }
        }
        list.getAdapter().notifyDataSetChanged();
    }

    /**
     * Name and URL pair for one track; neither field is reassigned after construction.
     */
    private static class HoldMusic {
        private String name;
        private String url;

        HoldMusic(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Binds tracks to rows, reading the fragment's tracks, holdSettings and currentTrackUrl
     * directly instead of holding its own copy.
     */
    public class HoldOnTracksAdapter extends RecyclerView.Adapter<HoldOnTracksAdapter.ViewHolder> {
        /**
         * The check mark uses an exact match against holdSettings, while the pause icon uses a
         * case-insensitive match against currentTrackUrl. Both listeners are recreated on every
         * bind, so they capture this row's current position and track. INVISIBLE keeps the check
         * mark's space reserved in the row.
         */
        public View getHoldMusicView(final int position, HoldMusic holdMusic, ViewHolder holder) {
            final View view = holder.mainView;
            TextView trackName = view.findViewById(id.trackName);
            ImageView holdSelected = holder.mainView.findViewById(id.holdSelected);
            if (holdMusic.getUrl().equals(holdSettings)) {
                holdSelected.setVisibility(View.VISIBLE);
            } else {
                holdSelected.setVisibility(View.INVISIBLE);
            }
            ImageView holdPlayTrack = holder.mainView.findViewById(id.holdPlayTrack);
            holdPlayTrack.setOnClickListener(new HoldMusicPlayTrackOnClickListener(position, holdMusic, view));

            view.setOnClickListener(new HoldMusicUpdateOnClickListener(holdMusic));

            trackName.setText(holdMusic.getName());

            if (holdMusic.getUrl().equalsIgnoreCase(currentTrackUrl)) {
                holdPlayTrack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
            } else {
                holdPlayTrack.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
            }

            return view;
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 maps to the empty-state layout and 1 to a track row in onCreateViewHolder.
            if (tracks.size() == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // A position past the end of the list binds nothing.
            if (tracks.size() > position) {
                getHoldMusicView(position, tracks.get(position), holder);
            }
        }

        @Override
        public HoldOnTracksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == 0) {
                view = getLayoutInflater().inflate(R.layout.spotify_empty, list, false);
                return new ViewHolder(view);
            }

            view = getLayoutInflater().inflate(R.layout.hold_track, list, false);
            return new ViewHolder(view);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View v) {
                super(v);
                mainView = v;
            }
        }

        /**
         * Toggles a preview. Tapping the playing row stops it, and tapping another row replaces
         * the player with one for this track. The row view is held weakly, so the listener does
         * not keep a recycled row strongly reachable.
         */
        private class HoldMusicPlayTrackOnClickListener implements View.OnClickListener {
            private final int position;
            private final HoldMusic track;
            private final WeakReference<View> view;

            public HoldMusicPlayTrackOnClickListener(int position, HoldMusic track, View view) {
                this.position = position;
                this.track = track;
                this.view = new WeakReference<>(view);
            }

            @Override
            public void onClick(View view) {
                getEvents().logEvent("hold_music_play");
                View holdMusicView = this.view.get();
                final ImageView try_play_btn = holdMusicView.findViewById(id.holdPlayTrack);
                final View holdWait = holdMusicView.findViewById(id.holdWait);

                // Same row tapped while its player exists: stop and release it, clear the playing
                // state, hide the spinner and restore the play icon.
                if (currentPlayingPos == position && holdMusicPlayer != null) {
                    try {
                        holdMusicPlayer.stop();
                        holdMusicPlayer.release();
                    } catch (Exception e) {
                        getEvents().logError("media player error", e);
                    }
                    holdMusicPlayer = null;
                    currentPlayingPos = -1;
                    currentTrackUrl = null;
                    if (try_play_btn != null) {
                        holdWait.setVisibility(View.GONE);
                        try_play_btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
                    }

                    return;
                }

                // Another track's player is released first, so only one preview ever plays.
                if (holdMusicPlayer != null) {
                    holdMusicPlayer.release();
                }

                try {
                    holdMusicPlayer = new MediaPlayer();
                    holdMusicPlayer.setDataSource(getAct(), Uri.parse(track.getUrl()));
                    holdMusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (try_play_btn != null) {
                                try_play_btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
                            }
                            // When a track finishes, the icon returns to play and the state
                            // clears, but the player object stays until the next tap or onStop
                            // releases it.
                            currentTrackUrl = null;
                            currentPlayingPos = -1;
                        }
                    });
                    // prepareAsync returns at once, and playback starts here only when buffering
                    // is done. This callback also hides the holdWait spinner shown below.
                    holdMusicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            holdMusicPlayer.start();
                            holdWait.setVisibility(View.GONE);
                        }
                    });
                    holdMusicPlayer.prepareAsync();
                    if (try_play_btn != null) {
                        holdWait.setVisibility(View.VISIBLE);
                        try_play_btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
                    }

                    // Example: row 2 is playing and row 5 is tapped. oldPos becomes 2 and
                    // currentPlayingPos 5, so row 2 is rebound and its icon turns back to play
                    // because its URL no longer matches. The tapped row already changed its own
                    // icon.
                    int oldPos = currentPlayingPos;
                    currentPlayingPos = position;

                    currentTrackUrl = track.getUrl();

                    if (oldPos >= 0 && oldPos != position) {
                        holdOnTracksAdapter.notifyItemChanged(oldPos);
                    }
                } catch (Exception e) {
                    // If creating or configuring the player throws, the error is logged, the
                    // player released and the position cleared, so the next tap starts fresh.
                    getEvents().logError("media player error", e);
                    if (holdMusicPlayer != null) {
                        holdMusicPlayer.release();
                        holdMusicPlayer = null;
                    }
                    currentPlayingPos = -1;
                }
            }
        }

        /**
         * A row tap opens a confirm dialog; only the positive button saves, and cancel does
         * nothing.
         */
        private class HoldMusicUpdateOnClickListener implements View.OnClickListener {
            private final HoldMusic track;

            public HoldMusicUpdateOnClickListener(HoldMusic track) {
                this.track = track;
            }

            /**
             * Builds the {"hold_music": url} payload, marks the track selected locally at once,
             * logs it, and starts SettingsUpdateTask with HoldMusicUpdateRunnable as its callback.
             * The try only exists because JSONObject.put declares a checked exception. It returns
             * Unit.INSTANCE because the dialog's button callbacks are Kotlin functions.
             */
            private Unit saveTrackSelection() {
                JSONObject data = new JSONObject();
                try {
                    data.put("hold_music", track.getUrl());
                } catch (Exception ignored) { }

                holdSettings = track.url;
                getEvents().logEvent("hold_music", "track", track.url);
                Utils.startAsyncTask(getAct(),
                        new SettingsUpdateTask(getAct(), null, new HoldMusicUpdateRunnable()), new JSONObject[]{data});

                return Unit.INSTANCE;
            }

            @Override
            public void onClick(View v) {
                getBoundComponentRoot().getBoundAlertUseCase().showDialog(R.string.hold_music_confirm)
                        .positive(android.R.string.yes, this::saveTrackSelection)
                        .negative(android.R.string.cancel, () -> Unit.INSTANCE)
                    .show();
            }
        }

        /**
         * Passed to SettingsUpdateTask; when run, it shows a confirmation toast and rebinds every
         * row so the check mark moves to the new choice.
         */
        private class HoldMusicUpdateRunnable implements Runnable {

            @Override
            public void run() {
                UI.showLongToast(getAct(), R.string.hold_music_updated);
                holdOnTracksAdapter.notifyDataSetChanged();
            }
        }
    }
}
