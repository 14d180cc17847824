// Part of the Firestore stand-in (replaces firebase-firestore's CustomClassMapper, not served):
// turns app objects into document values and back the way Firestore does: bean properties from
// public getters (getX/isX -> "x") and public fields, set back through setters or fields on an
// instance made with the no-argument constructor; whole numbers are stored as Long, decimals as
// Double, enums by name, dates as Date, maps and lists element by element.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BeanMapper {

  private BeanMapper() {
  }

  /** A whole document: a map or a bean, never a single value. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> serializeDocument(Object data) {
    Object value = serialize(data);
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException(
          "Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was "
              + (data == null ? "null" : "of type: " + data.getClass().getName()));
    }
    return (Map<String, Object>) value;
  }

  static Object serialize(Object value) {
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
    if (value instanceof Character) {
      throw new IllegalArgumentException("Characters are not supported, please use Strings");
    }
    if (value instanceof Date) {
      return new Date(((Date) value).getTime());
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Map) {
      Map<String, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        if (!(entry.getKey() instanceof String)) {
          throw new IllegalArgumentException("Maps with non-string keys are not supported");
        }
        map.put((String) entry.getKey(), serialize(entry.getValue()));
      }
      return map;
    }
    if (value instanceof Collection) {
      List<Object> list = new ArrayList<>();
      for (Object item : (Collection<?>) value) {
        list.add(serialize(item));
      }
      return list;
    }
    if (value.getClass().isArray()) {
      throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
    }
    return serializeBean(value);
  }

  private static Map<String, Object> serializeBean(Object bean) {
    Map<String, Object> map = new HashMap<>();
    Class<?> type = bean.getClass();
    try {
      for (Method method : type.getMethods()) {
        String property = getterProperty(method);
        if (property != null) {
          map.put(property, serialize(method.invoke(bean)));
        }
      }
      for (Field field : type.getFields()) {
        if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
            && !map.containsKey(field.getName())) {
          map.put(field.getName(), serialize(field.get(bean)));
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Could not serialize object of type " + type.getName(), e);
    }
    return map;
  }

  private static String getterProperty(Method method) {
    if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
        || method.getReturnType() == Void.TYPE || method.isBridge() || method.isSynthetic()
        || method.getDeclaringClass() == Object.class) {
      return null;
    }
    String name = method.getName();
    if (name.startsWith("get") && name.length() > 3) {
      return decapitalize(name.substring(3));
    }
    if (name.startsWith("is") && name.length() > 2
        && (method.getReturnType() == Boolean.TYPE || method.getReturnType() == Boolean.class)) {
      return decapitalize(name.substring(2));
    }
    return null;
  }

  private static String decapitalize(String name) {
    return name.substring(0, 1).toLowerCase(Locale.US) + name.substring(1);
  }

  @SuppressWarnings("unchecked")
  static <T> T convert(Object value, Class<T> type) {
    return (T) deserialize(value, type);
  }

  private static Object deserialize(Object value, Type type) {
    if (type instanceof ParameterizedType) {
      ParameterizedType parameterized = (ParameterizedType) type;
      Class<?> raw = (Class<?>) parameterized.getRawType();
      if (value == null) {
        return null;
      }
      if (Map.class.isAssignableFrom(raw)) {
        Type valueType = parameterized.getActualTypeArguments()[1];
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) expect(value, Map.class, type)).entrySet()) {
          map.put((String) entry.getKey(), deserialize(entry.getValue(), valueType));
        }
        return map;
      }
      if (Collection.class.isAssignableFrom(raw)) {
        Type itemType = parameterized.getActualTypeArguments()[0];
        List<Object> list = new ArrayList<>();
        for (Object item : expect(value, List.class, type)) {
          list.add(deserialize(item, itemType));
        }
        return list;
      }
      return deserialize(value, raw);
    }
    if (type instanceof WildcardType) {
      return deserialize(value, ((WildcardType) type).getUpperBounds()[0]);
    }
    if (type instanceof GenericArrayType || !(type instanceof Class)) {
      throw new IllegalArgumentException("Deserializing to " + type + " is not supported");
    }
    Class<?> cls = (Class<?>) type;
    if (value == null) {
      if (cls.isPrimitive()) {
        throw new IllegalArgumentException("Null value cannot be converted to " + cls);
      }
      return null;
    }
    if (cls == Object.class) {
      return value;
    }
    if (cls == String.class) {
      return expect(value, String.class, cls);
    }
    if (cls == Boolean.class || cls == Boolean.TYPE) {
      return expect(value, Boolean.class, cls);
    }
    if (cls == Long.class || cls == Long.TYPE) {
      return toWhole(value, cls);
    }
    if (cls == Integer.class || cls == Integer.TYPE) {
      long whole = toWhole(value, cls);
      if (whole < Integer.MIN_VALUE || whole > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Numeric value out of 32-bit integer range: " + whole);
      }
      return (int) whole;
    }
    if (cls == Double.class || cls == Double.TYPE) {
      return expect(value, Number.class, cls).doubleValue();
    }
    if (cls == Float.class || cls == Float.TYPE) {
      return expect(value, Number.class, cls).floatValue();
    }
    if (cls == Date.class) {
      return expect(value, Date.class, cls);
    }
    if (cls.isEnum()) {
      String name = expect(value, String.class, cls);
      for (Object constant : cls.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(name)) {
          return constant;
        }
      }
      throw new IllegalArgumentException("Could not find enum value of " + cls.getName() + " for value \"" + name + "\"");
    }
    if (Map.class.isAssignableFrom(cls)) {
      return new HashMap<>(expect(value, Map.class, cls));
    }
    if (Collection.class.isAssignableFrom(cls)) {
      return new ArrayList<>(expect(value, List.class, cls));
    }
    if (cls.isArray()) {
      throw new IllegalArgumentException("Converting to Arrays is not supported, please use Lists instead");
    }
    return deserializeBean(expect(value, Map.class, cls), cls);
  }

  private static long toWhole(Object value, Class<?> cls) {
    Number number = expect(value, Number.class, cls);
    if (number instanceof Double || number instanceof Float) {
      throw new IllegalArgumentException("Failed to convert a value of type java.lang.Double to " + cls.getSimpleName());
    }
    return number.longValue();
  }

  private static <V> V expect(Object value, Class<V> expected, Type target) {
    if (!expected.isInstance(value)) {
      throw new IllegalArgumentException("Failed to convert value of type "
          + value.getClass().getName() + " to " + target);
    }
    return expected.cast(value);
  }

  private static Object deserializeBean(Map<?, ?> map, Class<?> cls) {
    Object bean;
    try {
      Constructor<?> constructor = cls.getDeclaredConstructor();
      constructor.setAccessible(true);
      bean = constructor.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Class " + cls.getName()
          + " does not define a no-argument constructor.", e);
    }
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      String property = (String) entry.getKey();
      try {
        Method setter = findSetter(cls, property);
        if (setter != null) {
          setter.setAccessible(true);
          setter.invoke(bean, deserialize(entry.getValue(), setter.getGenericParameterTypes()[0]));
          continue;
        }
        Field field = findField(cls, property);
        if (field != null) {
          field.setAccessible(true);
          field.set(bean, deserialize(entry.getValue(), field.getGenericType()));
        }
        // Like Firestore, a property the class does not have is skipped.
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Could not set property " + property + " of " + cls.getName(), e);
      }
    }
    return bean;
  }

  private static Method findSetter(Class<?> cls, String property) {
    String name = "set" + property.substring(0, 1).toUpperCase(Locale.US) + property.substring(1);
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == 1
            && !Modifier.isStatic(method.getModifiers()) && !method.isBridge()) {
          return method;
        }
      }
    }
    return null;
  }

  private static Field findField(Class<?> cls, String property) {
    for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers())
            && !Modifier.isTransient(field.getModifiers())) {
          return field;
        }
      }
    }
    return null;
  }
}
