// Stand-in for Cloud Storage for Firebase's FirebaseStorage (com.google.firebase:firebase-storage,
// not served). Objects are kept as files under the app's files dir (firebase-storage/<path>), and a
// download URL is the file:// URL of that file, which the app can open like any URL.
package com.google.firebase.storage;

import android.content.Context;

import com.google.firebase.stub.StubApp;

import java.io.File;

public class FirebaseStorage {

  private static FirebaseStorage instance;

  private final Context app;
  private final File root;

  private FirebaseStorage(Context app) {
    this.app = app;
    this.root = new File(app.getFilesDir(), "firebase-storage");
  }

  /** One instance per application (a new Application, as in a new test, gets its own). */
  public static synchronized FirebaseStorage getInstance() {
    Context app = StubApp.context();
    if (instance == null || instance.app != app) {
      instance = new FirebaseStorage(app);
    }
    return instance;
  }

  /** A reference to the object at a slash-separated path, such as "42/5f3a...". */
  public StorageReference getReference(String location) {
    String path = location;
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    return new StorageReference(new File(root, path));
  }
}
