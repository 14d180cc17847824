// Stand-in for Tapdaq's TapdaqConfig (Tapdaq-BaseSDK, not served): the settings given to
// Tapdaq.initialize. The stand-in shows no ads, so it only keeps them.
package com.tapdaq.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TapdaqConfig {

  private final Map<Integer, List<String>> testDevices = new HashMap<>();
  private STATUS consentStatus = STATUS.UNKNOWN;
  private STATUS ageRestrictedUserStatus = STATUS.UNKNOWN;
  private boolean autoReloadAds;
  private String userId;
  private boolean forwardUserId;

  public void registerTestDevices(int network, List<String> devices) {
    testDevices.put(network, new ArrayList<>(devices));
  }

  public void setConsentStatus(STATUS status) {
    consentStatus = status;
  }

  public void setAgeRestrictedUserStatus(STATUS status) {
    ageRestrictedUserStatus = status;
  }

  public void setAutoReloadAds(boolean autoReload) {
    autoReloadAds = autoReload;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setForwardUserId(boolean forward) {
    forwardUserId = forward;
  }
}
