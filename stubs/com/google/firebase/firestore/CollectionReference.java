// Stand-in for Firestore's CollectionReference (firebase-firestore, not served): documents and
// reads of a collection in the stand-in store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference {

  private final FirebaseFirestore firestore;
  private final String path;

  CollectionReference(FirebaseFirestore firestore, String path) {
    this.firestore = firestore;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public DocumentReference document(String documentPath) {
    return new DocumentReference(firestore, FirestoreStore.checkPath(path + "/" + documentPath, false));
  }

  /** Adds a document with an auto-generated id. */
  public Task<DocumentReference> add(Object data) {
    DocumentReference reference = document(FirestoreStore.autoId());
    try {
      firestore.store().set(reference.getPath(), BeanMapper.serializeDocument(data), false);
      return Tasks.forResult(reference);
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  public Task<QuerySnapshot> get() {
    return get(Source.DEFAULT);
  }

  /** The documents directly in this collection, ordered by document id. */
  public Task<QuerySnapshot> get(Source source) {
    return Tasks.forResult(new QuerySnapshot(firestore, firestore.store().list(path)));
  }
}
