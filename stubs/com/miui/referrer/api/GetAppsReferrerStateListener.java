// Stand-in for the listener type of Xiaomi's GetApps install-referrer library (not served). The
// AppsFlyer SDK links a class against it when it starts; on a plain JVM (Robolectric) a missing
// interface fails that link, where Android's verifier would only soft-fail. The library's client
// itself is left out, so the SDK finds no GetApps referrer service, as on a device without it.
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
  void onGetAppsReferrerSetupFinished(int responseCode);

  void onGetAppsServiceDisconnected();
}
