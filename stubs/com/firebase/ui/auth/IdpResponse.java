// Stand-in for FirebaseUI Auth's IdpResponse (firebase-ui-auth, not served): the outcome the
// stand-in's KickoffActivity puts into its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

  static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra_provider";
  static final String EXTRA_ERROR = "com.firebase.ui.auth.extra_error";

  private final String providerType;
  private final Exception error;

  private IdpResponse(String providerType, Exception error) {
    this.providerType = providerType;
    this.error = error;
  }

  /** The response in a sign-in result, or null when the user left the screen without one. */
  public static IdpResponse fromResultIntent(Intent resultIntent) {
    if (resultIntent == null
        || !(resultIntent.hasExtra(EXTRA_PROVIDER) || resultIntent.hasExtra(EXTRA_ERROR))) {
      return null;
    }
    String error = resultIntent.getStringExtra(EXTRA_ERROR);
    return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER),
        error == null ? null : new Exception(error));
  }

  public String getProviderType() {
    return providerType;
  }

  public Exception getError() {
    return error;
  }
}
