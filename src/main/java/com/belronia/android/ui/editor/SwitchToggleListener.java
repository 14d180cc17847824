/*
 * Forwards a toggle switch's state change to the owning edit fragment's onAudioToggled, together
 * with the edit text, container, label and spinner captured at construction. One fragment method
 * can then serve several switch rows, each with its own listener instance.
 */
package com.belronia.android.ui.editor;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.angads25.toggle.interfaces.OnToggledListener;
import com.github.angads25.toggle.model.ToggleableView;

public final class SwitchToggleListener implements OnToggledListener {
        public final EditorActivity.EditFragment fragment;
        public final EditText editText;
        public final View container;
        public final TextView label;
        public final Spinner spinner;

        public SwitchToggleListener(EditorActivity.EditFragment editFragment, EditText editText, View container, TextView label, Spinner spinner) {
            this.fragment = editFragment;
            this.editText = editText;
            this.container = container;
            this.label = label;
            this.spinner = spinner;
        }

        @Override
        public final void onSwitched(ToggleableView toggleableView, boolean isOn) {
            // The captured views go first and the toggled view and its new state last, matching
            // onAudioToggled's parameter order.
            this.fragment.onAudioToggled(this.editText, this.container, this.label, this.spinner, toggleableView, isOn);
        }
    }
