// Stand-in for Tapjoy's TapjoyLog (tapjoy-android-sdk, not served): info lines to logcat.
package com.tapjoy;

import android.util.Log;

public final class TapjoyLog {

  private TapjoyLog() {
  }

  public static void i(String tag, String message) {
    Log.i(tag, message);
  }
}
