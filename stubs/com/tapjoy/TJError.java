// Stand-in for Tapjoy's TJError (tapjoy-android-sdk, not served): a request error, with public
// code and message fields as in the SDK.
package com.tapjoy;

public class TJError {

  public static final int NOT_CONNECTED = -1;
  public static final int NO_CONTENT = 204;

  public final int code;
  public final String message;

  public TJError(int code, String message) {
    this.code = code;
    this.message = message;
  }
}
