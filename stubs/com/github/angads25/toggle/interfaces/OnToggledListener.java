// Stand-in for angads25 toggle's OnToggledListener (com.github.angads25:toggle, not served).
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.model.ToggleableView;

public interface OnToggledListener {

  void onSwitched(ToggleableView toggleableView, boolean isOn);
}
