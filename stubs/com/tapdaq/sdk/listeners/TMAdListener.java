// Stand-in for Tapdaq's TMAdListener (Tapdaq-BaseSDK, not served): ad callbacks, empty unless
// overridden.
package com.tapdaq.sdk.listeners;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.rewards.TDReward;

public class TMAdListener {

  public void didLoad() {
  }

  public void didFailToLoad(TMAdError error) {
  }

  public void didFailToRefresh(TMAdError error) {
  }

  public void willDisplay() {
  }

  public void didFailToDisplay(TMAdError error) {
  }

  public void didClick() {
  }

  public void didClose() {
  }

  public void didComplete() {
  }

  public void didVerify(TDReward reward) {
  }

  public void didRewardFail(TMAdError error) {
  }

  public void onUserDeclined() {
  }
}
