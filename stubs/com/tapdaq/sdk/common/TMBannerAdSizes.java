// Stand-in for Tapdaq's TMBannerAdSizes (Tapdaq-BaseSDK, not served): banner sizes in dp.
package com.tapdaq.sdk.common;

public final class TMBannerAdSizes {

  public static final TMBannerAdSizes STANDARD = new TMBannerAdSizes(320, 50);

  public final int width;
  public final int height;

  private TMBannerAdSizes(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
