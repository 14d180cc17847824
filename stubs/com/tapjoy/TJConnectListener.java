// Stand-in for Tapjoy's TJConnectListener (tapjoy-android-sdk, not served).
package com.tapjoy;

public interface TJConnectListener {

  void onConnectSuccess();

  void onConnectFailure();
}
