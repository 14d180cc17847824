// Stand-in for Tapjoy's Tapjoy (com.tapjoy:tapjoy-android-sdk, not served). No offer wall behind
// it: connect succeeds, and every placement request reports that no content is available
// (onRequestFailure with TJError NO_CONTENT), so isContentAvailable/isContentReady stay false.
// Listeners are called on the main thread after the call returns, as the SDK calls them.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public final class Tapjoy {

  private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
  private static volatile boolean connected;
  private static Activity activity;

  private Tapjoy() {
  }

  public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
      TJConnectListener listener) {
    TapjoyLog.i("Tapjoy", "connect");
    post(() -> {
      connected = true;
      if (listener != null) {
        listener.onConnectSuccess();
      }
    });
    return true;
  }

  public static boolean isConnected() {
    return connected;
  }

  public static void setActivity(Activity current) {
    activity = current;
  }

  public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
    return new TJPlacement(placementName, listener);
  }

  public static void onActivityStart(Activity started) {
    activity = started;
  }

  public static void onActivityStop(Activity stopped) {
    if (activity == stopped) {
      activity = null;
    }
  }

  static void post(Runnable runnable) {
    MAIN_THREAD.post(runnable);
  }
}
