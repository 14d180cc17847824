// Stand-in for Firestore's DocumentReference (firebase-firestore, not served): reads and writes
// one document of the stand-in store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

  private final FirebaseFirestore firestore;
  private final String path;

  DocumentReference(FirebaseFirestore firestore, String path) {
    this.firestore = firestore;
    this.path = path;
  }

  public String getId() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public String getPath() {
    return path;
  }

  public CollectionReference collection(String collectionPath) {
    return new CollectionReference(firestore, FirestoreStore.checkPath(path + "/" + collectionPath, true));
  }

  public Task<DocumentSnapshot> get() {
    return get(Source.DEFAULT);
  }

  public Task<DocumentSnapshot> get(Source source) {
    return Tasks.forResult(new DocumentSnapshot(firestore, path, firestore.store().get(path)));
  }

  public Task<Void> set(Object data) {
    return set(data, null);
  }

  public Task<Void> set(Object data, SetOptions options) {
    try {
      firestore.store().set(path, BeanMapper.serializeDocument(data), options != null && options.merge);
      return Tasks.forResult(null);
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }

  /** Deletes this document; like Firestore, its subcollections stay. */
  public Task<Void> delete() {
    firestore.store().delete(path);
    return Tasks.forResult(null);
  }
}
