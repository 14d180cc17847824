/*
 * Runs an onboarding screen where the user enters a name, picks their own gender and an assistant
 * voice gender, hears a spoken test greeting, and saves the choices. The test-name button is the
 * hub: it is clicked by code from the keyboard action, from onResume and from assistant-voice
 * changes. Its listener fetches MP3 bytes on a background thread and plays them on the UI thread
 * through the one shared MediaPlayer, which onPause stops and onDestroy releases. The two
 * selection fields are set by click listeners that read view tags, with alpha 1 marking the chosen
 * option and 0.2 the others. The Next button validates, sends assistant_voice, gender and name as
 * JSON through SettingsUpdateTask, and its callback stores the values locally and finishes with
 * RESULT_OK.
 */
package com.belronia.android.ui.onboarding.personalize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.belronia.android.R;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.ui.onboarding.data.OnboardingScreen;
import com.belronia.android.utils.SettingsUpdateTask;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PersonalizationActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One player serves the whole activity: playMp3 stops and resets it before each greeting,
     * onPause only stops it, and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Holds "F" or "M" from the account setting or a tap; it is used as the voice for
     * getPollyAudio and sent as assistant_voice.
     */
    private String selectedAssistantGender;
    /**
     * Null means no gender chosen yet, which blocks saving; "" is the separate "other" choice and
     * is allowed.
     */
    private String selectedGender;
    private View assistantGenderFemale;
    private View assistantGenderMale;
    private BoundScreenNavigator screenNavigator;
    private View progressBar;
    private EditText name;
    private View genderFemale;
    private View genderMale;
    private View genderOther;

    /**
     * Turns the keyboard action on the name field into a test greeting; returning true consumes
     * the event so the default IME handling does not also run.
     */
    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        findViewById(R.id.testNameButton).performClick();
        return true;
    }


    /**
     * Prefills the name with the stored user name, falling back to the bound Firebase phone number
     * only when the stored name is empty and a phone number exists.
     */
    private void configureName() {
        String name1 = getComponentRoot().getUserInfoUseCase().getUserName();
        if (Utils.isEmpty(name1)) {
            String phoneNumber = getBoundComponentRoot().getBoundFirebaseAuthUseCase().getPhoneNumber();
            if (phoneNumber != null) {
                name1 = phoneNumber;
            }
        }
        name.setText(name1);
    }

    public static Intent getNewIntent(Context context){
        return new Intent(context, PersonalizationActivity.class);
    }


    /**
     * Starts the screen for a result; the caller receives RESULT_OK only after a successful save
     * through UpdateOnClickListener.
     */
    public static void newInstance(Activity context, int requestCode) {
        Intent intent = new Intent(context, PersonalizationActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    private void playMp3(byte[] mp3SoundByteArray) {
        try {
            // Stopping first cuts off a greeting still playing, and reset returns the player to
            // idle so a new data source can be set.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile("polly", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            // The stream is closed and the temp file deleted straight after setDataSource, before
            // prepare, so no greeting file stays in the cache dir.
            try (FileInputStream fis = new FileInputStream(tempMp3)) {
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                tempMp3.delete();
            }

            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setUsage(AudioAttributes.USAGE_MEDIA);

            mediaPlayer.setAudioAttributes(builder.build());

            // prepare is synchronous here; any exception anywhere in this method is only logged
            // and leaves the progress bar unchanged.
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp,int what, int extra) {
                    progressBar.setVisibility(View.INVISIBLE);
                    UI.showLongToast(PersonalizationActivity.this, R.string.unknown_error);
                    // Returning false also triggers the completion listener, which hides the
                    // progress bar again.
                    return false;
                }
            });
            mediaPlayer.start();
            // The bar stays visible while audio plays and is hidden by the completion or error
            // listener.
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Timber.w(e, "playMp3");
        }
    }

    /**
     * Dims both options; callers then raise the chosen one to alpha 1.
     */
    private void resetAssistantGender() {
        assistantGenderMale.setAlpha(0.2f);
        assistantGenderFemale.setAlpha(0.2f);
    }

    private void resetGender() {
        genderOther.setAlpha(0.2f);
        genderMale.setAlpha(0.2f);
        genderFemale.setAlpha(0.2f);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the navigator with the PERSONALIZATION screen instead of the default
        // finish.
        screenNavigator.finish(0, OnboardingScreen.PERSONALIZATION);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        // Phones are locked to portrait; if that fails, the error is logged and setup continues.
        if (!Utils.isTablet(this)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception ex) {
                getEvents().logError("Orientation", ex);
            }
        }
        setContentView(R.layout.personalization);

        this.screenNavigator = getBoundComponentRoot().getScreenNavigator();

        progressBar = findViewById(R.id.progressBarP);

        name = findViewById(R.id.nameText);
        name.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(v, actionId, event));
        name.setImeActionLabel(getString(R.string.make_a_test_call), KeyEvent.KEYCODE_ENTER);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (am != null) {
            // Raises music volume to at least half of max and never lowers it; with max 15 and
            // current 3 it becomes 15/2 = 7, while a current 10 stays 10. Flag 0 shows no volume
            // UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.max(am.getStreamVolume(AudioManager.STREAM_MUSIC), am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2), 0);
        }


        // Defaults to the female voice when the account has no setting.
        selectedAssistantGender = BelroNiaClient.getAccountSetting("assistant_voice", "F");

        selectedGender = getComponentRoot().getPreferenceUseCase().getSharedPreference("user_gender");

        configureName();

        findViewById(R.id.nameText).requestFocus();


        assistantGenderFemale = findViewById(R.id.assistantGenderFemale);
        assistantGenderMale = findViewById(R.id.assistantGenderMale);

        // The tags are the values the listeners copy into the selection fields; genderOther's ""
        // matches the "" check further down.
        assistantGenderFemale.setTag("F");
        assistantGenderMale.setTag("M");

        assistantGenderMale.setOnClickListener(new AssistantGenderOnClickListener(this));
        assistantGenderFemale.setOnClickListener(new AssistantGenderOnClickListener(this));

        genderFemale = findViewById(R.id.genderFemale);
        genderMale = findViewById(R.id.genderMale);
        genderOther = findViewById(R.id.genderOther);

        genderFemale.setTag("F");
        genderMale.setTag("M");
        genderOther.setTag("");

        genderMale.setOnClickListener(new GenderOnClickListener(this));
        genderFemale.setOnClickListener(new GenderOnClickListener(this));
        genderOther.setOnClickListener(new GenderOnClickListener(this));

        // Dims every option first, then the stored selections below are raised to full alpha.
        resetGender();
        resetAssistantGender();

        Button nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new UpdateOnClickListener(this));

        Bundle extras = getIntent().getExtras();
        // Opened from the drawer only relabels the button as Save; the save path is the same.
        if (extras != null && extras.containsKey("isFromDrawer")) {
            nextButton.setText(R.string.save);
        }

        // Gender is matched case-insensitively; a null stored value leaves all three dimmed and
        // keeps Next blocked until one is tapped.
        if ("M".equalsIgnoreCase(selectedGender)) {
            genderMale.setAlpha(1f);
        } else if ("F".equalsIgnoreCase(selectedGender)) {
            genderFemale.setAlpha(1f);
        } else if ("".equals(selectedGender)) {
            genderOther.setAlpha(1f);
        }

        // "M" or "male" in any case picks the male voice; any other value, including null,
        // highlights female.
        if ("M".equalsIgnoreCase(selectedAssistantGender) ||
                "male".equalsIgnoreCase(selectedAssistantGender)) {
            assistantGenderMale.setAlpha(1f);
        } else {
            assistantGenderFemale.setAlpha(1f);
        }
        findViewById(R.id.testNameButton).setOnClickListener(new TestNameOnClickListener(this));

        // Registered here and unregistered in onDestroy so outside name changes reach the field
        // while the screen exists.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.address, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.action_cancel:
                // Toolbar home and cancel call finish without the screen argument that back
                // passes.
                screenNavigator.finish(0);
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only stops; the player is not released so a later test click can reset and reuse it.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs whenever getText is non-null, including for an empty name, so each return to the
        // foreground replays the greeting.
        if (name.getText() != null) {
            findViewById(R.id.testNameButton).performClick();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "name" key is mirrored into the field; the null check covers a change arriving
        // before onCreate has assigned it.
        if (key.equals("name")) {
            if (name != null) {
                name.setText(sharedPreferences.getString(key, ""));
            }
        }
    }

    /**
     * Holds the activity weakly and ignores clicks once it is gone or finishing.
     */
    private static class AssistantGenderOnClickListener implements View.OnClickListener {

        private final WeakReference<PersonalizationActivity> activityWeakReference;

        private AssistantGenderOnClickListener(PersonalizationActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            PersonalizationActivity activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                String tappedGender = (String) v.getTag();
                String selectedAssistantGenderOld = activity.selectedAssistantGender;
                activity.selectedAssistantGender = tappedGender;
                activity.resetAssistantGender();
                v.setAlpha(1f);

                // replay the test greeting only when the voice actually changed
                if (selectedAssistantGenderOld != null) {
                    if (selectedAssistantGenderOld.equals(tappedGender)) {
                        return;
                    }
                }
                activity.findViewById(R.id.testNameButton).performClick();
            }
        }
    }

    private static class GenderOnClickListener implements View.OnClickListener {

        private final WeakReference<PersonalizationActivity> activityWeakReference;

        private GenderOnClickListener(PersonalizationActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            PersonalizationActivity activity = activityWeakReference.get();
            if (activity != null && !activity.isFinishing()) {
                // Copies "M", "F" or "" for other from the tag.
                activity.selectedGender = (String) v.getTag();
                activity.resetGender();
                v.setAlpha(1f);
            }
        }
    }

    private static class UpdateOnClickListener implements View.OnClickListener {

        private final WeakReference<PersonalizationActivity> activityWeakReference;

        private UpdateOnClickListener(PersonalizationActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            PersonalizationActivity a = activityWeakReference.get();
            final String name1 = a.name.getText().toString();
            if (Utils.isEmpty(name1)) {
                UI.showLongToast(a, R.string.invalid_name);
                return;
            }
            // Only null blocks saving; the "other" choice, "", passes.
            if (a.selectedGender == null) {
                UI.showLongToast(a, R.string.invalid_gender);
                return;
            }
            String key;
            String value;
            JSONObject params = new JSONObject();
            // A JSONException is only logged, and the task still runs with whatever params already
            // holds.
            try {
                key = "assistant_voice";
                value = a.selectedAssistantGender;
                params.put(key, value);
                key = "gender";
                value = a.selectedGender;
                params.put(key, value);
                key = "name";
                value = name1;
                params.put(key, value);
            } catch (JSONException e) {
                Timber.e(e);
            }
            // These local writes, the result and finish happen only when SettingsUpdateTask
            // invokes this callback.
            Utils.startAsyncTask(a, new SettingsUpdateTask(a, null, () -> {
                a.getComponentRoot().getUserInfoUseCase().setUserName(name1);
                a.getComponentRoot().getPreferenceUseCase().setSharedPreference("user_gender", a.selectedGender);
                a.getComponentRoot().getPreferenceUseCase().setSharedPreference("personalization_completed2", true);
                a.setResult(Activity.RESULT_OK);
                a.finish();
            }), params);
        }
    }

    /**
     * Being an inner class, it also calls the outer playMp3, runOnUiThread and
     * selectedAssistantGender directly; firstTime belongs to the single instance created in
     * onCreate.
     */
    private class TestNameOnClickListener implements View.OnClickListener {

        private final WeakReference<PersonalizationActivity> activityWeakReference;
        boolean firstTime = true;

        TestNameOnClickListener(PersonalizationActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * Runs on the UI thread: plays the greeting, then hides the soft keyboard from the name
         * field.
         */
        private void onAudioReady(byte[] mp3, PersonalizationActivity activity) {
            playMp3(mp3);

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.name.getWindowToken(), 0);
            }
        }


        /**
         * Runs on the background thread started in onClick; the voice is read when the fetch runs,
         * not at click time, and failures are only logged with no toast or progress bar.
         */
        private void fetchTestAudio(String testString, PersonalizationActivity activity) {
            try {
                byte[] mp3ByteArray = BelroNiaClient.getInstance().getPollyAudio(testString,
                        selectedAssistantGender);
                runOnUiThread(() -> onAudioReady(mp3ByteArray, activity));
            } catch (Exception e) {
                Timber.w(e, "TestName");
            }
        }

        @Override
        public void onClick(View v) {
            PersonalizationActivity activity = activityWeakReference.get();
            if (activity == null) return;


            // Stops the previous greeting before a new one is requested; an IllegalStateException
            // from the player's state is ignored.
            try {
                if (activity.mediaPlayer.isPlaying()) {
                    activity.mediaPlayer.stop();
                }
            } catch (IllegalStateException ie) {
            }

            String n = activity.name.getText().toString();

            final String testString;

            // The first click uses the long greeting and later clicks the short one; since
            // onResume clicks at startup, that first playback gets the long form.
            if (firstTime) {
                testString = activity.getString(R.string.greeting_test, n);
            } else {
                testString = activity.getString(R.string.greeting_test_short, n);
            }
            firstTime = false;
            // Each click starts its own fetch thread; because playMp3 stops and resets the player,
            // the fetch that finishes last is the one heard.
            Utils.startThread(() -> fetchTestAudio(testString, activity));
        }
    }
}
