/*
 * Drives a phone dialpad screen: digit keys insert characters at the cursor of a number field and
 * play a matching DTMF tone, while the call, video-call and delete buttons act on that field's
 * text. onCreateView fetches the use cases the later handlers rely on, and onActivityCreated binds
 * views and listeners, applies any pending number once and formats the starting text. Every edit
 * passes through checkNumber, and an empty field makes either call button open the contact picker
 * instead of dialing.
 */
package com.belronia.android.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.belronia.android.R;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.video.VideoCallUseCase;
import com.belronia.android.device.audio.AudioUseCase;
import com.belronia.android.feature.data.Feature;
import com.belronia.android.module.di.VideoModule;
import com.belronia.android.ui.base.BaseFragment;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.BoundCallUseCase;

import timber.log.Timber;

public class DialpadFragment extends BaseFragment {
  /**
   * Number to show once the views are bound; onActivityCreated writes it into the field and then
   * clears it.
   */
  private String pendingNumber;
  /**
   * Last text checkNumber wrote into the field, kept so the same formatted value is not applied
   * again.
   */
  private String lastFormattedNumber;
  private EditText text;
  private ImageButton buttonCall;
  private ImageButton videoCallButton;
  private ImageButton buttonDelete;
  private AudioUseCase audioUseCase;
  private VideoModule videoModule;
  private BoundCallUseCase callUseCase;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.phone_full, container, false);

    v.buildLayer();

    // Taken here, before onActivityCreated attaches the handlers that call into them; onPause and
    // onDestroy also depend on audioUseCase being set.
    audioUseCase = getComponentRoot().getAudioUseCase();
    videoModule = getComponentRoot().getVideoModule();
    callUseCase = getBoundComponentRoot().getCallUseCase();

    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    View view = getView();

    buttonCall = view.findViewById(R.id.buttonCall);
    videoCallButton = view.findViewById(R.id.buttonVideoCall);
    buttonDelete = view.findViewById(R.id.buttonDelete);
    text = view.findViewById(R.id.phoneText);

    if (pendingNumber != null) {
      text.setText(pendingNumber);
      text.setSelection(pendingNumber.length());
    }

    if (!getBoundComponentRoot().getFeatureUseCase().isLive(Feature.VIDEO)) {
      videoCallButton.setVisibility(View.GONE);
    }

    pendingNumber = null;

    // The system keyboard is kept from opening on focus, so the on-screen keys are the input path;
    // the focus listener below shows the cursor only while the field has focus.
    text.setShowSoftInputOnFocus(false);
    text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        text.setCursorVisible(hasFocus);
      }
    });

    // afterTextChanged runs for every edit, including the field's own setText calls, so each
    // change is offered to checkNumber for reformatting.
    text.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        checkNumber();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == "" || s == null || count == 0)
          buttonDelete.setVisibility(View.GONE);
        else
          buttonDelete.setVisibility(View.VISIBLE);
      }
    });

    view.findViewById(R.id.button1).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button2).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button3).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button4).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button5).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button6).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button7).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button8).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.button9).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.buttonStar).setOnClickListener(new ButtonClick());
    view.findViewById(R.id.buttonHash).setOnClickListener(new ButtonClick());

    LinearLayout buttonZero = view.findViewById(R.id.button0);
    buttonZero.setOnClickListener(new ButtonClick());
    buttonZero.setLongClickable(true);

    buttonZero.setOnLongClickListener(
        v -> addPlusPrefix(v)
    );

    buttonCall.setOnClickListener(v -> onCallButtonClick(v));

    videoCallButton.setOnClickListener(v -> onVideoCallButtonClick(v));

    buttonDelete.setLongClickable(true);

    buttonDelete.setOnLongClickListener(
        v -> onDeleteLongClick(v)
    );

    buttonDelete.setOnClickListener(v -> onDeleteClick(v));

    supressKeyboard();

    AnimationUtils.applyFadeInAnimation(view.findViewById(R.id.keyboardLayout), 1000);
    // Formats whatever number the field starts with, such as a pending number set before the view
    // existed.
    checkNumber();
  }

  /**
   * Returns true so the long press is consumed. For "123" with the cursor at 3 the field becomes
   * "+123" and the cursor moves to 4, keeping it after the same digit; a number already starting
   * with '+' is left unchanged.
   */
  private boolean addPlusPrefix(View v) {
    AnimationUtils.applyFadeInAnimation(v);
    int cursorPosition = text.getSelectionStart();
    String number = text.getText().toString();

    if (number.length() > 0 && number.charAt(0) == '+') {
      return true;
    }

    text.setText("+" + number);
    text.setSelection(cursorPosition + 1);
    return true;
  }

  private void onCallButtonClick(View v) {
    AnimationUtils.applyFadeInAnimation(v);
    callMobileNumber();
  }

  private void callMobileNumber() {
    if (getActivity() == null)
      return;
    Utils.vibrate(getActivity(), 100);
    String number = text.getText().toString();
    // An empty field opens the contact picker with request code 4 instead of placing a call.
    if (number.length() <= 0) {
      openContacts(4);
    } else {
      Utils.playAssistant(getActivity());
      callUseCase.callNumber(number);
    }
  }

  /**
   * Formats only text that Utils.isValidPhoneNumber accepts. Because setText here fires the text
   * watcher again, the early returns stop the rewrite when the text already equals its pretty form
   * or the value last written; any exception is logged rather than passed to the watcher.
   */
  private void checkNumber() {
    try {
      String originalNumber = text.getText().toString();
      if (!Utils.isValidPhoneNumber(getActivity(), originalNumber))
        return;
      String newText = Utils.getPrettyNumber(getActivity(), originalNumber);
      if (originalNumber.equals(newText) || originalNumber.equals(lastFormattedNumber))
        return;
      text.setText(newText);
      text.setSelection(newText.length());
      lastFormattedNumber = newText;
    } catch (Exception ex) {
      Timber.e(ex, "checkNumber(): Error on text changed");
    }
  }

  private void onVideoCallButtonClick(View v) {
    AnimationUtils.applyFadeInAnimation(v);
    videoCallMobileNumber();
  }

  /**
   * Clears the whole field with a longer 200 ms vibration and returns true so the long press is
   * consumed.
   */
  private boolean onDeleteLongClick(View b) {
    Utils.vibrate(getActivity(), 200);
    text.setText("");
    return true;
  }

  /**
   * Removes the character before the cursor, or the first character when the cursor is at 0.
   * Example: "1234" with the cursor at 2 becomes "134" and the cursor is put back at 1, the same
   * spot; nothing is removed from empty text.
   */
  private void onDeleteClick(View b) {
    Animation animation = new AlphaAnimation(0, 1);
    animation.setDuration(300);
    b.startAnimation(animation);
    Utils.vibrate(getActivity(), 100);
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

    if (!text.getText().toString().isEmpty()) {
      int position = text.getSelectionStart();
      StringBuilder stringBuilder = new StringBuilder(text.getText().toString());

      if (position > 0)
        stringBuilder.deleteCharAt(position - 1);
      else
        stringBuilder.deleteCharAt(0);

      text.setText(stringBuilder.toString());

      if (text.getText().toString().length() > 0 && position > 0)
        text.setSelection(position - 1, position - 1);
    }
  }

  /**
   * The picker is started from the hosting activity, so the chosen phone row comes back through
   * that activity's onActivityResult with the given request code; a failure to start it is logged.
   */
  private void openContacts(int resultCode) {
    Utils.vibrate(getActivity(), 100);
    getEvents().logEvent("open_contacts");
    Intent callIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    try {
      getActivity().startActivityForResult(callIntent, resultCode);
    } catch (Exception ex) {
      Timber.e(ex, "openContacts error");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    audioUseCase.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops any DTMF tone still sounding when the screen leaves the foreground.
    stopTone();
  }

  void onPhoneHungup() {
    text.setText("");
  }

  private void stopTone() {
    audioUseCase.stopDtmfTone();
  }

  private void supressKeyboard() {
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  private void videoCallMobileNumber() {
    if (getActivity() == null)
      return;

    Utils.vibrate(getActivity(), 100);
    String number = text.getText().toString();

    if (number.length() <= 0) {
      openContacts(4);
      return;
    }

    // A video-call use case is obtained from the module on each press, and the call starts only
    // when it reports it can be used; otherwise the press does nothing beyond the vibration.
    VideoCallUseCase videoCallUseCase = videoModule.getVideoCallUseCase().invoke();

    if (videoCallUseCase.getCanUse()) {
      Utils.playAssistant(getActivity());
      videoCallUseCase.startCall(number);
    }
  }

  /**
   * Shared handler for every digit, star and hash key: the character inserted is the view's tag,
   * so each key's tag must hold its symbol, while the view id only selects the tone.
   */
  private class ButtonClick implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      Utils.vibrate(getActivity(), 5);
      int cursorPosition = text.getSelectionStart();
      text.getText().insert(cursorPosition, v.getTag().toString());

      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(text.getWindowToken(), 0);

      text.clearFocus();
      Animation animation = new AlphaAnimation(0, 1);
      animation.setDuration(300);
      v.startAnimation(animation);
      switch (v.getId()) {
        case R.id.button0:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_ZERO);
          break;
        case R.id.button1:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_ONE);
          break;
        case R.id.button2:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_TWO);
          break;
        case R.id.button3:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_THREE);
          break;
        case R.id.button4:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_FOUR);
          break;
        case R.id.button5:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_FIVE);
          break;
        case R.id.button6:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_SIX);
          break;
        case R.id.button7:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_SEVEN);
          break;
        case R.id.button8:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_EIGHT);
          break;
        case R.id.button9:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_NINE);
          break;
        case R.id.buttonHash:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_POUND);
          break;
        case R.id.buttonStar:
          audioUseCase.playDtmfTone(AudioUseCase.Tone.TONE_STAR);
          break;
      }
    }
  }
}
