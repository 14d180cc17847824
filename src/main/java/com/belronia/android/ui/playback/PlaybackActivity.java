/*
 * Plays back one voice item (a call recording, voicemail or greeting) that arrives in the
 * launching intent, with a seek bar, elapsed and total time, a wobbling contact picture, and call
 * and delete actions. onCreate reads the item, fills the views and may call startPlayer.
 * startPlayer either starts MediaPlayerStarter on a worker thread or pauses and resumes the
 * existing player. MediaPlayerStarter downloads the audio, prepares a MediaPlayer and hands it to
 * mPlayer under the activity's lock. While audio plays, a Timer runs RecordingCheckerTask every
 * 500 ms to move the seek bar, and stopPlayer releases the player, the timer and the proximity
 * wake lock. Audio uses the voice-call stream, and a proximity listener switches between earpiece
 * and speaker.
 */
package com.belronia.android.ui.playback;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.picture.ImageUtil;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.data.CallLogItem;
import com.belronia.android.data.VoiceItem;
import com.belronia.android.data.VoicemailItem;
import com.belronia.android.feature.FeatureUseCase;
import com.belronia.android.feature.data.Feature;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.StatusResponse;
import com.belronia.android.server.notification.NotificationUseCase;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.main.LoadCallContactDetails;
import com.belronia.android.ui.paywall.PaywallActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.BoundCallUseCase;
import com.belronia.libs.recover.storage.pref.PreferenceUseCase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import timber.log.Timber;

public class PlaybackActivity extends BaseActivity  {

    protected TextView textName;
    protected TextView textCurTime;
    protected TextView textComments;
    protected View progressBar;
    /**
     * Read from the "item" extra in onCreate. Its type string decides the actions shown: "call"
     * and "greeting" are handled apart, and any other type is cast to VoicemailItem.
     */
    protected VoiceItem item;

    private TextView contactInitials;
    private View imageContactLayout;
    /**
     * Wobble animation loaded in onCreate that repeats forever in reverse. It starts when playback
     * starts or resumes, and is removed with setAnimation(null) on pause, stop or finish.
     */
    private Animation contactImageAnimation;

    private ImageView imageContact;
    private ImageView imageType;
    private FeatureUseCase featureUseCase;
    private BoundScreenNavigator screenNavigator;
    private PowerManager mPowerManager;
    private NotificationUseCase notificationUseCase;
    /**
     * Set to MODE_IN_CALL in onCreate and onResume and back to MODE_NORMAL in onPause and
     * onDestroy. The proximity listener turns its speakerphone on and off.
     */
    AudioManager mAudioManager;
    /**
     * Null until MediaPlayerStarter assigns a prepared player, and set back to null by stopPlayer.
     * The assignment happens in a block synchronized on the activity, which onDestroy also takes
     * before it calls stopPlayer.
     */
    private MediaPlayer mPlayer;
    private SensorEventListener mProximitySensorEventListener;
    private Sensor mProximitySensor;
    private SensorManager mSensorManager;

    /**
     * True from the moment startPlayer launches MediaPlayerStarter until that attempt ends with a
     * player or a failure. While it is set, startPlayer calls with no player return early, so only
     * one player is built at a time.
     */
    private final AtomicBoolean startingPlayer = new AtomicBoolean(false);

    /**
     * Opens the paywall with the playback-transcription source tag. Installed as the click handler
     * of the locked transcription text in showTranscription.
     */
    private void openPaywall(View view) {
        PaywallActivity.newInstance(this, "voicemail_transcription_playback", 1, false);
    }

    private SeekBar mediaProgressBar;
    private TextView textDuration;
    private ImageView playButton;
    private BoundCallUseCase callUseCase;
    private PictureUseCase pictureUseCase;
    private PreferenceUseCase preferenceUseCase;
    /**
     * Non-null only while RecordingCheckerTask is scheduled. startTimer creates a timer only when
     * this is null, so repeated starts never stack tasks.
     */
    private Timer timer = null;

    private void onContactClick(View view) {
        screenNavigator.showContact(view, null, item.getAddress());
    }

