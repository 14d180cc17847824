// Stand-in for Firestore's QuerySnapshot (firebase-firestore, not served): the documents of one
// collection read, in document id order.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

  private final List<QueryDocumentSnapshot> documents = new ArrayList<>();

  QuerySnapshot(FirebaseFirestore firestore, Map<String, Map<String, Object>> docs) {
    for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
      documents.add(new QueryDocumentSnapshot(firestore, doc.getKey(), doc.getValue()));
    }
  }

  @Override
  public Iterator<QueryDocumentSnapshot> iterator() {
    return documents.iterator();
  }
}
