// Stand-in for Tapdaq's TMBannerAdView (Tapdaq-BaseSDK, not served): an empty banner container;
// a load reports that no banner ad is available (see Tapdaq).
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.listeners.TMAdListener;

public class TMBannerAdView extends FrameLayout {

  public TMBannerAdView(Context context) {
    super(context);
  }

  public void load(Activity activity, String placementTag, TMBannerAdSizes size, TMAdListener listener) {
    Tapdaq.getInstance().reportNoFill("banner", placementTag, listener);
  }

  public void destroy(Context context) {
    removeAllViews();
  }
}
