// Stand-in for Cloud Firestore's FirebaseFirestore (com.google.firebase:firebase-firestore, not
// served). An in-process document store: documents live in memory and, with persistence enabled
// (the default), in a JSON file in the app's files dir, so what the app saves it reads back after
// a restart. Results are real play-services Tasks.
package com.google.firebase.firestore;

import android.content.Context;

import com.google.firebase.stub.StubApp;

public class FirebaseFirestore {

  private static FirebaseFirestore instance;

  private final Context app;
  private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();
  private FirestoreStore store;

  private FirebaseFirestore(Context app) {
    this.app = app;
  }

  /** One instance per application (a new Application, as in a new test, gets its own). */
  public static synchronized FirebaseFirestore getInstance() {
    Context app = StubApp.context();
    if (instance == null || instance.app != app) {
      instance = new FirebaseFirestore(app);
    }
    return instance;
  }

  public FirebaseFirestoreSettings getFirestoreSettings() {
    return settings;
  }

  /** Like Firestore, settings can only be changed before the instance is first used. */
  public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    if (store != null && settings.isPersistenceEnabled() != this.settings.isPersistenceEnabled()) {
      throw new IllegalStateException(
          "FirebaseFirestore has already been started and its settings can no longer be changed.");
    }
    this.settings = settings;
  }

  public CollectionReference collection(String collectionPath) {
    return new CollectionReference(this, FirestoreStore.checkPath(collectionPath, true));
  }

  synchronized FirestoreStore store() {
    if (store == null) {
      store = new FirestoreStore(settings.isPersistenceEnabled() ? app : null);
    }
    return store;
  }
}
