/*
 * Lets the user edit a list of custom call actions, shown as buttons of a circular menu and as one
 * pager page per action, and preview each action's audio. On creation it loads audio files from
 * the store and sets aside the screen and hold files. It then loads the call actions, fills the
 * menu labels and icons, refreshes the pager and applies the stored wheel theme. Each page
 * fragment reads and writes the action at its index in the activity's shared list and sets the
 * activity's changed flag, so back and cancel ask before discarding edits. Previews fetch audio on
 * a worker thread, write it to a temporary cache file and play it through the MediaPlayer field.
 */
package com.belronia.android.ui.editor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronia.android.R;
import com.belronia.android.call.ui.ramotion.CircleMenuView;
import com.belronia.android.data.AssistantAudioFile;
import com.belronia.android.data.CustomCallAction;
import com.belronia.android.data.WheelTheme;
import com.belronia.android.device.dialer.TelephonyUseCase;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.party.firebase.FirebaseStoreUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.common.alert.AlertUseCase;
import com.github.angads25.toggle.model.ToggleableView;
import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import timber.log.Timber;

/**
 * Holds the state the page fragments reach through getAct(): the action list, the audio file list,
 * the fixed hold and screen URLs and the changed flag.
 */
public class EditorActivity extends EditorBase {
    private EditorPagerAdapter mEditorPagerAdapter;
    private CircleMenuView circleMenuView;
    private ViewPager mViewPager;
    /**
     * Every fragment page edits this list in place by index. The pager's count is its size, so the
     * pager must be refreshed with notifyDataSetChanged whenever the list's contents are replaced.
     */
    private final ArrayList<CustomCallAction> customCallActionList = new ArrayList<>();
    /**
     * Holds only the selectable audio files; screen and hold entries go to the two URL fields
     * below. Spinner position p maps to entry p - 1, because position 0 is the select prompt.
     */
    private final ArrayList<AssistantAudioFile> audioFilesList = new ArrayList<>();
    /**
     * Image of the page whose icon was last tapped; onIconDialogIconSelected does nothing until
     * this is set.
     */
    private ImageView currentIconView;
    /**
     * Last theme loaded from the store or chosen by the user; Save writes it only when it is not
     * null.
     */
    private WheelTheme theme;
    /**
     * Kept so onDestroy can dismiss a discard-confirmation dialog that is still open.
     */
    private AlertUseCase.Dialog changesAlert;
    private View progressBar;
    /**
     * The player used for previews. playHoldMusic replaces the instance, so code must read this
     * field each time rather than keep a reference.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * URLs taken from the audio entries typed hold and screen; both stay null until
     * onAudioFilesLoaded sees such an entry.
     */
    private String holdOnAudioFile;
    private String screenerAudioFile;
    private TelephonyUseCase telephonyUseCase;
    private FirebaseStoreUseCase firebaseStoreUseCase;
    /**
     * Set by edits, theme choice or restored state; back and cancel ask for confirmation while it
     * is true.
     */
    private boolean changed = false;
    /**
     * True when onCreate restored the action list from saved state. It tells onCallActionsLoaded
     * to keep those edits instead of the downloaded list.
     */
    private boolean actionsRestored = false;

    public CircleMenuView getCircleMenuView() {
        return circleMenuView;
    }