    /**
     * Does nothing when no timer exists, so pause, stop and the checker task itself can all call
     * it.
     */
    private void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Deletes a voicemail through the service use case and holds the activity only weakly, so a
     * pending request does not keep a closed screen in memory.
     */
    private static class DeleteVoicemailTask {
        private final VoicemailItem voicemail;
        private WeakReference<PlaybackActivity> playbackActivity;

        public DeleteVoicemailTask(PlaybackActivity playbackActivity, VoicemailItem voicemail) {
            this.voicemail = voicemail;
            this.playbackActivity = new WeakReference<>(playbackActivity);
        }

        ServiceUseCase getServiceUseCase() {
            return playbackActivity.get().getComponentRoot().getServiceUseCase();
        }

        /**
         * Called directly from the confirm dialog. The response comes back through
         * onDeleteResponse, which returns Unit so it fits the Kotlin callback and then passes the
         * response on to onPostExecute.
         */
        public void run() {
            getServiceUseCase()
                    .deleteVoicemail(voicemail, this::onDeleteResponse);
        }

        private Unit onDeleteResponse(StatusResponse response) {
            onPostExecute(response);
            return Unit.INSTANCE;
        }

        /**
         * Does nothing once the activity has been collected. Otherwise the delete is logged
         * whatever the outcome, and the screen closes only when the response reports ok; any other
         * response shows an error toast.
         */
        protected void onPostExecute(StatusResponse response) {
            PlaybackActivity playbackActivity = this.playbackActivity.get();
            if (playbackActivity != null) {
                playbackActivity.getEvents().logEvent("play_delete_voicemail");
                if (response.isOk()) {
                    playbackActivity.finish();
                } else {
                    UI.showLongToast(playbackActivity, R.string.unknown_error);
                }
            }
        }
    }

