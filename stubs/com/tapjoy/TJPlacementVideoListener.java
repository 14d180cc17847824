// Stand-in for Tapjoy's TJPlacementVideoListener (tapjoy-android-sdk, not served).
package com.tapjoy;

public interface TJPlacementVideoListener {

  void onVideoStart(TJPlacement placement);

  void onVideoError(TJPlacement placement, String message);

  void onVideoComplete(TJPlacement placement);
}
