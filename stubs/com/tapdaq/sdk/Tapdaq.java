// Stand-in for Tapdaq's Tapdaq (Tapdaq-BaseSDK, not served). No ad network behind it: initialize
// succeeds, every load reports that no ad is available (didFailToLoad with TMAdError NO_FILL), no
// placement is ever ready, and a show without a ready ad reports didFailToDisplay. Listeners are
// called on the main thread after the call returns, as the SDK calls them.
package com.tapdaq.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

public class Tapdaq {

  private static Tapdaq instance;

  private final Handler mainThread = new Handler(Looper.getMainLooper());
  private boolean initialised;

  private Tapdaq() {
  }

  public static synchronized Tapdaq getInstance() {
    if (instance == null) {
      instance = new Tapdaq();
    }
    return instance;
  }

  public void initialize(Activity activity, String applicationId, String clientKey,
      TapdaqConfig config, TMInitListener listener) {
    TLog.debug("initialize " + applicationId);
    post(() -> {
      initialised = true;
      if (listener != null) {
        listener.didInitialise();
      }
    });
  }

  public void onTerminate(Activity activity) {
    initialised = false;
  }

  /** The SDK's debugger lists the ad networks it mediates; the stand-in has none to list. */
  public void startTestActivity(Activity activity) {
    TLog.info("Test screen: no ad networks are configured");
  }

  public void loadRewardedVideo(Activity activity, String placementTag, TMAdListener listener) {
    reportNoFill("rewarded video", placementTag, listener);
  }

  public void loadInterstitial(Activity activity, String placementTag, TMAdListener listener) {
    reportNoFill("interstitial", placementTag, listener);
  }

  public void showRewardedVideo(Activity activity, String placementTag, TMAdListener listener) {
    reportNotReady(placementTag, listener);
  }

  public void showInterstitial(Activity activity, String placementTag, TMAdListener listener) {
    reportNotReady(placementTag, listener);
  }

  public boolean isRewardedVideoReady(Activity activity, String placementTag) {
    return false;
  }

  public boolean isInterstitialReady(Activity activity, String placementTag) {
    return false;
  }

  /** Used by TMBannerAdView too: a load before initialize fails as "not initialised". */
  void reportNoFill(String format, String placementTag, TMAdListener listener) {
    post(() -> {
      TMAdError error = initialised
          ? new TMAdError(TMAdError.NO_FILL, "No " + format + " ad available for placement " + placementTag)
          : new TMAdError(TMAdError.NOT_INITIALISED, "Tapdaq is not initialised");
      TLog.debug(error.getErrorMessage());
      if (listener != null) {
        listener.didFailToLoad(error);
      }
    });
  }

  private void reportNotReady(String placementTag, TMAdListener listener) {
    post(() -> {
      if (listener != null) {
        listener.didFailToDisplay(new TMAdError(TMAdError.NO_AD_LOADED, "No ad loaded for placement " + placementTag));
      }
    });
  }

  private void post(Runnable runnable) {
    mainThread.post(runnable);
  }
}
