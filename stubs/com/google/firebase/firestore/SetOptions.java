// Stand-in for Firestore's SetOptions (firebase-firestore, not served): merge() makes set() write
// only the given fields (nested maps merged field by field) and keep the others.
package com.google.firebase.firestore;

public final class SetOptions {

  private static final SetOptions MERGE = new SetOptions(true);

  final boolean merge;

  private SetOptions(boolean merge) {
    this.merge = merge;
  }

  public static SetOptions merge() {
    return MERGE;
  }
}
