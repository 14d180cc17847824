// Stand-in for Firestore's QueryDocumentSnapshot (firebase-firestore, not served): a document
// returned by a collection read, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

  QueryDocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
    super(firestore, path, data);
  }
}
