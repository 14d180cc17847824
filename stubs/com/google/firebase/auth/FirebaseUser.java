// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth, not served): the stand-in's
// signed-in user. Its ID token is "stub-id-token:<phone number, or uid when it has none>", the
// form the backend stand-in in stubs/backend accepts, valid for one hour.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

  static final String TOKEN_PREFIX = "stub-id-token:";
  private static final long TOKEN_LIFETIME_SECONDS = 3600;

  private final String uid;
  private final String providerId;
  private final String phoneNumber;

  FirebaseUser(String uid, String providerId, String phoneNumber) {
    this.uid = uid;
    this.providerId = providerId;
    this.phoneNumber = phoneNumber;
  }

  @Override
  public String getUid() {
    return uid;
  }

  /** Like Firebase, the user itself is "firebase"; its sign-in providers are in getProviderData(). */
  @Override
  public String getProviderId() {
    return "firebase";
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  /** The stand-in's sign-in screen asks for no picture, so there is none. */
  public Uri getPhotoUrl() {
    return null;
  }

  /** One entry for the provider the user signed in with (none for an unknown provider). */
  public List<? extends UserInfo> getProviderData() {
    List<UserInfo> data = new ArrayList<>();
    if (providerId != null) {
      data.add(new ProviderUserInfo(providerId, uid));
    }
    return data;
  }

  /** A fresh token each time; forceRefresh changes nothing, as nothing is cached. */
  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    String subject = phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : uid;
    long expires = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
    return Tasks.forResult(new GetTokenResult(TOKEN_PREFIX + subject, expires));
  }

  private static final class ProviderUserInfo implements UserInfo {
    private final String providerId;
    private final String uid;

    ProviderUserInfo(String providerId, String uid) {
      this.providerId = providerId;
      this.uid = uid;
    }

    @Override
    public String getUid() {
      return uid;
    }

    @Override
    public String getProviderId() {
      return providerId;
    }
  }
}