    /**
     * Callback of the feature check in onCreate, returning Unit for the Kotlin lambda. It returns
     * early if the screen is already finishing or destroyed. When the feature is enabled it shows
     * the voicemail text. Otherwise it turns the same view into a centred red prompt with a
     * padlock that opens the paywall when tapped.
     */
    private Unit showTranscription(VoicemailItem voicemail, Boolean enabled) {
        if (isFinishing() || isDestroyed()) {
            return Unit.INSTANCE;
        }
        TextView textMessage = findViewById(R.id.textMessage);
        if (enabled) {
            textMessage.setVisibility(View.VISIBLE);
            textMessage.setText(voicemail.getText());
        } else {
            textMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textMessage.setText(getString(R.string.subscribe_to_unlock_transcription));
            textMessage.setTextColor(ContextCompat.getColor(this, R.color.av_red));
            textMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_outline_black_24dp, 0);
            textMessage.setOnClickListener(this::openPaywall);
        }
        return Unit.INSTANCE;
    }

    /**
     * Works like DeleteVoicemailTask but deletes by the call's server id. If that id is empty, run
     * returns without a request, so nothing is logged and the screen stays open.
     */
    private static class DeleteCallTask {
        private final CallLogItem call;
        private WeakReference<PlaybackActivity> playbackActivity;

        public DeleteCallTask(PlaybackActivity playbackActivity, CallLogItem call) {
            this.call = call;
            this.playbackActivity = new WeakReference<>(playbackActivity);
        }

        ServiceUseCase getServiceUseCase() {
            return playbackActivity.get().getComponentRoot().getServiceUseCase();
        }

        public void run() {
            String belroNiaId = call.getBelroNiaId();
            if (Utils.isEmpty(belroNiaId)) {
                return;
            }
            getServiceUseCase()
                    .deleteCall(belroNiaId, this::onDeleteResponse);
        }

        private Unit onDeleteResponse(StatusResponse response) {
            onPostExecute(response);
            return Unit.INSTANCE;
        }

        protected void onPostExecute(StatusResponse response) {
            PlaybackActivity playbackActivity = this.playbackActivity.get();
            if (playbackActivity != null) {
                playbackActivity.getEvents().logEvent("play_delete_call");
                if (response.isOk()) {
                    // On success, sets the "call_log_needs_reload" preference before the screen
                    // finishes.
                    playbackActivity.preferenceUseCase.setSharedPreference("call_log_needs_reload", true);
                    playbackActivity.finish();
                } else {
                    UI.showLongToast(playbackActivity, R.string.unknown_error);
                }
            }
        }
    }

    /**
     * Asks for confirmation before deleting the voicemail; the "no" button only closes the dialog.
     * deleteVoicemail casts item to VoicemailItem. onCreate attaches this listener only in the
     * branch that has already made the same cast.
     */
    private class DeleteVoicemailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // pauses playback if it is running
            if (mPlayer != null && mPlayer.isPlaying()) {
                // When a player exists, startPlayer acts as a toggle, so here it pauses playback
                // and clears the timer and animation before the dialog opens.
                startPlayer();
            }
            getBoundComponentRoot().getBoundAlertUseCase().showDialog(
                    R.string.voicemail,
                    R.string.delete_item,
                    R.drawable.ic_outlined_voicemail_24px)
                    .positive(android.R.string.yes, this::deleteVoicemail)
                    .neutral(android.R.string.no, () -> Unit.INSTANCE)
                    .show();
        }

        private Unit deleteVoicemail() {
            new DeleteVoicemailTask(PlaybackActivity.this, (VoicemailItem)item)
                    .run();
            return Unit.INSTANCE;
        }
    }

    /**
     * Same flow as the voicemail listener. onCreate attaches it only when the item's type is
     * "call", and deleteCall casts item to CallLogItem.
     */
    private class DeleteCallClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // pauses playback if it is running
            if (mPlayer != null && mPlayer.isPlaying()) {
                startPlayer();
            }
            getBoundComponentRoot().getBoundAlertUseCase().showDialog(
                    R.string.delete_call,
                    R.string.delete_item,
                    R.drawable.ic_outlined_call_24px)
                    .positive(android.R.string.yes, this::deleteCall)
                    .neutral(android.R.string.no, () -> Unit.INSTANCE)
                    .show();
        }

        private Unit deleteCall() {
            new DeleteCallTask(PlaybackActivity.this, (CallLogItem)item)
                    .run();
            return Unit.INSTANCE;
        }
    }

    /**
     * Runs on the worker thread that startPlayer starts. It builds a player on the voice-call
     * stream, fetches the recording bytes through the client's cache, writes them to a temporary
     * file in the cache directory, points the player at that file and prepares it. Any exception
     * releases the partly built player and leaves player null. The handover block below then
     * reports that as a playback error.
     */
    private final class MediaPlayerStarter implements Runnable {
        @Override
        public void run() {
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                // The start guard must be cleared on this early return as well; otherwise every
                // later startPlayer call would stop at the "still starting" check.
                if (item.getRecording() == null) {
                    player.release();
                    startingPlayer.set(false);
                    UI.showLongToast(PlaybackActivity.this, "No recording to play back");
                    return;
                }
                // greetings are never taken from the cache, other recordings are cached for 360 days
                byte[] audioBuffer = BelroNiaClient.getInstance().getCachedUrl(item.getRecording(),
                        "greeting".equals(item.getType()) ? 0 : 12 * 30 * AlarmManager.INTERVAL_DAY);

                // The temporary file is deleted in the finally block after setDataSource, whether
                // or not the write succeeded. deleteOnExit is a second path for removing it.
                File file = File.createTempFile(
                        "yelo_play", "mp3", getCacheDir());
                file.deleteOnExit();
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        fos.write(audioBuffer);
                    } finally {
                        fos.close();
                    }
                    player.setDataSource(PlaybackActivity.this, Uri.parse(file.toURI().toString()));
                } finally {
                    file.delete();
                }
                // prepare blocks until the source is ready, and this runs on the worker thread so
                // the UI thread is not held up.
                player.prepare();
            } catch (Exception e) {
                if (player != null) {
                    player.release();
                }
                player = null;
                getEvents().logError("Playback Create", e);
            }
            // Synchronized on the activity, the same lock onDestroy holds around stopPlayer. If
            // the screen was destroyed first, the new player is released here. If the player was
            // stored first, onDestroy's stopPlayer releases it.
            synchronized (PlaybackActivity.this) {
                // A screen that closed in the meantime gets no player.
                if (player != null && (isFinishing() || isDestroyed())) {
                    player.release();
                    startingPlayer.set(false);
                    return;
                }
                mPlayer = player;
                // The start guard is released only once this attempt has a player or has failed.
                startingPlayer.set(false);
                if (mPlayer == null) {
                    runOnUiThread(this::showPlaybackError);
                } else {
                    mPlayer.setOnErrorListener(this::onPlayerError);
                    try {
                        mPlayer.start();
                        // start runs on this worker thread, and the view changes in
                        // onPlayerStarted are posted to the UI thread.
                        runOnUiThread(this::onPlayerStarted);
                    } catch (Exception e) {
                        Timber.w(e, "Playback Start");
                        // stopPlayer sets mPlayer to null, so the next tap on play builds a new
                        // player.
                        stopPlayer();
                    }
                }
            }
        }

        /**
         * Runs on the UI thread after a failed build and hides the spinner that startPlayer
         * showed.
         */
        private void showPlaybackError() {
            UI.showShortToast(PlaybackActivity.this, R.string.unable_to_play_recording);
            progressBar.setVisibility (View.GONE);
        }

        /**
         * Logs the MediaPlayer what and extra codes and shows a toast. Returning true marks the
         * error as handled, so MediaPlayer does not go on to call the completion listener.
         */
        private boolean onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
            getEvents().logEvent("playback_error",
                    "what", what,
                    "extra", extra);
            UI.showLongToast(PlaybackActivity.this, R.string.recording_play_error);
            return true;
        }

        /**
         * Runs on the UI thread once playback has started. It switches the button to pause, hides
         * the spinner, resets the time to 0, starts the 500 ms progress timer and the wobble,
         * fades in the seek bar and installs RecordingCompleted. Any exception stops the player.
         */
        private void onPlayerStarted() {
            try {
                // The player's duration is used only when it is positive. Otherwise the text and
                // seek-bar maximum that onCreate took from the item's duration stay in place.
                if (mPlayer.getDuration() > 0) {
                    updateDuration(mPlayer.getDuration());
                    textDuration.setVisibility(View.VISIBLE);
                }
                playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_pause_24px));
                progressBar.setVisibility(View.GONE);
                updateCurTime(0);
                startTimer();
                imageContactLayout.startAnimation(contactImageAnimation);

                AnimationUtils.applyFadeInAnimation(mediaProgressBar, 500);
                mPlayer.setOnCompletionListener(new RecordingCompleted());
            }catch (Exception e) {
                stopPlayer();
                getEvents().logError("Playback UI Update", e);
            }
        }

    }

    /**
     * Marks the voicemail as read on the server in the background. startPlayer starts it with each
     * new player build for items of type "voicemail". Only a true answer sets the local item to
     * read and writes it to the local database. A collected activity makes doInBackground return
     * null without calling the server.
     */
    private static class ReadVoicemailTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<PlaybackActivity> playbackActivity;
        private final VoicemailItem voicemail;

        public ReadVoicemailTask(PlaybackActivity playbackActivity, VoicemailItem voicemailItem) {
            this.voicemail = voicemailItem;
            this.playbackActivity = new WeakReference<>(playbackActivity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (playbackActivity.get() == null) {
                return null;
            }
            return BelroNiaClient.getInstance().readVoicemail(voicemail.getBelroNiaId());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            PlaybackActivity playbackActivity = this.playbackActivity.get();
            if (playbackActivity != null) {
                playbackActivity.getEvents().logEvent("play_read_voicemail");
                if (Boolean.TRUE.equals(result)) {
                    voicemail.setRead(true);
                    BelroNiaApplication.getInstance(playbackActivity).getSqlLiteOpenHelper()
                            .updateVoicemailToDatabase(voicemail);
                }
            }
        }
    }

    /**
     * Installed in onPlayerStarted. At the end of playback it stops and releases the player, so
     * playing again goes through a new download and build in startPlayer.
     */
    private final class RecordingCompleted implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            getEvents().logEvent("playback_done");
            try {
                stopPlayer();
                UI.showShortToast(PlaybackActivity.this, R.string.call_recording_done);
            }catch (Exception e) {
                getEvents().logError("Playback Completed", e);
            }
        }
    }

    /**
     * The autoPlay flag goes in the "play" extra, which onCreate checks to start playback at once.
     * The item is stored as a Serializable and read back with getSerializableExtra.
     */
    public static Intent getIntent(Activity activity, VoiceItem item, boolean autoPlay) {
        Intent intent = new Intent(activity, PlaybackActivity.class);

        intent.putExtra("item", item);
        intent.putExtra("play", autoPlay);
        return intent;
    }

    /**
     * Proximity screen-off wake lock, so the screen turns off while the phone is held to the ear
     * during playback. startPlayer acquires it and stopPlayer releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    private void onPlayClick(View view) {
        getEvents().logEvent("play_recording");
        AnimationUtils.applyFadeInAnimation(view);
        startPlayer();
    }

    private void onCallClick(View view) {
        AnimationUtils.applyFadeInAnimation(view);
        callUseCase.callNumber(item.getAddress());
    }

    /**
     * Action of the no-internet snackbar that startPlayer shows; it tries startPlayer again.
     */
    private void onRetryClick(View view) {
        startPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        // Phones are locked to portrait; tablets keep any orientation.
        if(!Utils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final Window window = getWindow();
        // Lets the layout draw behind the system bars. On API 26 and later the light-bar flags ask
        // for dark status and navigation icons.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        getEvents().logEvent("show_playback");

        // All setup sits in one catch of Throwable. Any failure shows its message, is logged and
        // closes the screen, so no half-built screen is left open.
        try {
            setContentView(R.layout.playback);

            preferenceUseCase = getBoundComponentRoot().getPreferenceUseCase();
            pictureUseCase = getBoundComponentRoot().getPictureUseCase();
            featureUseCase = getBoundComponentRoot().getFeatureUseCase();
            screenNavigator = getBoundComponentRoot().getScreenNavigator();
            notificationUseCase = getBoundComponentRoot().getNotificationUseCase();
            callUseCase = getBoundComponentRoot().getCallUseCase();

            imageType = findViewById(R.id.imageType);
            imageContactLayout = findViewById(R.id.imageContactLayout);

            // A positive id, as put by getIntent(Context, int, VoiceItem), is cancelled through
            // the notification use case. 0 is the default when the extra is absent.
            int nId = getIntent().getIntExtra("notification_id", 0);
            if (nId > 0) {
                notificationUseCase.cancel(nId);
            }

            mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // In-call mode goes with the STREAM_VOICE_CALL stream the player is built on.
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);

            // uses the earpiece while the phone is held to the ear, the speaker otherwise
            mProximitySensorEventListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor arg0, int arg1) {}

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        // A reading of exactly 0 counts as near and sends audio to the earpiece.
                        // Any non-zero reading turns the speaker on.
                        if (event.values[0] == 0) {
                            mAudioManager.setSpeakerphoneOn(false);
                        } else {
                            mAudioManager.setSpeakerphoneOn(true);
                        }
                    }
                }

            };

            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // Devices without a proximity sensor skip registration and keep the current speaker
            // setting.
            if (mProximitySensor != null) {
                mSensorManager.registerListener(mProximitySensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            contactImageAnimation = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
            contactImageAnimation.setRepeatCount(Animation.INFINITE);
            contactImageAnimation.setRepeatMode(Animation.REVERSE);

            imageContact = findViewById(R.id.imageContact);

            // Optional shared-element transition name supplied by the caller for the contact
            // picture.
            if (getIntent().getStringExtra("contact_transition") != null) {
                imageContact.setTransitionName(getIntent().getStringExtra("contact_transition"));
            }
            imageContact.setOnClickListener(this::onContactClick);

            progressBar = findViewById(R.id.progressBar);
            mediaProgressBar = findViewById(R.id.mediaProgressBar);
            playButton = findViewById(R.id.buttonPlay);
            contactInitials = findViewById(R.id.contactInitials);
            textComments = findViewById(R.id.textComments);
            textCurTime = findViewById(R.id.textCurrentTime);
            textDuration = findViewById(R.id.textDuration);
            textName = findViewById(R.id.textName);
            TextView contactTextNumber = findViewById(R.id.textNumber);

            ImageView backButton = findViewById(R.id.back_button);
            backButton.setOnClickListener(this::onBackClick);

            String comments = getIntent().getStringExtra("comments");
            if (comments != null && comments.length() > 0) {
                textComments.setText(comments);
            } else {
                textComments.setVisibility(View.GONE);
            }

            item = (VoiceItem)getIntent().getSerializableExtra("item");

            // A missing item or an empty recording ends the screen here, before any view code uses
            // the item.
            if (item == null || Utils.isEmpty(item.getRecording())) {
                screenNavigator.showLongToast(R.string.no_recording);
                finish();
                return;
            }

            // "call" gets the delete-call action. "greeting" shows the formatted number as the
            // name, hides the number line and has no delete action. Anything else is handled as a
            // voicemail.
            if ("call".equals(item.getType())) {
                setTypeImage(R.drawable.ic_outlined_call_24px);
                View actionLayout = findViewById(R.id.deleteActionButton);
                actionLayout.setVisibility(View.VISIBLE);
                actionLayout.setOnClickListener(new DeleteCallClickListener());
            } else if ("greeting".equals(item.getType())) {
                setTypeImage(R.drawable.ic_outlined_mic_none_24px);
                textName.setText(Utils.getPrettyNumber(item.getAddress(), null));
                contactTextNumber.setVisibility(View.GONE);
            } else {
                VoicemailItem voicemail = (VoicemailItem)item;
                // Transcription is requested only for non-empty text. The check runs without
                // deducting credit, and its answer goes to showTranscription.
                if (voicemail.getText() != null && voicemail.getText().length() > 0) {
                    featureUseCase.hasWithoutCreditDeduction(Feature.VOICEMAIL_TRANSCRIPTION,
                            enabled -> showTranscription(voicemail, enabled));
                }

                setTypeImage(R.drawable.ic_outlined_voicemail_24px);
                View actionLayout = findViewById(R.id.deleteActionButton);
                actionLayout.setVisibility(View.VISIBLE);
                actionLayout.setOnClickListener(new DeleteVoicemailClickListener());
            }

            progressBar.setVisibility (View.GONE);

            // Contact name and number are loaded asynchronously for every type except greetings,
            // whose name was already set above.
            if (!"greeting".equals(item.getType())) {
                Utils.startAsyncTask(this, new LoadCallContactDetails(PlaybackActivity.this,
                        textName, contactTextNumber, item), new Void[0]);
            }
            // The item's duration is in seconds. For example, 125 gives "2:05" and a seek-bar
            // maximum of 125000, in the same milliseconds the player reports.
            if (item.getDuration() > 0) {
                textDuration.setText(String.format(Locale.US, "%d:%02d",
                        item.getDuration() / 60, item.getDuration() % 60));
                mediaProgressBar.setMax(item.getDuration() * 1000);
            }

            mediaProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    // Only user drags move playback; the timer's setProgress calls arrive with
                    // fromUser false. Seeking to a non-zero position needs a known positive
                    // duration, and any accepted seek also starts a paused player.
                    if (fromUser && mPlayer != null) {
                        if (progress == 0 || mPlayer.getDuration() > 0) {
                            mPlayer.seekTo(progress);
                            mPlayer.start();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            playButton.setOnClickListener(this::onPlayClick);
            findViewById(R.id.callNumberActionButton).setOnClickListener(this::onCallClick);
            // Asks for the contact photo at 150 dp converted to pixels. If there is no photo, the
            // contact's initials are shown in its place.
            Bitmap photo = pictureUseCase.getContactBitmap(this.item.getAddress(), true, false,
                    ImageUtil.convertDiptoPix(this, 150));
            if (photo != null) {
                imageContact.setImageBitmap(photo);
                contactInitials.setVisibility(View.GONE);
            } else {
                imageContact.setVisibility(View.VISIBLE);
                contactInitials.setVisibility(View.VISIBLE);
                contactInitials.setText(UI.getInitials(this, item.getAddress()));
            }

            mediaProgressBar.setProgress(0);
            // MULTIPLY tints the seek bar's progress drawable with the app colour.
            mediaProgressBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(
                    getResources().getColor(R.color.call_assistant), PorterDuff.Mode.MULTIPLY));
            mediaProgressBar.setThumb(ContextCompat.getDrawable(this, R.drawable.indicator));

            // True when either getIntent overload asked for autoplay; the notification overload
            // always does.
            if (getIntent().getBooleanExtra("play", false)) {
                startPlayer();
            }
            AnimationUtils.applyFadeInAnimation(findViewById(R.id.playbackLayout), 1000);
            UI.hideNotificationBar(this);
        } catch (Throwable e) {
            UI.showLongToast(this, e.getMessage());
            getEvents().logError("Playback error", e);
            Timber.e(e, "Playback error");
            finish();
        }
    }

    /**
     * Builds the launch intent used with a notification id; it always autoplays.
     * FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity Context.
     */
    public static Intent getIntent(Context context, int notificationId, VoiceItem item) {
        Intent intent = new Intent(context, PlaybackActivity.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("item", item);
        intent.putExtra("play", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Stops playback only while it is playing. A paused player is still released later, by the
     * stopPlayer call in onDestroy.
     */
    @Override
    public void onBackPressed() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            stopPlayer();
        }
        finish();
    }

    /**
     * stopPlayer runs under the activity lock so it cannot interleave with MediaPlayerStarter's
     * handover. Normal audio mode is restored afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            stopPlayer();
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mProximitySensor != null) {
            mSensorManager.registerListener(mProximitySensorEventListener, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        AnimationUtils.applyFadeInAnimation(imageContact, 500);
    }

    /**
     * Pauses but keeps the player, showing the play icon so the next tap resumes through
     * startPlayer's toggle. The timer is not cleared here: RecordingCheckerTask sees the player is
     * not playing and clears itself.
     */
    @Override
    public void onPause() {
        super.onPause();
        // This listener is registered again in onResume.
        mSensorManager.unregisterListener(mProximitySensorEventListener);
        try{
            if (mPlayer != null && mPlayer.isPlaying()) {
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_outlined_play_arrow_24px));
                mPlayer.pause();
            }
        } catch(Exception e) {
            Timber.e(e, "Error on pause");
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_close) {
            finish();
            return true;
        }
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    public void setTypeImage(@DrawableRes int resourceId) {
        imageType.setImageResource(resourceId);
    }

    /**
     * First tick after 500 ms, then one every 500 ms, until clearTimer runs or the task cancels
     * itself.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RecordingCheckerTask(), 500, 500);
        }
    }

    /**
     * Runs on the Timer thread, so every view change is posted to the UI thread with
     * runOnUiThread.
     */
    private class RecordingCheckerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (isFinishing()) {
                    cancel();
                    return;
                }
                // If the player is gone, the task resets the icon and calls stopPlayer so the wake
                // lock and timer are released too.
                if (mPlayer == null) {
                    runOnUiThread(this::resetPlayButton);
                    cancel();
                    stopPlayer();
                    return;
                }
                final int currentPosition = mPlayer.getCurrentPosition();
                // Not playing means paused or ended, and in both cases the timer is cleared. A
                // resume in startPlayer starts a new one.
                if (mPlayer.isPlaying()) {
                    runOnUiThread(() -> updateProgress(currentPosition));
                } else {
                    // stopped within 50 ms of the end counts as finished
                    int duration = mPlayer.getDuration();
                    // With a duration of 60000 and a position of 59970, the gap is 30, which is at
                    // most 50, so the UI resets as finished. A pause at 30000 only clears the
                    // timer.
                    if (duration > 0 && duration - currentPosition <= 50) {
                        runOnUiThread(this::onPlaybackFinished);
                    }
                    clearTimer();
                }
            }catch (Exception e) {
                Timber.e(e, "Media Error");
                clearTimer();
            }
        }

        /**
         * Stops the wobble, shows the play icon and puts the time and seek bar back to 0.
         */
        private void onPlaybackFinished() {
            imageContactLayout.setAnimation(null);
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));

            updateCurTime(0);
        }

        private void updateProgress(int currentPosition) {
            updateCurTime(currentPosition);
        }

        private void resetPlayButton() {
            playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
        }

    }

    /**
     * Positions are in milliseconds, the same unit as the seek bar's maximum.
     */
    private void updateCurTime(int progress) {
        updateTime(textCurTime, progress);
        mediaProgressBar.setProgress(progress);
    }

    private void updateDuration(int duration) {
        updateTime(textDuration, duration);
        mediaProgressBar.setMax(duration);
    }

    /**
     * Minutes, then the remaining seconds. For example, 125000 ms gives 2 minutes and 5000 ms
     * left, so "2:05". There is no hour field, so 3600000 ms shows "60:00".
     */
    private void updateTime(TextView textView, int i) {
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(i), seconds = TimeUnit.MILLISECONDS.toSeconds(i - TimeUnit.MINUTES
                .toMillis(minutes));
        textView.setText(String.format(Locale.US, "%d:%02d", minutes, seconds));
    }

    /**
     * The single play and pause entry point. It acquires the wake lock if it is not held, then
     * requires a network: when offline it shows a retry snackbar and returns. With no player it
     * starts one build, guarded by startingPlayer. With a player it toggles pause and resume
     * together with the icon, animation and timer.
     */
    protected void startPlayer() {
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        if (!Utils.isNetworkAvailable(this)) {
            UI.showSnackLong(getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.no_internet),
                    getString(R.string.retry),
                    this::onRetryClick);
            return;
        }

        AnimationUtils.applyFadeInAnimation(playButton);

        if (mPlayer == null) {
            // A build is already running on the worker thread, so this tap is ignored.
            if (startingPlayer.get()) {
                Timber.w("Still starting media player");
                return;
            }
            startingPlayer.set(true);
            try{
                getEvents().logEvent("call_recording_start");

                progressBar.setVisibility(View.VISIBLE);

                Utils.startThread(new MediaPlayerStarter());
                if ("voicemail".equals(item.getType())) {
                    Utils.startAsyncTask(this, new ReadVoicemailTask(this, (VoicemailItem)item), new Void[0]);
                }

            } catch (Exception e) {
                // If launching failed, no worker will clear the guard, so it is cleared here to
                // allow another attempt.
                getEvents().logError("Call Recording Start Error", e.getClass().getName(), e);
                Timber.e(e, "CallLog Call Recording start player error" );
                startingPlayer.set(false);
            }

        } else {
            // Pausing clears the timer and animation; resuming below restarts both.
            if (mPlayer.isPlaying()) {
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_outlined_play_arrow_24px));
                mPlayer.pause();
                imageContactLayout.setAnimation(null);
                clearTimer();
            } else {
                playButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_outlined_pause_24px));
                imageContactLayout.startAnimation(contactImageAnimation);
                mPlayer.start();
                startTimer();
            }
        }
    }

    /**
     * Releases the wake lock, the animation, the timer and the player. The UI reset is posted to
     * the UI thread because MediaPlayerStarter and RecordingCheckerTask call this from their own
     * threads. An exception still sets mPlayer to null, so a new build can follow.
     */
    private void stopPlayer() {
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        try{
            if (imageContactLayout != null) {
                imageContactLayout.setAnimation(null);
            }
            getEvents().logEvent("playback_stop");
            clearTimer();
            if (mPlayer != null) {
                // The player is stopped and then released. Setting mPlayer to null makes the next
                // startPlayer build a new one.
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    playButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_outlined_play_arrow_24px));
                }
            });
        } catch(Exception e){
            getEvents().logError("Call Recording Stop Error", e.getClass().getName(), e);
            Timber.e( e, "Call Recording stop player error" );
            mPlayer = null;
        }
    }

    /**
     * Gives the inner classes the activity as a Context for drawables and toasts.
     */
    private Context getContext() {
        return PlaybackActivity.this;
    }
}
