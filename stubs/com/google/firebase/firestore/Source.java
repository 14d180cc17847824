// Stand-in for Firestore's Source (firebase-firestore, not served). The stand-in store is local,
// so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
  DEFAULT,
  SERVER,
  CACHE
}
