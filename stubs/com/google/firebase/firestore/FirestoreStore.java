// Part of the Firestore stand-in (replaces the storage engine of firebase-firestore, not served):
// every document by its full path ("account/42/actions/<id>") with its fields, kept in memory and,
// when persistence is on, written to files/firestore-stub.json after each change.
package com.google.firebase.firestore;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class FirestoreStore {

  private static final String FILE_NAME = "firestore-stub.json";
  private static final String DATE_KEY = "__date";
  private static final String AUTO_ID_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
  private final File file;

  /** Kept in the app's files dir when a context is given, only in memory without one. */
  FirestoreStore(Context context) {
    if (context != null) {
      file = new File(context.getFilesDir(), FILE_NAME);
      load();
    } else {
      file = null;
    }
  }

  /** Checks that a collection path has an odd number of segments and a document path an even one. */
  static String checkPath(String path, boolean collection) {
    if (path == null || path.isEmpty() || path.startsWith("/") || path.endsWith("/")
        || path.contains("//")) {
      throw new IllegalArgumentException("Invalid path: " + path);
    }
    int segments = path.split("/").length;
    if ((segments % 2 == 1) != collection) {
      throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
          + " reference. It has " + segments + " segments: " + path);
    }
    return path;
  }

  static String autoId() {
    StringBuilder id = new StringBuilder(20);
    for (int i = 0; i < 20; i++) {
      id.append(AUTO_ID_CHARS.charAt(RANDOM.nextInt(AUTO_ID_CHARS.length())));
    }
    return id.toString();
  }

  synchronized Map<String, Object> get(String path) {
    Map<String, Object> doc = documents.get(path);
    return doc == null ? null : copyMap(doc);
  }

  /** The documents directly inside a collection, by document path, in id order. */
  synchronized Map<String, Map<String, Object>> list(String collectionPath) {
    String prefix = collectionPath + "/";
    Map<String, Map<String, Object>> result = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, Object>> entry
        : documents.subMap(prefix, prefix + Character.MAX_VALUE).entrySet()) {
      if (entry.getKey().indexOf('/', prefix.length()) < 0) {
        result.put(entry.getKey(), copyMap(entry.getValue()));
      }
    }
    return result;
  }

  synchronized void set(String path, Map<String, Object> data, boolean merge) {
    Map<String, Object> existing = documents.get(path);
    if (merge && existing != null) {
      mergeInto(existing, copyMap(data));
    } else {
      documents.put(path, copyMap(data));
    }
    save();
  }

  synchronized void delete(String path) {
    if (documents.remove(path) != null) {
      save();
    }
  }

  @SuppressWarnings("unchecked")
  private static void mergeInto(Map<String, Object> target, Map<String, Object> source) {
    for (Map.Entry<String, Object> entry : source.entrySet()) {
      Object old = target.get(entry.getKey());
      if (old instanceof Map && entry.getValue() instanceof Map) {
        mergeInto((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
      } else {
        target.put(entry.getKey(), entry.getValue());
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> copyMap(Map<String, Object> map) {
    return (Map<String, Object>) copy(map);
  }

  /** Deep copy, so callers never share the stored maps and lists. */
  private static Object copy(Object value) {
    if (value instanceof Map) {
      HashMap<String, Object> copy = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        copy.put((String) entry.getKey(), copy(entry.getValue()));
      }
      return copy;
    }
    if (value instanceof List) {
      ArrayList<Object> copy = new ArrayList<>();
      for (Object item : (List<?>) value) {
        copy.add(copy(item));
      }
      return copy;
    }
    if (value instanceof Date) {
      return new Date(((Date) value).getTime());
    }
    return value;
  }

  private void load() {
    if (!file.exists()) {
      return;
    }
    try (InputStream in = new FileInputStream(file)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) > 0) {
        bytes.write(buffer, 0, read);
      }
      JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      Iterator<String> paths = root.keys();
      while (paths.hasNext()) {
        String path = paths.next();
        documents.put(path, copyMap(fromJsonObject(root.getJSONObject(path))));
      }
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("Cannot read " + file, e);
    }
  }

  private void save() {
    if (file == null) {
      return;
    }
    try {
      JSONObject root = new JSONObject();
      for (Map.Entry<String, Map<String, Object>> doc : documents.entrySet()) {
        root.put(doc.getKey(), toJson(doc.getValue()));
      }
      File tmp = new File(file.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(root.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (!tmp.renameTo(file)) {
        throw new IOException("Cannot replace " + file);
      }
    } catch (IOException | JSONException e) {
      throw new IllegalStateException("Cannot write " + file, e);
    }
  }

  private static Object toJson(Object value) throws JSONException {
    if (value == null) {
      return JSONObject.NULL;
    }
    if (value instanceof Map) {
      JSONObject json = new JSONObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        json.put((String) entry.getKey(), toJson(entry.getValue()));
      }
      return json;
    }
    if (value instanceof List) {
      JSONArray json = new JSONArray();
      for (Object item : (List<?>) value) {
        json.put(toJson(item));
      }
      return json;
    }
    if (value instanceof Date) {
      return new JSONObject().put(DATE_KEY, ((Date) value).getTime());
    }
    return value;
  }

  private static Map<String, Object> fromJsonObject(JSONObject json) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, fromJson(json.get(key)));
    }
    return map;
  }

  private static Object fromJson(Object value) throws JSONException {
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      JSONObject json = (JSONObject) value;
      if (json.length() == 1 && json.has(DATE_KEY)) {
        return new Date(json.getLong(DATE_KEY));
      }
      return fromJsonObject(json);
    }
    if (value instanceof JSONArray) {
      JSONArray json = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < json.length(); i++) {
        list.add(fromJson(json.get(i)));
      }
      return list;
    }
    if (value instanceof Integer || value instanceof Long) {
      return ((Number) value).longValue();
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    return value;
  }
}
