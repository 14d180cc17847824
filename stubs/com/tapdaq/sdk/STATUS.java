// Stand-in for Tapdaq's STATUS (com.tapdaq.sdk:Tapdaq-BaseSDK, not served): a consent answer.
package com.tapdaq.sdk;

public enum STATUS {
  FALSE,
  TRUE,
  UNKNOWN
}
