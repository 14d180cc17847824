// Part of the Realtime Database stand-in (replaces firebase-database's object mapper, not
// served): turns written objects into tree values the way the Realtime Database does (beans by
// their public getters and fields, numbers as Long or Double, enums by name).
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TreeValues {

  private TreeValues() {
  }

  static Object fromObject(Object value) {
    if (value == null || value instanceof String || value instanceof Boolean
        || value instanceof Long || value instanceof Double) {
      return value;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    if (value instanceof Float) {
      return ((Float) value).doubleValue();
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Map) {
      Map<String, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put(String.valueOf(entry.getKey()), fromObject(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Collection) {
      List<Object> list = new ArrayList<>();
      for (Object item : (Collection<?>) value) {
        list.add(fromObject(item));
      }
      return list;
    }
    if (value.getClass().isArray() || value instanceof Character) {
      throw new IllegalArgumentException("Cannot write a value of type " + value.getClass().getName());
    }
    Map<String, Object> bean = new HashMap<>();
    try {
      for (Method method : value.getClass().getMethods()) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
            || method.getReturnType() == Void.TYPE || method.getDeclaringClass() == Object.class) {
          continue;
        }
        String property = null;
        if (name.startsWith("get") && name.length() > 3) {
          property = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
            && (method.getReturnType() == Boolean.TYPE || method.getReturnType() == Boolean.class)) {
          property = name.substring(2);
        }
        if (property != null) {
          bean.put(property.substring(0, 1).toLowerCase(Locale.US) + property.substring(1),
              fromObject(method.invoke(value)));
        }
      }
      for (Field field : value.getClass().getFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !bean.containsKey(field.getName())) {
          bean.put(field.getName(), fromObject(field.get(value)));
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot write a value of type " + value.getClass().getName(), e);
    }
    return bean;
  }

  /** Deep copy of a tree value, so snapshots never share the stored maps and lists. */
  static Object copy(Object value) {
    if (value instanceof Map) {
      Map<String, Object> copy = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        copy.put((String) entry.getKey(), copy(entry.getValue()));
      }
      return copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object item : (List<?>) value) {
        copy.add(copy(item));
      }
      return copy;
    }
    return value;
  }
}
