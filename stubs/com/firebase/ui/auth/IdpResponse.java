// Stand-in for FirebaseUI Auth's IdpResponse (firebase-ui-auth, not served): the outcome the
// stand-in's KickoffActivity puts into its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

  static final String EXTRA_PROVIDER = "com.firebase.ui.auth.extra_provider";

  private final String providerType;

  private IdpResponse(String providerType) {
    this.providerType = providerType;
  }

  /** The response in a sign-in result, or null when the user left the screen without one. */
  public static IdpResponse fromResultIntent(Intent resultIntent) {
    if (resultIntent == null || !resultIntent.hasExtra(EXTRA_PROVIDER)) {
      return null;
    }
    return new IdpResponse(resultIntent.getStringExtra(EXTRA_PROVIDER));
  }

  public String getProviderType() {
    return providerType;
  }

  /** The stand-in's screen answers only when the sign-in worked, so there is never an error. */
  public Exception getError() {
    return null;
  }
}
