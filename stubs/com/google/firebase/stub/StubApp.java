// Stand-in helper (no library counterpart): finds the application Context for the Firebase
// stand-ins in stubs/ (Firestore, Storage, Auth, Realtime Database), whose getInstance() calls
// take no Context.
package com.google.firebase.stub;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public final class StubApp {

  private StubApp() {
  }

  /** The default FirebaseApp's context when one is set up, otherwise the running Application. */
  public static Context context() {
    try {
      return FirebaseApp.getInstance().getApplicationContext();
    } catch (IllegalStateException noDefaultApp) {
      try {
        return (Context) Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("no application context", e);
      }
    }
  }
}
