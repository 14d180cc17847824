// Stand-in for angads25 toggle's ToggleableView (com.github.angads25:toggle, not served): a View
// with an on/off state and a listener told when a tap switches it.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public abstract class ToggleableView extends View {

  protected boolean isOn;
  protected OnToggledListener onToggledListener;

  public ToggleableView(Context context) {
    super(context);
  }

  public ToggleableView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ToggleableView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public boolean isOn() {
    return isOn;
  }

  /** Sets the state without telling the listener, as in the library. */
  public void setOn(boolean on) {
    isOn = on;
    invalidate();
  }

  public void setOnToggledListener(OnToggledListener listener) {
    onToggledListener = listener;
  }
}
