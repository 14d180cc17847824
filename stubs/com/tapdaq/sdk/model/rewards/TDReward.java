// Stand-in for Tapdaq's TDReward (Tapdaq-BaseSDK, not served): a verified reward. The stand-in
// never shows an ad, so it never makes one.
package com.tapdaq.sdk.model.rewards;

public class TDReward {

  private final String eventId;
  private final String tag;

  public TDReward(String eventId, String tag) {
    this.eventId = eventId;
    this.tag = tag;
  }

  public String getEventId() {
    return eventId;
  }

  public String getTag() {
    return tag;
  }
}
