/*
 * Callback for a back press; the boolean reports whether the implementer handled it.
 */
package com.belronia.android.ui.main.common;

public interface BackPressListener {
    boolean onBackPressed();
}
