// Stand-in for the Realtime Database's DataSnapshot (firebase-database, not served): a copy of one
// node's value at the time of an event.
package com.google.firebase.database;

public class DataSnapshot {

  private final String path;
  private final Object value;

  DataSnapshot(String path, Object value) {
    this.path = path;
    this.value = value;
  }

  public String getKey() {
    return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
  }

  /** The node's value: Map, List, String, Long, Double, Boolean, or null when it does not exist. */
  public Object getValue() {
    return value;
  }
}
