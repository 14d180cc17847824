// Stand-in for Zendesk's Logger (com.zendesk:core, not served): the Zendesk stand-ins log to
// logcat (tag "Zendesk") only while it is loggable.
package com.zendesk.logger;

import android.util.Log;

public final class Logger {

  private static volatile boolean loggable;

  private Logger() {
  }

  public static void setLoggable(boolean isLoggable) {
    loggable = isLoggable;
  }

  public static void d(String tag, String message) {
    if (loggable) {
      Log.d(tag, message);
    }
  }
}
