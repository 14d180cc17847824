// Stand-in for Jaeger's StatusBarUtil (com.jaeger.statusbarutil:library, not served):
// setTransparent makes the status bar transparent with the content laid out under it, and lets
// the root views of the content keep clear of it (fitsSystemWindows).
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public final class StatusBarUtil {

  private StatusBarUtil() {
  }

  public static void setTransparent(Activity activity) {
    Window window = activity.getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(Color.TRANSPARENT);
    View decor = window.getDecorView();
    decor.setSystemUiVisibility(decor.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    ViewGroup content = activity.findViewById(android.R.id.content);
    if (content != null) {
      for (int i = 0; i < content.getChildCount(); i++) {
        View child = content.getChildAt(i);
        if (child instanceof ViewGroup) {
          child.setFitsSystemWindows(true);
          ((ViewGroup) child).setClipToPadding(true);
        }
      }
    }
  }
}
