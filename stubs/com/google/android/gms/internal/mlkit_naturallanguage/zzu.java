// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): an immutable list.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.AbstractList;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

public class zzu<E> extends AbstractList<E> implements RandomAccess {

  private static final zzu<Object> zza = new zzu<>(new Object[0]);

  private final Object[] zzb;

  zzu(Object[] elements) {
    zzb = elements;
  }

  /** The empty list. */
  @SuppressWarnings("unchecked")
  public static <E> zzu<E> zzf() {
    return (zzu<E>) zza;
  }

  /** A builder. */
  public static <E> zzt<E> zzg() {
    return new zzt<>();
  }

  /** A list of a copy of the elements; none may be null. */
  public static <E> zzu<E> zza(Object[] elements) {
    Object[] copy = elements.clone();
    for (Object element : copy) {
      zzm.zza(element);
    }
    return new zzu<>(copy);
  }

  public static <E> zzu<E> zza(E e1, E e2, E e3) {
    return zza(new Object[] {e1, e2, e3});
  }

  public static <E> zzu<E> zza(E e1, E e2, E e3, E e4, E e5, E e6) {
    return zza(new Object[] {e1, e2, e3, e4, e5, e6});
  }

  @Override
  @SuppressWarnings("unchecked")
  public E get(int index) {
    return (E) zzb[index];
  }

  @Override
  public int size() {
    return zzb.length;
  }

  @Override
  public zzai<E> iterator() {
    return new zzai<E>() {
      private int index;

      @Override
      public boolean hasNext() {
        return index < zzb.length;
      }

      @Override
      public E next() {
        if (index >= zzb.length) {
          throw new NoSuchElementException();
        }
        return get(index++);
      }
    };
  }

  /** Copies the elements into dst from offset on; returns the offset after them. */
  int zza(Object[] dst, int offset) {
    System.arraycopy(zzb, 0, dst, offset, zzb.length);
    return offset + zzb.length;
  }
}
