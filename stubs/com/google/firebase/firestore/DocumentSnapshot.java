// Stand-in for Firestore's DocumentSnapshot (firebase-firestore, not served): a copy of one
// document of the stand-in store, with field reads and POJO mapping (see BeanMapper).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

  private final FirebaseFirestore firestore;
  private final String path;
  private final Map<String, Object> data;

  DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
    this.firestore = firestore;
    this.path = path;
    this.data = data;
  }

  public boolean exists() {
    return data != null;
  }

  public String getId() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public DocumentReference getReference() {
    return new DocumentReference(firestore, path);
  }

  /** The document's fields, or null when the document does not exist. */
  public Map<String, Object> getData() {
    return data;
  }

  /** A field by name or dotted path, or null when it is missing. */
  public Object get(String field) {
    Object value = data;
    for (String part : field.split("\\.")) {
      if (!(value instanceof Map)) {
        return null;
      }
      value = ((Map<?, ?>) value).get(part);
    }
    return value;
  }

  public <T> T get(String field, Class<T> valueType) {
    return BeanMapper.convert(get(field), valueType);
  }

  /** The document mapped onto a class with a no-argument constructor, or null when missing. */
  public <T> T toObject(Class<T> valueType) {
    return data == null ? null : BeanMapper.convert(data, valueType);
  }
}
