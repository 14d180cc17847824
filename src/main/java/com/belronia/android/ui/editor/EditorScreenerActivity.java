/*
 * Edits the list of call-screening actions that appear as buttons on a circular menu, with one
 * pager page per action. Loading is chained: onCreate starts the audio-file fetch, its callback
 * starts the action fetch, and the action callback fills the wheel, refreshes the pager and
 * fetches the wheel theme. Every EditFragment page writes its title, text, language, hang-up flag
 * and icon straight into the activity's shared action list by index, and sets the shared changed
 * flag. Save writes that list and the current theme through the Firebase store. Play sends an
 * action's text to a background speech request and plays the returned bytes through one reused
 * MediaPlayer.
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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronia.android.R;
import com.belronia.android.call.ui.ramotion.CircleMenuView;
import com.belronia.android.data.AssistantAudioFile;
import com.belronia.android.data.ScreenCallAction;
import com.belronia.android.data.WheelTheme;
import com.belronia.android.device.dialer.TelephonyUseCase;
import com.belronia.android.party.events.EventData;
import com.belronia.android.party.events.EventsUseCase;
import com.belronia.android.party.firebase.FirebaseStoreUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.common.alert.AlertUseCase;
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import timber.log.Timber;

public class EditorScreenerActivity extends EditorBase {
    /**
     * Holds the actions being edited. A position in this list is also the wheel button index and
     * the pager page index. The list is only refilled in place with clear and addAll, so the pager
     * adapter and every page keep reading the same list object.
     */
    private final ArrayList<ScreenCallAction> screenerCallActionList = new ArrayList<>();
    /**
     * Holds the audio files offered to a page's audio spinner, with the "screen" and "hold" types
     * left out. Spinner position 0 is a placeholder, so file i appears at spinner position i + 1.
     */
    private final ArrayList<AssistantAudioFile> audioFilesList = new ArrayList<>();
    private CircleMenuView circleMenuView;
    private View progressBar;
    private ImageView currentIconView;
    private ViewPager mViewPager;
    private EditorPagerAdapter mEditorPagerAdapter;
    /**
     * A single player serves every preview. playMp3 resets it before each use, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private WheelTheme theme;
    /**
     * Set by any real edit or theme choice. It decides whether back and cancel ask for
     * confirmation, and it is kept across recreation through the saved state.
     */
    private boolean changed = false;
    /**
     * Once true, the action list restored from saved state wins over the list that later arrives
     * from the store, so edits survive recreation.
     */
    private boolean actionsRestored = false;
    private AlertUseCase.Dialog changesAlert;
    private FirebaseStoreUseCase firebaseStoreUseCase;
    private TelephonyUseCase telephonyUseCase;
    private FirebaseRemoteUseCase remoteUseCase;

    /**
     * Runs on a worker thread started by testAction, because the speech request blocks until the
     * audio bytes arrive. Playback is handed to the UI thread because it touches the player and
     * the progress bar. On failure the error is only logged and nothing plays.
     */
    private void fetchPollyAudio(ScreenCallAction action, String pollyVoice) {
        try {
            byte[] audioContentBytes = BelroNiaClient.getInstance()
                    .getPollyAudio(action.getText(), pollyVoice, action.getLanguage());
            runOnUiThread(() -> playPollyAudio(audioContentBytes));
        } catch (Exception e) {
            Timber.e(e, "testHangUp");
        }
    }

    /**
     * Returns Unit so it can be used as a Kotlin callback from the alert dialog. Finishing here
     * drops any unsaved edits.
     */
    private Unit closeEditor() {
        finish();
        return Unit.INSTANCE;
    }

    /**
     * "Yes" closes without saving and "no" leaves the editor open. The dialog is kept in a field
     * so onDestroy can dismiss it if it is still showing.
     */
    private void confirmClose() {
        changesAlert = getBoundComponentRoot().getBoundAlertUseCase()
                .showDialog(R.string.changes_not_saved)
                .positive(android.R.string.yes, () -> closeEditor())
                .negative(android.R.string.no, () -> Unit.INSTANCE)
                .show();
    }

    /**
     * Replaces the whole action list, unless one was restored from saved state. Only actions that
     * have a label slot on the wheel update a label and button, but every action still gets a
     * pager page.
     */
    private void onScreenActionsLoaded(List<ScreenCallAction> screenerCallActions) {
        // The progress bar is hidden as soon as any result arrives, including an empty one.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        // The restored entries are copied first because the next step clears
        // screenerCallActionList. Without the copy, addAll would read the list that had just been
        // emptied.
        if (actionsRestored) {
            screenerCallActions = new ArrayList<>(screenerCallActionList);
        }
        screenerCallActionList.clear();
        screenerCallActionList.addAll(screenerCallActions);
        for (int i = 0; i < screenerCallActionList.size(); i++) {
            ScreenCallAction screenCallAction = screenerCallActionList.get(i);
            // Pages are made for every action, but only actions that have a label slot change the
            // wheel. For example, with 8 actions and 6 labels, actions 6 and 7 get pages but never
            // touch a label or button.
            if (circleMenuView.getLabels().size() > i) {
                circleMenuView.getLabels().get(i).setText(screenCallAction.getTitle());
                // An icon id of 0 means there is no custom icon, so the button keeps its current
                // image. The black and white tints are still applied below.
                if (screenCallAction.getIconId() != 0) {
                    Drawable d = getIconUseCase().getIconDrawable(screenCallAction.getIconId());
                    if (d != null) {
                        circleMenuView.getButtons().get(i).setImageDrawable(d);
                    }
                }
                circleMenuView.getButtons().get(i).setImageTintList(ColorStateList.valueOf(getColor(R.color.black)));
                circleMenuView.getButtons().get(i).setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.white)));
            }
        }
        // The pager's count comes from the list size, so it must be told after the list is
        // replaced or it keeps showing the old number of pages.
        mEditorPagerAdapter.notifyDataSetChanged();
        circleMenuView.setVisibility(View.VISIBLE);
        if (circleMenuView != null) {
            // The wheel opens 500 ms after it is made visible.
            circleMenuView.postDelayed(() -> openCircleMenu(), 500);
        }
        // The theme is fetched only after the actions load. applyTheme2 stores it in theme, so
        // Save writes it back even when the user never picked a new one.
        firebaseStoreUseCase.getWheelTheme(true, wheelTheme -> applyTheme2(wheelTheme));
    }

    /**
     * The filter runs under a lock on the list. initActions is called only here, so the actions
     * are always requested after the audio files have arrived.
     */
    private void onAudioFilesLoaded(List<AssistantAudioFile> audioFiles) {
        synchronized (audioFilesList) {
            audioFilesList.clear();
            for (int i = 0; i < audioFiles.size(); i++) {
                AssistantAudioFile assistantAudioFile = audioFiles.get(i);
                // For example, files typed screen, hold and greeting leave only greeting, which
                // then sits at spinner position 1.
                if ("screen".equals(assistantAudioFile.getType()) || "hold".equals(assistantAudioFile.getType())) {
                    continue;
                }
                audioFilesList.add(assistantAudioFile);
            }
        }
        initActions();
    }

    /**
     * Only records the choice for Save and flags a change. It returns Unit for the Kotlin
     * callback.
     */
    private Unit onThemeSelected(WheelTheme wheelTheme) {
        this.theme = wheelTheme;
        changed = true;
        return Unit.INSTANCE;
    }

    @Override
    public CircleMenuView getCircleMenuView() {
        return circleMenuView;

    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, leaving goes through the confirmation dialog. Otherwise the normal
        // back handling closes the screen.
        if (changed) {
            confirmClose();
        } else {
            super.onBackPressed();
        }
    }

    private void initActions() {
        // Guards against a call before onCreate has found the wheel view.
        if (circleMenuView == null) {
            return;
        }
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        firebaseStoreUseCase.getScreenActions(actions -> onScreenActionsLoaded(actions));
    }

    private void playPollyAudio(byte[] audio) {
        playMp3(audio);
    }

    private void openCircleMenu() {
        circleMenuView.open(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This request has to come before setContentView, because Android rejects window features
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Phones are locked to portrait. If the request fails, the error is logged and the screen
        // keeps its current orientation.
        if (!Utils.isTablet(this)) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                getEvents().logError("Orientation", e);
            }
        }
        setContentView(R.layout.activity_edit);
        progressBar = findViewById(R.id.progressBar);
        firebaseStoreUseCase = getComponentRoot().getFirebaseStoreUseCase();
        telephonyUseCase = getComponentRoot().getTelephonyUseCase();
        remoteUseCase = getComponentRoot().getRemoteUseCase();
        // The list is still empty at this point, so the pager shows no pages until
        // onScreenActionsLoaded calls notifyDataSetChanged.
        mEditorPagerAdapter = new EditorPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mEditorPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, and their listeners keep
        // writing into the shared list while off screen.
        mViewPager.setOffscreenPageLimit(3);
        circleMenuView = findViewById(R.id.circle_menu);
        // After a button click, any playing preview stops after a 500 ms delay. The pager then
        // moves to that button's page, or, if that page is already showing, the action is played.
        // When the click animation ends, the wheel reopens so it stays visible.
        circleMenuView.setEventListener(new CircleMenuView.EventListener() {
            @Override
            public void onButtonClickAnimationEnd(@NonNull CircleMenuView

                                                          view, int buttonIndex) {
                view.open(true);
            }

            @Override
            public void onButtonClickAnimationStart(
                    @NonNull CircleMenuView view, final int buttonIndex) {
                getEvents().logEvent(EventData.EDITOR_SCREENER_MENU_BUTTON.INSTANCE);
                Timber.d("onButtonClickAnimationStart| index: " + buttonIndex);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                        } catch (Exception e) {
                            Timber.e(e, "media player error");
                        }
                        // For example, while page 2 is shown, tapping button 2 plays action 2, and
                        // tapping button 4 only switches to page 4.
                        if (mViewPager.getCurrentItem() != buttonIndex) {
                            mViewPager.setCurrentItem(buttonIndex, true);
                        } else {
                            playCurrentAction();
                        }
                    }
                }, 500);
            }
        });
        findViewById(R.id.editor_back_button)
                .setOnClickListener(view -> onBackButtonClicked(view));
        findViewById(R.id.editor_theme_button)
                .setOnClickListener(view -> onThemeButtonClicked(view));
        findViewById(R.id.cancel_btn)
                .setOnClickListener(view -> onCancelClicked(view));
        findViewById(R.id.play_btn)
                .setOnClickListener(view -> onPlayClicked(view));
        findViewById(R.id.save_btn)
                .setOnClickListener(view -> onSaveClicked(view));
        // The wheel stays hidden until the actions load. loadAudioFiles starts the loading chain.
        circleMenuView.setVisibility(View.GONE);
        loadAudioFiles();
    }

    @Override
    public void onDestroy() {
        try {
            // Dismissing the alert stops it from outliving the activity's window. Any failure here
            // is ignored.
            if (changesAlert != null) {
                changesAlert.dismiss();
            }
        } catch (Exception e) {
        }
        try {
            // The player cannot be used after release, so this must come after all playback has
            // ended, which is why it happens only on destroy.
            mediaPlayer.release();
        } catch (Exception e) {
            Timber.e(e, "onBackPressed");
        }
        super.onDestroy();
    }

    @Override
    public void onIconDialogIconSelected(int selectedIconId,
                                         Drawable selectedIconDrawable) {
        // The icon dialog is opened from a page's image click, which sets currentIconView. The new
        // icon id goes to the action at the pager's current position, which is taken to be the
        // page whose image was tapped.
        if (currentIconView != null && !screenerCallActionList.isEmpty()) {
            int position = mViewPager.getCurrentItem();
            ScreenCallAction action = screenerCallActionList.get(position);
            action.setIconId(selectedIconId);
            currentIconView.setImageDrawable(selectedIconDrawable);
            // Passes the resolved position on to the three-argument overload.
            onIconDialogIconSelected(position, selectedIconId, selectedIconDrawable);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A restored list replaces the current one and sets actionsRestored, so the later load
        // from the store keeps these entries instead of its own.
        List<ScreenCallAction> screenerCallActions
                = (List<ScreenCallAction>) savedInstanceState.getSerializable("actions");
        if (screenerCallActions != null) {
            screenerCallActionList.clear();
            screenerCallActionList.addAll(screenerCallActions);
            actionsRestored = true;
            mEditorPagerAdapter.notifyDataSetChanged();
        }
        // If "changed" is missing from the bundle, the current value stays.
        changed = savedInstanceState.getBoolean("changed", changed);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The whole list is saved under "actions", and onRestoreInstanceState reads it back under
        // the same key.
        savedInstanceState.putSerializable("actions", screenerCallActionList);
        savedInstanceState.putBoolean("changed", changed);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    /**
     * Builds the spinner items as a placeholder followed by every file title, so list index i maps
     * to spinner position i + 1. A failure while building the adapter is ignored, and the spinner
     * is still enabled and set to the action's file.
     */
    void updateAudioFiles(Spinner audioSpinner, ScreenCallAction action) {
        ArrayList<String> values = new ArrayList<>();
        values.add(getString(R.string.select_audio_file));
        for (AssistantAudioFile f : audioFilesList) {
            values.add(f.getTitle());
        }
        try {
            ArrayAdapter<String> adapter
                    = new ArrayAdapter<String>(this,
                    R.layout.audio_files_spinner, android.R.id.text1, values);
            adapter.setDropDownViewResource(R.layout.spinner_item);
            audioSpinner.setAdapter(adapter);
        } catch (Exception e) {
        }
        audioSpinner.setEnabled(true);
        selectAudioFle(audioSpinner, action);
    }

    private void playCurrentAction() {
        int position = mViewPager.getCurrentItem();
        // The pager can report position 0 while the list is empty, so the bounds check skips
        // playback instead of throwing.
        if (position < screenerCallActionList.size()) {
            testAction(screenerCallActionList.get(position));
        }
    }

    private void playMp3(byte[] mp3SoundByteArray) {
        try {
            // Reset puts the player back to its idle state, so a new data source can be set even
            // after an earlier preview.
            mediaPlayer.reset();
            // The player is fed from a file descriptor, so the bytes are first written to a
            // temporary file in the cache directory. The file is closed and deleted once
            // setDataSource returns.
            File tempMp3 = File.createTempFile("polly", "mp3", getCacheDir());
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();
            FileInputStream fis = new FileInputStream(tempMp3);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            tempMp3.delete();
            mediaPlayer.setOnErrorListener((mp, what, extra)
                    -> onPlayerError(mp, what, extra));
            mediaPlayer.setOnPreparedListener((mediaPlayer1) -> onPlayerPrepared(mediaPlayer1));
            // Preparation runs asynchronously. The progress bar stays visible until
            // onPlayerPrepared or onPlayerError hides it.
            mediaPlayer.prepareAsync();
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Timber.e(ex, "playMp3");
        }
    }

    private void onThemeButtonClicked(View v) {
        // Opens the theme picker with the current theme and the wheel. The choice comes back
        // through onThemeSelected.
        getBoundComponentRoot().getWheelThemeUseCase()
                .selectTheme(theme, circleMenuView, (wheelTheme) -> onThemeSelected(wheelTheme));
    }

    private void selectAudioFle(Spinner spinner, ScreenCallAction action) {
        // Starts from the placeholder and moves to the file whose URL matches the action's URL. If
        // several files match, the last one wins. For example, a match at list index 2 selects
        // spinner position 3, and no match leaves position 0.
        spinner.setSelection(0);
        for (AssistantAudioFile af : audioFilesList) {
            if (af.getUrl().equals(action.getUrl())) {
                spinner.setSelection(audioFilesList.indexOf(af) + 1);
            }
        }
    }

    /**
     * Stores the theme for Save and applies it to the wheel. It returns Unit for the Kotlin
     * callback.
     */
    private Unit applyTheme2(WheelTheme theme) {
        this.theme = theme;
        getBoundComponentRoot().getWheelThemeUseCase().applyTheme(theme, circleMenuView);
        return Unit.INSTANCE;
    }

    /**
     * Makes one page per action, with the count taken live from screenerCallActionList. Each page
     * gets only its index and looks up its own action.
     */
    public class EditorPagerAdapter extends FragmentPagerAdapter {

        public EditorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return EditFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return screenerCallActionList.size();
        }
    }

    /**
     * A static nested fragment, so the system can recreate it without an outer instance. It
     * reaches the editor through getActivity. Its screenerCallAction field only seeds the initial
     * view values, and every later edit goes into the activity's list by index.
     */
    public static class EditFragment extends Fragment {
        private ScreenCallAction screenerCallAction;

        /**
         * Returns null when the fragment is not attached to an EditorScreenerActivity.
         */
        private EventsUseCase getEvents() {
            if (getAct() == null) {
                return null;
            }
            return getAct().getEvents();
        }

        private CircleMenuView getCircleMenuView() {
            if (getAct() == null) {
                return null;
            }
            return getAct().circleMenuView;
        }

        private EditorScreenerActivity getAct() {
            if (getActivity() instanceof EditorScreenerActivity) {
                return (EditorScreenerActivity) getActivity();
            }
            return null;
        }

        /**
         * Wires one page. It returns early when the page is not attached to the editor. The seed
         * action comes from the fragment's saved state if there is one, otherwise from the shared
         * list at index.
         */
        private void getEditorView(View rootView, final int index) {
            final EditorScreenerActivity act = getAct();
            if (act == null) {
                return;
            }
            if (screenerCallAction == null) {
                screenerCallAction = act.screenerCallActionList.get(index);
            }

            EditText title = rootView.findViewById(R.id.edit_title);
            EditText description = rootView.findViewById(R.id.edit_text);
            // A length filter is appended rather than replacing the existing filters. Its limit is
            // the remote config value "max_title_action", narrowed from long to int.
            InputFilter[] editFilters = title.getFilters();
            InputFilter[] newFilters = new InputFilter[editFilters.length + 1];
            System.arraycopy(editFilters, 0, newFilters, 0, editFilters.length);
            newFilters[editFilters.length] = new InputFilter.LengthFilter((int)getAct().remoteUseCase.getLong("max_title_action"));
            title.setFilters(newFilters);
            // Both spinners first get the colors adapter. setupLanguageSpinner later refills the
            // language spinner.
            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.colors, R.layout.spinner_item);
            final Spinner audioSpinner = rootView.findViewById(R.id.edit_audio_spinner);
            final View audioSpinnerLayout = rootView.findViewById(R.id.edit_audio_spinner_layout);
            final Spinner languageSpinner = rootView.findViewById(R.id.edit_language_spinner);
            final TextView assistantTextView = rootView.findViewById(R.id.edit_call_assistant_text);
            audioSpinner.setAdapter(adapter);
            languageSpinner.setAdapter(adapter);
            final LabeledSwitch audioSwitch = rootView.findViewById(R.id.audioSwitch);
            final LabeledSwitch hangupSwitch = rootView.findViewById(R.id.hangupSwitch);
            // The audio spinner row, the assistant text and the audio switch all start hidden.
            audioSpinnerLayout.setVisibility(View.GONE);
            assistantTextView.setVisibility(View.GONE);
            audioSwitch.setVisibility(View.GONE);
            // The tags store the page index, so the hang-up listener can find its action through
            // the toggled view.
            hangupSwitch.setTag(index);
            audioSpinner.setTag(index);
            hangupSwitch.setOn(screenerCallAction.getHangup());
            audioSpinner.setOnItemSelectedListener(null);
            hangupSwitch.setOnToggledListener((toggleableView, isOn) -> {
                    act.screenerCallActionList.get((int)toggleableView.getTag()).setHangup(isOn);
                    act.changed = true;
            });
            InputFilter[] editFilters2 = description.getFilters();
            InputFilter[] newFilters2 = new InputFilter[editFilters2.length + 1];
            System.arraycopy(editFilters2, 0, newFilters2, 0, editFilters2.length);
            // The text length limit comes from the remote config value "max_text_action", the same
            // way as the title limit.
            newFilters2[editFilters2.length] = new InputFilter.LengthFilter((int)getAct().remoteUseCase.getLong("max_text_action"));
            description.setFilters(newFilters2);
            final ImageView imageView = rootView.findViewById(R.id.edit_image);
            imageView.setOnClickListener((v) -> {
                // Remembers which page's image to update when onIconDialogIconSelected receives
                // the chosen icon.
                act.currentIconView = imageView;
                act.getIconUseCase().showDialog();
            });
            setupLanguageSpinner(languageSpinner, screenerCallAction);
            title.setText(screenerCallAction.getTitle());
            description.setText(screenerCallAction.getText());
            audioSpinner.setPopupBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(R.color.call_assistant)));
            languageSpinner.setPopupBackgroundDrawable(new ColorDrawable(getResources()
                    .getColor(R.color.call_assistant)));
            // The wheel's default icon and tint are used only when the index is in range. A custom
            // icon id then overrides them with the call_assistant tint.
            if (index >= 0 && index < getCircleMenuView().getIconResources().size()) {
                imageView.setImageResource(getCircleMenuView().getIconResources().get(index));
            }
            if (index >= 0 && index < getCircleMenuView().getIconTintColorResources().size()) {
                wrapDrawableTint(imageView, getCircleMenuView().getIconTintColorResources().get(index));
            }
            if (screenerCallAction.getIconId() != 0) {
                Drawable d = act.getIconUseCase().getIconDrawable(screenerCallAction.getIconId());
                if (d != null) {
                    imageView.setImageTintList(ColorStateList.valueOf(act.getColor(R.color.call_assistant)));
                    imageView.setImageDrawable(d);
                }
            }
            // When the title loses focus, the wheel label takes the edited title, and the wheel is
            // closed and reopened to redraw it.
            title.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    ScreenCallAction action = act.screenerCallActionList.get(index);
                    if (index < act.circleMenuView.getLabels().size()) {
                        act.circleMenuView.getLabels().get(index).setText(action.getTitle());
                    }
                    act.circleMenuView.close(false);
                    act.circleMenuView.open(true);
                }
            });
            // This watcher is added after the initial setText, so only the user's typing copies
            // the full title into the action and sets changed.
            title.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        ScreenCallAction screenerCallAction
                                = act.screenerCallActionList.get(index);
                        screenerCallAction.setTitle(title.getText().toString());
                        act.changed = true;
                    } catch (Exception e) {
                        Timber.e(e, "Error");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Returning false lets the default editor action still run after the keyboard is
            // hidden.
            title.setOnEditorActionListener((v, actionId, event) -> {
                // If triggered by an enter key, this is the event.
                // If triggered by an "actionId", this is null.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide virtual keyboard.
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            act.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    title.clearFocus();
                }
                return false;
            });


            description.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    act.circleMenuView.close(false);
                    act.circleMenuView.open(true);
                }
            });
            // A trailing newline counts as "done": the text is trimmed, written back and the
            // keyboard is hidden. Writing it back fires this watcher again, but the second pass
            // sees no newline. changed is set only when the text differs. For example, "Hi\n"
            // after a stored "Hi" becomes "Hi" and flags nothing.
            final TextWatcher textWatcher
                    = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        ScreenCallAction screenerCallAction
                                = act.screenerCallActionList.get(index);
                        String previousText = screenerCallAction.getText();
                        String text = description.getText().toString();
                        if (text.endsWith("\n")) {
                            text = text.trim();
                            description.setText(text);
                            InputMethodManager inputMethodManager = (InputMethodManager)
                                    act.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
                            description.clearFocus();
                        }
                        screenerCallAction.setText(text);
                        act.changed |= (previousText == null
                                || !previousText.equals(screenerCallAction.getText()));
                    } catch (Exception e) {
                        Timber.e(e, "Editor error");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            description.addTextChangedListener(textWatcher);
            languageSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            // The language is read from the selected entry's "subText".
                            ScreenCallAction screenerCallAction
                                    = act.screenerCallActionList.get(index);
                            // The spinner reports its first selection after layout; only a new
                            // language counts as a change.
                            String oldLanguage = screenerCallAction.getLanguage();
                            screenerCallAction.setLanguage(getLanguage(languageSpinner));
                            act.changed |= !java.util.Objects.equals(oldLanguage, screenerCallAction.getLanguage());
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // do nothing
                        }
                    });
            audioSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            int previousIndex = (int) audioSpinner.getTag();
                            ScreenCallAction acc = act.screenerCallActionList.get(previousIndex);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // do nothing
                        }
                    });
            // The language row is hidden when the device locale's country matches the network
            // country, ignoring case, and shown otherwise.
            String networkCountry = getTelephonyUseCase().getNetworkCountry(false);
            if (Locale.getDefault().getCountry().equalsIgnoreCase(networkCountry)) {
                rootView.findViewById(R.id.edit_language_spinner_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.change_language_text).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.edit_language_spinner_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.change_language_text).setVisibility(View.VISIBLE);
            }

            // The audio spinner is filled only while the audio switch is on.
            if (audioSwitch.isOn()) {
                act.updateAudioFiles(audioSpinner, screenerCallAction);
            }
        }

        private TelephonyUseCase getTelephonyUseCase() {
            return getAct().telephonyUseCase;
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static EditFragment newInstance(final int sectionNumber) {
            final EditFragment fragment = new EditFragment();
            final Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        private void setupLanguageSpinner(Spinner spinner, ScreenCallAction screenerCallAction) {
            // Fills the spinner with language entries, then selects the one matching the action.
            Utils.setupLanguageSpinner(getActivity(), spinner);
            spinner.setSelection(getLanguage(spinner, screenerCallAction));
        }

        private void wrapDrawableTint(ImageView button, int color) {
            Drawable selectedDrawable = button.getDrawable();
            // Here we wrap the drawable to be able to use setTint
            // that is available on API above 21 only.
            Drawable wrappedDrawable = DrawableCompat.wrap(selectedDrawable);
            DrawableCompat.setTint(wrappedDrawable, color);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater,
                                 final ViewGroup container,
                                 final Bundle savedInstanceState) {
            // Restores this page's seed action from its own saved state.
            if (savedInstanceState != null) {
                screenerCallAction = (ScreenCallAction)
                        savedInstanceState.getSerializable("action");
            }
            final int index = getArguments().getInt("section_number");
            final View rootView = inflater.inflate(R.layout.edit_view_screener, container, false);
            // Any error while wiring the page is logged, and the view is returned as far as it
            // got.
            try {
                getEditorView(rootView, index);
            } catch (final Exception e) {
                getEvents().logError("Editor view error", e);
            }
            return rootView;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            if (screenerCallAction != null) {
                outState.putSerializable("action", screenerCallAction);
            }
        }

        private int getLanguage(Spinner spinner, ScreenCallAction screenerCallAction) {
            // Each spinner item is a map whose "subText" holds a language code. A null or empty
            // language falls back to "en-US", and no match selects position 0. For example,
            // "fr-FR" selects the item whose subText is "fr-FR".
            String lang = screenerCallAction.getLanguage();
            if (lang == null || lang.isEmpty()) {
                lang = "en-US";
            }
            SpinnerAdapter spinnerAdapter = spinner.getAdapter();
            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                Map<String, String> mm = (Map<String, String>) spinnerAdapter.getItem(i);
                String subText = mm.get("subText");
                if (lang.equals(subText)) {
                    return i;
                }
            }
            return 0;
        }

        private String getLanguage(Spinner spinner) {
            // Returns the selected item's "subText".
            int position = spinner.getSelectedItemPosition();
            // No selection gives "none".
            if (position >= 0) {
                Map<String, String> mm = (Map<String, String>) spinner.getAdapter().getItem(position);
                if (mm != null) {
                    return mm.get("subText");
                }
            }
            return "none";
        }


    }

    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        // Hides the progress bar and shows a generic error toast. It returns false, so the error
        // is not reported as handled.
        progressBar.setVisibility(View.GONE);
        UI.showLongToast(this, R.string.unknown_error);
        return false;
    }

    private void onPlayerPrepared(MediaPlayer mediaPlayer1) {
        progressBar.setVisibility(View.GONE);
        // Playback starts only once asynchronous preparation has finished.
        mediaPlayer.start();
    }

    private void onPlayClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_SCREENER_PLAY.INSTANCE);
        playCurrentAction();
    }

    private void onSaveClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_SCREENER_SAVE.INSTANCE);
        try {
            // Writes the whole action list, and the theme if one was loaded or chosen. A thrown
            // error shows a toast and is logged, and the screen finishes either way.
            firebaseStoreUseCase.saveScreenActions(screenerCallActionList);
            if (theme != null) {
                firebaseStoreUseCase.saveTheme(theme);
            }
        } catch (Exception e) {
            UI.showLongToast(this, R.string.error_try_again);
            getEvents().logTraceError("Error saving buttons actions: " + e.getMessage());
        }
        finish();
    }

    private void onCancelClicked(View view) {
        getEvents().logEvent(EventData.EDITOR_SCREENER_CANCEL.INSTANCE);
        // Behaves like back: it confirms only when there are unsaved changes.
        if (changed) {
            confirmClose();
        } else {
            finish();
        }
    }

    private void testAction(final ScreenCallAction action) {
        getEvents().logEvent("test_edit_screener");
        // The voice comes from the "assistant_voice" account setting, with "F" when it is unset.
        // The request runs on a separate thread because it blocks.
        final String voice = BelroNiaClient.getAccountSetting(
                "assistant_voice", "F");
        Utils.startThread(() -> fetchPollyAudio(action, voice));
    }

    private void loadAudioFiles() {
        // Shows the progress bar and starts the loading chain that ends in onScreenActionsLoaded.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        firebaseStoreUseCase.getAudioFiles(false,
                (audioFiles) -> onAudioFilesLoaded(audioFiles));
    }

    public static void newInstance(final Context context) {
        // Opens the editor from any context.
        context.startActivity(new Intent(context, EditorScreenerActivity.class));
    }
}
