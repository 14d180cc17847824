// Stand-in for the Firebase Realtime Database's FirebaseDatabase (com.google.firebase:
// firebase-database, not served): one in-process JSON-like tree (maps, lists, strings, numbers,
// booleans) with value listeners, called on the main thread whenever their node changes. Like the
// real client without disk persistence, the tree lasts as long as the process.
package com.google.firebase.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.stub.StubApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

  private static FirebaseDatabase instance;

  private final Context app;
  private final Map<String, Object> root = new HashMap<>();
  private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
  private final Handler mainThread = new Handler(Looper.getMainLooper());

  private FirebaseDatabase(Context app) {
    this.app = app;
  }

  /** One tree per application, as per process (a new Application, as in a new test, starts empty). */
  public static synchronized FirebaseDatabase getInstance() {
    Context app = StubApp.context();
    if (instance == null || instance.app != app) {
      instance = new FirebaseDatabase(app);
    }
    return instance;
  }

  public DatabaseReference getReference(String path) {
    return new DatabaseReference(this, normalize(path));
  }

  static String normalize(String path) {
    StringBuilder normalized = new StringBuilder();
    for (String part : path.split("/")) {
      if (!part.isEmpty()) {
        normalized.append(normalized.length() == 0 ? "" : "/").append(part);
      }
    }
    return normalized.toString();
  }

  synchronized void addListener(String path, ValueEventListener listener) {
    List<ValueEventListener> atPath = listeners.get(path);
    if (atPath == null) {
      atPath = new ArrayList<>();
      listeners.put(path, atPath);
    }
    atPath.add(listener);
    dispatch(path, listener, read(path));
  }

  /** Replaces the node (null removes it) and tells every listener on it, above it or below it. */
  @SuppressWarnings("unchecked")
  synchronized void write(String path, Object value) {
    String[] parts = path.isEmpty() ? new String[0] : path.split("/");
    if (parts.length == 0) {
      root.clear();
      if (value instanceof Map) {
        root.putAll((Map<String, Object>) value);
      }
    } else {
      Map<String, Object> node = root;
      for (int i = 0; i < parts.length - 1; i++) {
        Object child = node.get(parts[i]);
        if (!(child instanceof Map)) {
          child = new HashMap<String, Object>();
          node.put(parts[i], child);
        }
        node = (Map<String, Object>) child;
      }
      if (value == null) {
        node.remove(parts[parts.length - 1]);
      } else {
        node.put(parts[parts.length - 1], value);
      }
    }
    for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
      String listened = entry.getKey();
      if (listened.isEmpty() || path.isEmpty() || listened.equals(path)
          || listened.startsWith(path + "/") || path.startsWith(listened + "/")) {
        Object current = read(listened);
        for (ValueEventListener listener : entry.getValue()) {
          dispatch(listened, listener, current);
        }
      }
    }
  }

  private Object read(String path) {
    Object node = root;
    if (!path.isEmpty()) {
      for (String part : path.split("/")) {
        if (!(node instanceof Map)) {
          return null;
        }
        node = ((Map<?, ?>) node).get(part);
      }
    }
    return TreeValues.copy(node);
  }

  private void dispatch(String path, ValueEventListener listener, Object value) {
    final DataSnapshot snapshot = new DataSnapshot(path, value);
    mainThread.post(() -> {
      synchronized (FirebaseDatabase.this) {
        List<ValueEventListener> atPath = listeners.get(path);
        if (atPath == null || !atPath.contains(listener)) {
          return;
        }
      }
      listener.onDataChange(snapshot);
    });
  }
}
