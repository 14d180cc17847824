// Stand-in for Tapdaq's TMAdError (Tapdaq-BaseSDK, not served): why an ad did not load or show.
package com.tapdaq.sdk.common;

public class TMAdError {

  public static final int NOT_INITIALISED = 1000;
  public static final int NO_FILL = 1001;
  public static final int NO_AD_LOADED = 1002;

  private final int errorCode;
  private final String errorMessage;

  public TMAdError(int errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return errorCode + ": " + errorMessage;
  }
}
