// Stand-in for Firebase Authentication's GetTokenResult (firebase-auth, not served): an ID token
// and its expiry in seconds since the epoch, as Firebase reports it.
package com.google.firebase.auth;

public class GetTokenResult {

  private final String token;
  private final long expirationTimestamp;

  GetTokenResult(String token, long expirationTimestamp) {
    this.token = token;
    this.expirationTimestamp = expirationTimestamp;
  }

  public String getToken() {
    return token;
  }

  public long getExpirationTimestamp() {
    return expirationTimestamp;
  }
}
