// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): equality and hash of sets.
package com.google.android.gms.internal.mlkit_naturallanguage;

import androidx.annotation.Nullable;

import java.util.Set;

final class zzaf {

  private zzaf() {
  }

  /** Whether the object is a set with the same elements. */
  static boolean zza(Set<?> set, @Nullable Object object) {
    if (set == object) {
      return true;
    }
    if (!(object instanceof Set)) {
      return false;
    }
    Set<?> other = (Set<?>) object;
    try {
      return set.size() == other.size() && set.containsAll(other);
    } catch (NullPointerException | ClassCastException e) {
      return false;
    }
  }

  /** The sum of the elements' hashes, as Set.hashCode() defines it. */
  static int zza(Set<?> set) {
    int hash = 0;
    for (Object element : set) {
      hash += element != null ? element.hashCode() : 0;
    }
    return hash;
  }
}
