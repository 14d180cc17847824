// Stand-in for Firebase Authentication's UserInfo (firebase-auth, not served): a user's identity
// at one sign-in provider.
package com.google.firebase.auth;

public interface UserInfo {

  String getUid();

  String getProviderId();
}
