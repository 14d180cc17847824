// Stand-in for Tapdaq's TLogLevel (Tapdaq-BaseSDK, not served).
package com.tapdaq.sdk.helpers;

public enum TLogLevel {
  DEBUG,
  INFO,
  WARNING,
  ERROR
}