    /**
     * While there are unsaved edits, back asks for confirmation; otherwise it closes normally.
     */
    public void onBackPressed() {
        if (changed)
            confirmClose();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores edits made before recreation; a later onCallActionsLoaded keeps them.
        if (savedInstanceState != null) {
            // The list was stored under this key by onSaveInstanceState. When the key is absent,
            // the list stays empty and the downloaded actions fill it later.
            List<CustomCallAction> actions = (List<CustomCallAction>) savedInstanceState.getSerializable("actions");
            if (actions != null) {
                customCallActionList.clear();
                customCallActionList.addAll(actions);
                actionsRestored = true;
            }
            // Falls back to the current value, false, when the key is absent.
            changed = savedInstanceState.getBoolean("changed", changed);
        }

        // Must come before setContentView, because window features can only be requested before
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lays the content out behind the system bars while keeping stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        //Locks orientation when is not tablet
        if (!Utils.isTablet(this)) {
            // Any exception from the orientation request is logged instead of stopping creation.
            try {
                //noinspection SourceLockedOrientationActivity
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                getEvents().logError("Orientation", e);
            }
        }
        applyLightThemeIfRequested();

        setContentView(R.layout.activity_edit);
        progressBar = findViewById(R.id.progressBar);

        // Both use cases come from the component root; fragments read telephonyUseCase through
        // getAct().
        firebaseStoreUseCase = getComponentRoot().getFirebaseStoreUseCase();
        telephonyUseCase = getComponentRoot().getTelephonyUseCase();

        // Create the adapter that will return a fragment for each call action.
        mEditorPagerAdapter = new EditorPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mEditorPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so their fragments and
        // listeners stay bound to their indexes.
        mViewPager.setOffscreenPageLimit(3);

        // set up CircleMenu
        circleMenuView = findViewById(R.id.circle_menu);
        // Tapping a menu button selects that action's page, or previews the action when its page
        // is already shown.
        circleMenuView.setEventListener(new CircleMenuView.EventListener() {
            @Override
            public void onButtonClickAnimationEnd(@NonNull CircleMenuView view, int index) {
                // Reopens the menu after the click animation so the buttons stay visible.
                view.open(true);
            }

            @Override
            public void onButtonClickAnimationStart(@NonNull CircleMenuView view, int index) {
                getEvents().logEvent(EventData.EDITOR_MENU_BUTTON.INSTANCE);
                Timber.d("onButtonClickAnimationStart| index: " + index);

                // The 500 ms delay lets the click animation run before the pager moves. Any
                // preview still playing is stopped first.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "media player error");
                        }

                        // set current tab
                        if (mViewPager.getCurrentItem() != index) {
                            // Example: tapping button 2 while page 0 is shown scrolls to page 2;
                            // tapping button 2 again plays action 2.
                            mViewPager.setCurrentItem(index, true);
                        } else {
                            // tab already selected: play its action
                            playCurrentAction();
                        }
                    }
                }, 500);

            }
        });

        // initialize click listeners
        findViewById(R.id.editor_back_button).setOnClickListener(this::onBackClicked);
        findViewById(R.id.editor_theme_button).setOnClickListener(this::onThemeButtonClicked);
        findViewById(R.id.cancel_btn).setOnClickListener(this::onCancelClicked);
        findViewById(R.id.play_btn).setOnClickListener(this::onPlayClicked);
        findViewById(R.id.save_btn).setOnClickListener(this::onSaveClicked);

        // Hidden until the call actions arrive; onCallActionsLoaded makes it visible.
        circleMenuView.setVisibility(View.GONE);
        // Starts the loading chain: audio files, then call actions, then the theme.
        loadAudioFiles();
    }

    private void loadAudioFiles() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // Call actions are requested only from onAudioFilesLoaded, so the audio files are always
        // loaded first.
        firebaseStoreUseCase.getAudioFiles(false, this::onAudioFilesLoaded);
    }

    private void onAudioFilesLoaded(List<AssistantAudioFile> audioFiles) {
        // Clearing first means a repeated callback replaces the entries instead of appending to
        // them.
        synchronized (audioFilesList) {
            audioFilesList.clear();
            for (int i = 0; i < audioFiles.size(); i++) {
                AssistantAudioFile audioFile = audioFiles.get(i);
                // Example: entries typed screen, hold and greeting set screenerAudioFile and
                // holdOnAudioFile and leave only the greeting in the list. When several entries
                // share a type, the last URL wins.
                if("screen".equals(audioFile.getType())) {
                    screenerAudioFile = audioFile.getUrl();
                } else if("hold".equals(audioFile.getType())) {
                    holdOnAudioFile = audioFile.getUrl();
                } else {
                    audioFilesList.add(audioFile);
                }
            }
        }
        initActions();
    }

    private void initActions() {
        // Nothing is loaded when the menu view is missing.
        if (circleMenuView == null) {
            return;
        }
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        firebaseStoreUseCase.getCallActions(list -> onCallActionsLoaded(list));
    }

    /**
     * Callback from the theme picker. It marks the editor changed so Save writes the theme and
     * closing asks first. It returns Unit for the Kotlin function type.
     */
    private Unit onThemeSelected(WheelTheme theme) {
        this.theme = theme;
        this.changed = true;
        return Unit.INSTANCE;
    }

    /**
     * Replaces the list with the downloaded actions, unless one was restored from saved state. Labels and buttons are filled only while the
     * menu has a label for the index. Extra actions still get a page, because the page count
     * follows the list size.
     */
    private void onCallActionsLoaded(List<CustomCallAction> callActions) {
        // list - downloaded call actions
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        if (actionsRestored) {
            // The copy is needed because customCallActionList is cleared on the next line. The
            // store is still queried, but its result is discarded.
            callActions = new ArrayList<>(customCallActionList);
        }
        customCallActionList.clear();
        customCallActionList.addAll(callActions);

        for (int i = 0; i < customCallActionList.size(); i++) {
            CustomCallAction action = customCallActionList.get(i);

            // Example: with six labels and eight actions, actions 6 and 7 get no label or icon
            // update.
            if (circleMenuView.getLabels().size() <= i) {
                break;
            }
            TextView textView = circleMenuView.getLabels().get(i);
            textView.setText(action.getTitle());

            // Icon id 0 leaves the menu's default image. A null drawable has the same effect.
            if (action.getIconId() != 0) {
                getIconUseCase().getIconDrawable(action.getIconId());
                Drawable d = getIconUseCase().getIconDrawable(action.getIconId());
                if (d != null) {
                    FloatingActionButton button = circleMenuView.getButtons().get(i);
                    button.setImageDrawable(d);
                }
            }

            // The tints are applied to every labelled button, whether or not it has a custom icon.
            circleMenuView.getButtons().get(i).setImageTintList(ColorStateList.valueOf(getColor(R.color.call_assistant)));
            circleMenuView.getButtons().get(i).setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.white)));


        }

        // get theme
        firebaseStoreUseCase.getWheelTheme(true, theme -> applyWheelTheme(theme));

        // The theme arrives asynchronously and its callback stores it in theme, so a later Save
        // writes it back. The page count follows the list size, so the pager must be told the list
        // was replaced.
        mEditorPagerAdapter.notifyDataSetChanged();
        circleMenuView.setVisibility(View.VISIBLE);
        // Opens the menu half a second after it becomes visible.
        if (circleMenuView != null) {
            circleMenuView.postDelayed(this::openCircleMenu, 500);
        }
    }

    private void openCircleMenu() {
        circleMenuView.open(true);
    }


    /**
     * Starts the editor from the given context with no extras.
     */
    public static void newInstance(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        context.startActivity(intent);
    }

    private void onCancelClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_CANCEL.INSTANCE);
        // Uses the same rule as back: unsaved edits need confirmation.
        if (changed) {
            confirmClose();
        } else {
            finish();
        }
    }

    private void onPlayClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_PLAY.INSTANCE);
        playCurrentAction();
    }

    private void onSaveClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_SAVE.INSTANCE);
        try {
            // Writes the whole list, unchanged actions included, and writes the theme only if one
            // was loaded or chosen. If saving throws, a toast is shown and the screen still
            // closes.
            firebaseStoreUseCase.saveCallActions(customCallActionList);
            if (theme != null) {
                firebaseStoreUseCase.saveTheme(theme);
            }
        } catch (Exception e) {
            UI.showLongToast(this, R.string.error_try_again);
            getEvents().logTraceError("Error saving buttons actions: " + e.getMessage());
        }
        finish();
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onThemeButtonClicked(View view) {
        // Passes the current theme and the menu to the picker; the choice comes back through
        // onThemeSelected.
        getBoundComponentRoot().getWheelThemeUseCase().selectTheme(theme, circleMenuView, EditorActivity.this::onThemeSelected);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate when saved state exists. It reapplies the same saved list and
        // refreshes the pager so the page count matches. It does not touch actionsRestored, which
        // onCreate has already set.
        List<CustomCallAction> actions = (List<CustomCallAction>) savedInstanceState.getSerializable("actions");
        if (actions != null) {
            customCallActionList.clear();
            customCallActionList.addAll(actions);
            if (mEditorPagerAdapter != null) {
                mEditorPagerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            // Errors while dismissing are ignored so teardown continues.
            if (changesAlert != null)
                changesAlert.dismiss();
        } catch (Exception ex) {
        }

        try {
            // Releases whichever player the field holds at this point, including one created by
            // playHoldMusic.
            mediaPlayer.release();
        } catch (Exception e) {
            Timber.e(e, "onBackPressed");
        }

        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        savedInstanceState.putSerializable("actions", customCallActionList);
        // Writes the keys actions and changed, which onCreate and onRestoreInstanceState read
        // back.
        savedInstanceState.putBoolean("changed", changed);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void playCurrentAction() {
        int position = mViewPager.getCurrentItem();
        // The range check covers an empty list, where nothing is played.
        if (position >= 0 && position < customCallActionList.size()) {
            testAction(customCallActionList.get(position));
        }
    }

    private void testAction(CustomCallAction action) {
        getEvents().logEvent(new EventData.TEST_EDIT_ICS(action.getMode().intValue()));
        // The voice setting defaults to F when the account has none. The value is passed unchanged
        // to the audio fetch.
        String assistantVoice = BelroNiaClient.getAccountSetting("assistant_voice", "F");
        // audio is fetched off the main thread
        Utils.startThread(() -> fetchAndPlayAction(action, assistantVoice));
    }

    private void onHoldAudioCompleted(CustomCallAction action, MediaPlayer mp) {
        // check if action is hold on
        if(action != null && action.getOperation() == CustomCallAction.Operation.HOLD) {
            // Only a hold action chains into the bundled hold music after its own audio finishes;
            // other actions simply stop.
            playHoldMusic();
        }
    }

    private boolean onHoldAudioError(MediaPlayer mp, int what, int extra) {
        UI.showLongToast(this, R.string.unknown_error);
        // Returning false makes MediaPlayer call the completion listener after the error. The new
        // hold player has none, so nothing follows.
        return false;
    }

    private boolean onAudioError(MediaPlayer mp, int what, int extra) {
        // Returning false also triggers the completion listener set in playMp3, so a hold action
        // can still start the hold music after an error.
        progressBar.setVisibility(View.GONE);
        UI.showLongToast(this, R.string.unknown_error);
        return false;
    }

    private void onAudioPrepared(MediaPlayer mp) {
        // Playback starts only here, once prepareAsync finishes; the progress shown by playMp3 is
        // hidden first.
        progressBar.setVisibility(View.GONE);
        mediaPlayer.start();
    }

    private void playHoldMusic() {
        try {
            // Releases the previous player and replaces the field with one built from the bundled
            // hold resource. MediaPlayer.create returns a prepared player, so start can follow at
            // once.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this, R.raw.hold);
            mediaPlayer.setOnErrorListener(this::onHoldAudioError);
            mediaPlayer.start();
        } catch (Exception ex) {
            Timber.w(ex, "playMp3");
        }
    }

    private void playMp3(final byte[] bytes, CustomCallAction action) {
        try {
            // Reset returns the reused player to the idle state so a new data source can be set,
            // even while a previous preview is loaded.
            mediaPlayer.reset();
            // The player is given a file descriptor, so the bytes are first written to a temporary
            // file in the cache directory.
            final File tempMp3 = File.createTempFile("polly", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(bytes);
            fos.close();

            FileInputStream fis = new FileInputStream(tempMp3);

            try {
                mediaPlayer.setDataSource(fis.getFD());
            } finally {
                fis.close();
                // The descriptor may be closed once setDataSource returns, so the file is closed
                // and deleted right away.
                tempMp3.delete();
            }
            // On completion, hold actions chain into the hold music; errors and preparation report
            // back through the other two listeners.
            mediaPlayer.setOnCompletionListener(mp -> onHoldAudioCompleted(action, mp));
            mediaPlayer.setOnErrorListener(this::onAudioError);
            mediaPlayer.setOnPreparedListener(this::onAudioPrepared);
            mediaPlayer.prepareAsync();
            // Progress stays visible until onAudioPrepared or onAudioError hides it.
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // When anything above throws, the failure is only logged and the progress bar is not
            // shown, because it is set only after prepareAsync.
            Timber.w(ex, "playMp3");
        }
    }

    private void fetchAndPlayAction(CustomCallAction action, String assistantVoice) {
        try {
            byte[] bytes;
            // Runs on the worker thread started by testAction. Audio-type actions fetch their file
            // URL through the client cache. All other actions fetch audio for their text, voice
            // and language.
            if ("audio".equalsIgnoreCase(action.getType())){
                // An audio action with no file chosen stops here with a hint toast.
                if(Utils.isEmpty(action.getUrl())) {
                    UI.showLongToast(EditorActivity.this, R.string.please_select_audio_file);
                    return;
                }
                // The cache lifetime is 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms, or thirty
                // days. The long literal keeps the product from overflowing int, whose maximum is
                // 2,147,483,647.
                bytes = BelroNiaClient.getInstance().getCachedUrl(action.getUrl(), 1000L * 60 * 60 * 24 * 30);
            } else {
                bytes = BelroNiaClient.getInstance().getPollyAudio(action.getText(), assistantVoice, action.getLanguage());
            }
            // Playback and the progress bar are handled on the main thread.
            runOnUiThread(() -> playAudioBytes(bytes, action));
        } catch (Exception ex) {
            // Fetch errors are only logged, so a failed preview plays nothing.
            Timber.e(ex, "testHangUp");
        }
    }

    private void playAudioBytes(byte[] bytes, CustomCallAction action) {
        playMp3(bytes, action);
    }

    private Unit onCloseConfirmed() {
        // Yes in the confirmation dialog discards the edits by finishing without saving.
        finish();
        return Unit.INSTANCE;
    }

    private void confirmClose() {
        // No only closes the dialog and keeps the editor open. The dialog is stored in
        // changesAlert so onDestroy can dismiss it.
        changesAlert = getBoundComponentRoot().getBoundAlertUseCase().showDialog(R.string.changes_not_saved)
                .positive(android.R.string.yes, this::onCloseConfirmed)
                .negative(android.R.string.no, () -> Unit.INSTANCE)
                .show();
    }

    private Unit applyWheelTheme(WheelTheme theme) {
        // Themes loaded from the store are stored too, so Save writes them back even when
        // unchanged. Loading a theme does not mark the editor changed.
        this.theme = theme;
        getBoundComponentRoot().getWheelThemeUseCase().applyTheme(theme, circleMenuView);
        return Unit.INSTANCE;
    }

    public void onIconDialogIconSelected(int iconId, Drawable icon) {
        // Called when the icon dialog returns a choice. It returns early until an icon image has
        // been tapped.
        if(currentIconView == null) {
            return;
        }
        if (!customCallActionList.isEmpty()) {
            // The action updated is the one at the pager's current item. The index, icon id and
            // drawable are then handed to the three-argument overload.
            int idx = mViewPager.getCurrentItem();
            customCallActionList.get(idx).setIconId(iconId);
            currentIconView.setImageDrawable(icon);
            onIconDialogIconSelected(idx, iconId, icon);
        }
    }

    /**
     * Creates one EditFragment per action index; each fragment finds its action in the activity
     * list by that index.
     */
    public class EditorPagerAdapter extends FragmentPagerAdapter {
        public EditorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            // Only the index is passed; the fragment binds to its action when its view is created.
            return EditFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            // Zero before the actions load, so the pager shows no pages.
            return customCallActionList.size();
        }
    }

    private void updateAudioSpinner(Spinner spinnerAudio, CustomCallAction selectedAction){
        // Screen and hold operations get a one-item disabled spinner and their fixed URL. Any
        // other operation gets the full selectable list.
        if (selectedAction.getOperation() == CustomCallAction.Operation.SCREENER) {
            try {
                // If building or setting the adapter throws, the error is ignored and the action's
                // URL is left as it was.
                spinnerAudio.setAdapter(new ArrayAdapter(EditorActivity.this,
                        R.layout.audio_files_spinner,
                        android.R.id.text1,
                        Collections.singletonList(getString(R.string.screen_call))));
                spinnerAudio.setEnabled(false);
                selectedAction.setUrl(screenerAudioFile);
            } catch (Exception ex) {
            }
        }else if (selectedAction.getOperation() == CustomCallAction.Operation.HOLD) {
            try {
                spinnerAudio.setAdapter(new ArrayAdapter(EditorActivity.this,
                        R.layout.audio_files_spinner,
                        android.R.id.text1,
                        Collections.singletonList(getString(R.string.hold_on))));
                spinnerAudio.setEnabled(false);
                selectedAction.setUrl(holdOnAudioFile);
            } catch (Exception ex) {
            }
        } else {
            //Default spinner with the audio files
            spinnerAudio.setEnabled(true);
            updateAudioFiles(spinnerAudio, selectedAction);
        }
    }

    void updateAudioFiles(Spinner spinnerAudio, CustomCallAction action) {
        // Position 0 is always the select prompt, so audio file i appears at position i + 1.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.select_audio_file));

        for (AssistantAudioFile audio : audioFilesList) {
            items.add(audio.getTitle());
        }

        try {
            spinnerAudio.setAdapter(new ArrayAdapter(EditorActivity.this,
                    R.layout.audio_files_spinner,
                    android.R.id.text1, items));
        } catch (Exception ex) {
        }

        spinnerAudio.setEnabled(true);
        // After the adapter is swapped, the selection is restored from the action's URL.
        selectAudioFle(spinnerAudio, action);
    }

    private void selectAudioFle(Spinner spinnerAudio, CustomCallAction action) {
        // Example: with files A and B and an action URL equal to B's, the spinner ends at position
        // 2. A URL that matches no file leaves position 0.
        spinnerAudio.setSelection(0);

        // Screen and hold actions are moved to their fixed URLs here as well.
        if (action.getOperation() == CustomCallAction.Operation.SCREENER) {
            action.setUrl(screenerAudioFile);
        } else if (action.getOperation() == CustomCallAction.Operation.HOLD) {
            action.setUrl(holdOnAudioFile);
        } else {
            for (AssistantAudioFile audio : audioFilesList) {
                if (audio.getUrl().equals(action.getUrl())) {
                    spinnerAudio.setSelection(audioFilesList.indexOf(audio) + 1);
                }
            }
        }
    }

    /**
     * One editor page. It holds no list of its own and reads and writes the activity's shared
     * action list by its section index.
     */
    public static class EditFragment extends Fragment {

        /**
         * The action bound to this page: restored from the fragment's own saved state when
         * present, otherwise taken from the activity list.
         */
        CustomCallAction customCallAction;

        public static EditFragment newInstance(int sectionNumber) {
            EditFragment fragment = new EditFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            // The index is kept in the arguments so the system can recreate the fragment with it.
            fragment.setArguments(args);
            return fragment;
        }

        private EventsUseCase getEvents() {
            return getAct().getEvents();
        }

        private EditorActivity getAct() {
            // Returns null unless the host is an EditorActivity.
            return getActivity() instanceof EditorActivity ? (EditorActivity) getActivity() : null;
        }

        public EditFragment() {
        }

        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Always call the superclass so it can save the view hierarchy state
            super.onSaveInstanceState(savedInstanceState);
            // Only this page's action is saved here; the activity saves the whole list separately.
            if (customCallAction != null) {
                savedInstanceState.putSerializable("action", customCallAction);
            }
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // A restored action takes precedence over the list lookup in getEditorView.
                customCallAction = (CustomCallAction) savedInstanceState.getSerializable("action");
            }

            // The index given by newInstance when the page was created.
            int position = getArguments().getInt("section_number");
            final View editorView = inflater.inflate(R.layout.edit_view, container, false);
            try {
                // Binding errors are logged and the view is still returned, possibly only partly
                // set up.
                getEditorView(editorView, position);
            } catch (Exception ex) {
                getEvents().logError("Editor view error", ex);
            }
            return editorView;
        }

        private CircleMenuView getCircleMenuView() {
            return getAct().circleMenuView;
        }

        private TelephonyUseCase getTelephonyUseCase() {
            return getAct().telephonyUseCase;
        }

        public void onAudioToggled(EditText editText, View audioSpinnerLayout, TextView engineView, Spinner spinnerAudio, ToggleableView toggleableView, boolean isOn) {
            // Forwards the switch state to applyAudioToggle.
            applyAudioToggle(editText, audioSpinnerLayout, engineView, spinnerAudio, toggleableView, isOn);
        }

        private void applyAudioToggle(EditText editText, View audioSpinnerLayout, TextView engineView, Spinner spinnerAudio, ToggleableView toggleableView, boolean isOn) {
            // Every toggle counts as a change, even when it returns to the earlier mode.
            getAct().changed = true;
            // Audio mode hides the text box, shows the file spinner and engine text, and refills
            // the spinner from the action's URL. Text mode reverses the visibility.
            if (isOn) {
                customCallAction.setType("audio");
                editText.setVisibility(View.GONE);
                audioSpinnerLayout.setVisibility(View.VISIBLE);
                engineView.setVisibility(View.VISIBLE);
                getAct().updateAudioFiles(spinnerAudio, customCallAction);
            } else {
                customCallAction.setType("text");
                editText.setVisibility(View.VISIBLE);
                audioSpinnerLayout.setVisibility(View.GONE);
                engineView.setVisibility(View.GONE);
            }
        }

        private int getLanguage(Spinner spinner, CustomCallAction customCallAction) {
            // A missing or empty language falls back to en-US. Example: if that code sits in row
            // 3, the method returns 3; if no row matches, it returns 0.
            String language = customCallAction.getLanguage();
            if(language == null || language.isEmpty()) {
                language = "en-US";
            }
            SpinnerAdapter adapter = spinner.getAdapter();
            for(int i = 0; i < adapter.getCount(); i++) {
                // The cast expects each row to be a String map with a subText key.
                Map<String, String> item = (Map<String, String>)adapter.getItem(i);
                String value = item.get("subText");
                if(language.equals(value)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * No selection means no language and maps to "none".
         */
        private String getLanguage(Spinner spinner) {
            int position = spinner.getSelectedItemPosition();
            if(position < 0) {
                return "none";
            }
            SpinnerAdapter adapter = spinner.getAdapter();
            Map<String, String> item = (Map<String, String>)adapter.getItem(position);
            // A row with no data also yields none.
            if(item != null) {
                return item.get("subText");
            }
            return "none";
        }

        private void getEditorView(View editorView, int position) {
            // A page restored from its own saved state keeps that action object; otherwise it
            // takes the list entry at this index.
            if (customCallAction == null) {
                customCallAction = getAct().customCallActionList.get(position);
            }

            final EditText editTitle = editorView.findViewById(R.id.edit_title);
            final EditText editText = editorView.findViewById(R.id.edit_text);

            // The length limit is appended to the filters the layout already set, so none of them
            // are dropped.
            InputFilter[] oldFilters = editTitle.getFilters();
            InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
            System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
            // The limit max_title_action is read as a long from getRemoteUseCase and narrowed to
            // int.
            newFilters[oldFilters.length] = new InputFilter.LengthFilter((int) ((BaseActivity) getActivity()).getComponentRoot().getRemoteUseCase().getLong("max_title_action"));
            editTitle.setFilters(newFilters);

            final Spinner spinnerAudio = editorView.findViewById(R.id.edit_audio_spinner);
            final View audioSpinnerLayout = editorView.findViewById(R.id.edit_audio_spinner_layout);
            final TextView engineView = editorView.findViewById(R.id.edit_call_assistant_text);
            final LabeledSwitch switchAudio = editorView.findViewById(R.id.audioSwitch);
            // Every bind starts in text mode: the action type is forced to text and the audio
            // switch is hidden.
            switchAudio.setOn(false);
            customCallAction.setType("text");
            editText.setVisibility(View.VISIBLE);
            audioSpinnerLayout.setVisibility(View.GONE);
            engineView.setVisibility(View.GONE);
            switchAudio.setVisibility(View.GONE);
            // The listener is cleared so setup calls here do not fire it; it is installed again
            // further down.
            spinnerAudio.setOnItemSelectedListener(null);

            switchAudio.setLabelOff(getString(R.string.text));
            switchAudio.setLabelOn(getString(R.string.audio));
            switchAudio.setOnToggledListener(new SwitchToggleListener(this, editText, audioSpinnerLayout, engineView, spinnerAudio));

            InputFilter[] tempOldFilters = editText.getFilters();
            InputFilter[] tempNewFilters = new InputFilter[tempOldFilters.length + 1];
            System.arraycopy(tempOldFilters, 0, tempNewFilters, 0, tempOldFilters.length);
            // The same append is done for the body text, limited by max_text_action.
            tempNewFilters[tempOldFilters.length] = new InputFilter.LengthFilter((int) ((BaseActivity) getActivity()).getComponentRoot().getRemoteUseCase().getLong("max_text_action"));
            editText.setFilters(tempNewFilters);

            final ImageView edit_image = editorView.findViewById(R.id.edit_image);
            edit_image.setOnClickListener(v -> onIconClicked(edit_image, v));

            Spinner spinnerLanguage = editorView.findViewById(R.id.edit_language_spinner);
            Spinner spinnerAction = editorView.findViewById(R.id.edit_action_spinner);
            List<Map<String, String>> spinnerEntries = new ArrayList<>();

            // add screening mode
            HashMap<String, String> screenItem = new HashMap<>();
            screenItem.put("title", getAct().getString(R.string.screen_call));
            screenItem.put("subtitle", getAct().getString(R.string.screen_call_edit));
            spinnerEntries.add(screenItem);

            // add hold mode
            HashMap<String, String> holdItem = new HashMap<>();
            holdItem.put("title", getAct().getString(R.string.hold_call));
            holdItem.put("subtitle", getAct().getString(R.string.hold_on_edit));
            spinnerEntries.add(holdItem);

            // add reply mode
            HashMap<String, String> replyItem = new HashMap<>();
            replyItem.put("title", getAct().getString(R.string.reply_by_audio));
            replyItem.put("subtitle", getAct().getString(R.string.voicemail_hangup_edit));
            spinnerEntries.add(replyItem);

            SimpleAdapter spinnerAdapter = new SimpleAdapter(getActivity(),
                    spinnerEntries,
                    R.layout.call_action_spinner,
                    new String[]{"title", "subtitle"},
                    new int[]{android.R.id.text1, android.R.id.text2});
            // The tag carries the page index for the audio spinner's listener.
            spinnerAudio.setTag(position);
            spinnerAction.setAdapter(spinnerAdapter);

            // Runs before the item-selected listeners are installed.
            setupLanguageSpinner(spinnerLanguage, customCallAction);

            editTitle.setText(customCallAction.getTitle());
            editText.setText(customCallAction.getText());
            // A spinner reports its selection after layout, so the listener installed later can
            // still fire for this initial row.
            spinnerAction.setOnItemSelectedListener(null);
            // Example: an operation whose value is 1 selects the second row.
            spinnerAction.setSelection(customCallAction.getOperation().getValue());

            spinnerAction.setPopupBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_assistant)));
            spinnerAudio.setPopupBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_assistant)));
            spinnerLanguage.setPopupBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.call_assistant)));

            // Shows the menu's default icon for this index when it has one; a custom icon id
            // replaces it below.
            if (position >= 0 && position < getCircleMenuView().getIconResources().size())
                edit_image.setImageResource(getCircleMenuView().getIconResources().get(position));
            if (customCallAction.getIconId() != 0) {
                // The icon is read from the list entry at this index, not from customCallAction.
                CustomCallAction action = getAct().customCallActionList.get(position);
                Drawable d = getAct().getIconUseCase().getIconDrawable(action.getIconId());
                if (d != null) {
                    edit_image.setImageTintList(ColorStateList.valueOf(getAct().getColor(R.color.call_assistant)));
                    edit_image.setImageDrawable(d);
                }
            }

            editTitle.setOnFocusChangeListener((v, hasFocus) -> onTitleFocusChanged(position, v, hasFocus));

            // This watcher is added after the initial setText, so filling in the stored title does
            // not mark a change.
            editTitle.addTextChangedListener(new TextWatcher() {
                // this method is called to notify you that, within s,
                // the count characters beginning at start
                // are about to be replaced by new text with length after.
                // It is an error to attempt to make changes to s from this callback.
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                // this method is called to notify you that, within s,
                // the count characters beginning at start have just replaced old text that had length before.
                // It is an error to attempt to make changes to s from this callback.
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Every keystroke writes the list entry by index and marks the editor changed.
                    CustomCallAction action = getAct().customCallActionList.get(position);
                    action.setTitle(editTitle.getText().toString());
                    getAct().changed = true;
                }

                // this method is called to notify you that,
                // somewhere within s, the text has been changed.
                // It is legitimate to make further changes to s from this callback,
                // but be careful not to get yourself into an infinite loop,
                // because any changes you make will cause this method to be called again recursively.
                // (You are not told where the change took place because other afterTextChanged() methods may already have made other changes
                // and invalidated the offsets. But if you need to know here,
                // you can use setSpan() in onTextChanged(CharSequence, int, int, int) to mark your place
                // and then look up from here where the span ended up.
                public void afterTextChanged(Editable s) {

                }
            });

            // Enter or Done hides the keyboard and clears focus, which triggers
            // onTitleFocusChanged.
            editTitle.setOnEditorActionListener(((v, actionId, event) -> onTitleEditorAction(editTitle, v, actionId, event)));

            editText.setOnFocusChangeListener((v, hasFocus) -> onTextFocusChanged(v, hasFocus));

            editText.addTextChangedListener(new TextWatcher() {

                // this method is called to notify you that, within s,
                // the count characters beginning at start
                // are about to be replaced by new text with length after.
                // It is an error to attempt to make changes to s from this callback.
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                // this method is called to notify you that, within s,
                // the count characters beginning at start have just replaced old text that had length before.
                // It is an error to attempt to make changes to s from this callback.
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // This watcher is also added after the initial setText, so only user edits
                    // reach it.
                    CustomCallAction action = getAct().customCallActionList.get(position);
                    String oldText = action.getText();
                    String newText = editText.getText().toString();
                    // Closes the keyboard on closing line after multi-editing has finished
                    if (newText.endsWith("\n")) {
                        // Example: typing 'Hello' and a newline sets the text to 'Hello', hides
                        // the keyboard and drops focus. The setText call re-enters this method
                        // with text that no longer ends in a newline.
                        newText = newText.trim(); // just remove spaces (and the Enter) from the string
                        editText.setText(newText);
                        InputMethodManager imm = (InputMethodManager) getAct().getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
                        editText.clearFocus();
                    }
                    // Typing forces the text type. Changed is set only when the stored text
                    // actually differs, and a null old text always counts as different.
                    action.setType("text");
                    action.setText(newText);
                    getAct().changed |= oldText == null || !oldText.equals(action.getText());

                }

                // this method is called to notify you that,
                // somewhere within s, the text has been changed.
                // It is legitimate to make further changes to s from this callback,
                // but be careful not to get yourself into an infinite loop,
                // because any changes you make will cause this method to be called again recursively.
                // (You are not told where the change took place because other afterTextChanged() methods may already have made other changes
                // and invalidated the offsets. But if you need to know here,
                // you can use setSpan() in onTextChanged(CharSequence, int, int, int) to mark your place
                // and then look up from here where the span ended up.
                public void afterTextChanged(Editable s) {

                }
            });

            spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    CustomCallAction action = getAct().customCallActionList.get(position);
                    CustomCallAction.Operation oldOperation = action.getOperation();
                    // Operation.from maps the row to an operation; a null result keeps the old
                    // operation.
                    CustomCallAction.Operation operation = CustomCallAction.Operation.Companion.from(pos);
                    if (operation != null) {
                        action.setOperation(operation);
                    }

                    // The audio spinner is rebuilt on every report, including the first one after
                    // layout. Changed is set only when the operation actually differs.
                    getAct().updateAudioSpinner(spinnerAudio, action);
                    getAct().changed |= oldOperation != action.getOperation();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The spinner reports its first selection after layout; only a new language
                    // counts as a change.
                    CustomCallAction action = getAct().customCallActionList.get(position);
                    String oldLanguage = action.getLanguage();
                    action.setLanguage(getLanguage(spinnerLanguage));
                    getAct().changed |= !java.util.Objects.equals(oldLanguage, action.getLanguage());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



            spinnerAudio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The index comes from the tag set during binding.
                    int index = (int) spinnerAudio.getTag();
                    CustomCallAction action = getAct().customCallActionList.get(index);
                    // Any report, including the prompt at 0, sets the type to audio. Only a real
                    // file, found at pos - 1 in audioFilesList, updates the URL.
                    action.setType("audio");
                    if (pos > 0) {
                        action.setUrl(getAct().audioFilesList.get(pos - 1).getUrl());
                        // Previews only when this page is the one shown, so offscreen pages
                        // binding their spinners stay silent.
                        if (index == getAct().mViewPager.getCurrentItem()) {
                            getAct().testAction(action);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            String country = getTelephonyUseCase().getNetworkCountry(false);

            // The language choice is hidden when the device locale's country equals the network
            // country, compared without case; for example, US and us hide it.
            if (Locale.getDefault().getCountry().equalsIgnoreCase(country)) {
                editorView.findViewById(R.id.edit_language_spinner_layout).setVisibility(View.GONE);
                editorView.findViewById(R.id.change_language_text).setVisibility(View.GONE);
            } else {
                editorView.findViewById(R.id.edit_language_spinner_layout).setVisibility(View.VISIBLE);
                editorView.findViewById(R.id.change_language_text).setVisibility(View.VISIBLE);
            }

            if (switchAudio.isOn()) {
                getAct().updateAudioFiles(spinnerAudio, customCallAction);
            }
        }

        private void onTextFocusChanged(View changedView, boolean hasFocus) {
            if (!hasFocus) {
                // Closing without animation and then reopening with animation redraws the menu
                // after the body text loses focus.
                getAct().circleMenuView.close(false);
                getAct().circleMenuView.open(true);
            }
        }

        private boolean onTitleEditorAction(EditText editTitle, TextView changedView, int actionId, KeyEvent event) {
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                InputMethodManager imm = (InputMethodManager) getAct().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(changedView.getWindowToken(), 0);
                editTitle.clearFocus();
            }
            // Returns false so the editor still handles the action itself.
            return false;
        }

        private void onTitleFocusChanged(int position, View changedView, boolean hasFocus) {
            if (!hasFocus) {
                onFocusLost(position);
            }
        }

        /**
         * Copies the edited title into this position's menu label, when the menu has a label for
         * this position.
         */
        private void onFocusLost(int position) {
            CustomCallAction action = getAct().customCallActionList.get(position);
            // The list entry at this index is the one the title watcher has been updating.
            if (position < getCircleMenuView().getLabels().size()) {
                TextView textview = getCircleMenuView().getLabels().get(position);
                textview.setText(action.getTitle());
            }
            // Closing and reopening redraws the menu so the new label shows.
            getAct().circleMenuView.close(false);
            getAct().circleMenuView.open(true);
        }

        private void onIconClicked(ImageView edit_image, View v) {
            // Records which image to update; the chosen icon arrives in onIconDialogIconSelected.
            getAct().currentIconView = edit_image;
            getAct().getIconUseCase().showDialog();
        }

        private void setupLanguageSpinner(Spinner spinnerLanguage, CustomCallAction action) {
            // Fills the spinner through Utils, then selects the row for the action's language.
            Utils.setupLanguageSpinner(getActivity(), spinnerLanguage);
            int language = getLanguage(spinnerLanguage, action);
            spinnerLanguage.setSelection(language);
        }
    }
}
