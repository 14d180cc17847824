// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase:firebase-auth, not
// served). No sign-in service: the user signed in through the FirebaseUI stand-in's screen
// (com.firebase.ui.auth.KickoffActivity) is kept in the app's shared preferences, so it stays
// signed in across restarts until signOut().
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.stub.StubApp;

public class FirebaseAuth {

  private static final String PREFS = "firebase_auth_stub";
  private static FirebaseAuth instance;

  private final Context app;
  private final SharedPreferences prefs;

  private FirebaseAuth(Context app) {
    this.app = app;
    this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** One instance per application (a new Application, as in a new test, gets its own). */
  public static synchronized FirebaseAuth getInstance() {
    Context app = StubApp.context();
    if (instance == null || instance.app != app) {
      instance = new FirebaseAuth(app);
    }
    return instance;
  }

  /** The signed-in user, or null. */
  public FirebaseUser getCurrentUser() {
    String uid = prefs.getString("uid", null);
    if (uid == null) {
      return null;
    }
    return new FirebaseUser(uid, prefs.getString("provider", null), prefs.getString("phone", null));
  }

  /**
   * Stand-in plumbing, called by the FirebaseUI stand-in's sign-in screen: records the user it
   * signed in (the real FirebaseUI signs in through a credential instead).
   */
  public FirebaseUser signInStubUser(String uid, String providerId, String phoneNumber) {
    prefs.edit()
        .putString("uid", uid)
        .putString("provider", providerId)
        .putString("phone", phoneNumber)
        .commit();
    return getCurrentUser();
  }

  public void signOut() {
    prefs.edit().clear().commit();
  }
}
