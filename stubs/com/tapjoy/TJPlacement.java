// Stand-in for Tapjoy's TJPlacement (tapjoy-android-sdk, not served): a placement whose requests
// report that no content is available (see Tapjoy).
package com.tapjoy;

public class TJPlacement {

  private final String name;
  private final TJPlacementListener listener;
  private TJPlacementVideoListener videoListener;

  TJPlacement(String name, TJPlacementListener listener) {
    this.name = name;
    this.listener = listener;
  }

  public String getName() {
    return name;
  }

  public void setVideoListener(TJPlacementVideoListener videoListener) {
    this.videoListener = videoListener;
  }

  public void requestContent() {
    Tapjoy.post(() -> {
      if (listener == null) {
        return;
      }
      if (!Tapjoy.isConnected()) {
        listener.onRequestFailure(this, new TJError(TJError.NOT_CONNECTED, "Tapjoy is not connected"));
      } else {
        listener.onRequestFailure(this, new TJError(TJError.NO_CONTENT, "No content available for placement " + name));
      }
    });
  }

  /** There is never content to show, so nothing is shown and no callback follows, as in the SDK. */
  public void showContent() {
    TapjoyLog.i("Tapjoy", "showContent: no content for placement " + name);
  }

  public boolean isContentAvailable() {
    return false;
  }

  public boolean isContentReady() {
    return false;
  }
}
