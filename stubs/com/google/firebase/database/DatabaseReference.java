// Stand-in for the Realtime Database's DatabaseReference (firebase-database, not served): one
// node of the stand-in's in-process tree (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {

  private final FirebaseDatabase database;
  private final String path;

  DatabaseReference(FirebaseDatabase database, String path) {
    this.database = database;
    this.path = path;
  }

  /** Calls the listener with the node's value now and after every change to it. */
  public ValueEventListener addValueEventListener(ValueEventListener listener) {
    database.addListener(path, listener);
    return listener;
  }

  private static long lastPushKey;

  /** A new child with a unique key that sorts by creation time, as the Realtime Database gives. */
  public DatabaseReference push() {
    synchronized (DatabaseReference.class) {
      lastPushKey = Math.max(lastPushKey + 1, System.currentTimeMillis() * 1000);
      return new DatabaseReference(database, path + "/" + lastPushKey);
    }
  }

  /**
   * Writes a value: null, a String, Boolean, number, Map, List, or an object whose getters
   * become its children, as the Realtime Database maps them.
   */
  public Task<Void> setValue(Object value) {
    try {
      database.write(path, TreeValues.fromObject(value));
      return Tasks.forResult(null);
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }
}
