// Stand-in for Tapdaq's TLog (Tapdaq-BaseSDK, not served): the SDK's log, to logcat under the tag
// "Tapdaq", from the level set here (INFO unless changed).
package com.tapdaq.sdk.helpers;

import android.util.Log;

public final class TLog {

  private static final String TAG = "Tapdaq";
  private static volatile TLogLevel level = TLogLevel.INFO;

  private TLog() {
  }

  public static void setLoggingLevel(TLogLevel newLevel) {
    level = newLevel;
  }

  public static void debug(String message) {
    if (level.compareTo(TLogLevel.DEBUG) <= 0) {
      Log.d(TAG, message);
    }
  }

  public static void info(String message) {
    if (level.compareTo(TLogLevel.INFO) <= 0) {
      Log.i(TAG, message);
    }
  }
}
