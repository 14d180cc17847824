/*
 * Compares two zzid values through their zzim iterators, so the first differing element decides
 * their order.
 */
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Comparator;

/** Orders {@link zzid}s by their elements in turn, then by {@link zzid#zza()}. */
final class zzif implements Comparator {
  @Override
  public final int compare(Object o, Object o2) {
    zzid first = (zzid) o;
    zzid second = (zzid) o2;
    zzim it = (zzim) first.iterator();
    zzim it2 = (zzim) second.iterator();
    while (it.hasNext() && it2.hasNext()) {
      // Each element is turned into an int by zzid.access$7000; for example, values 3 and 5 give a
      // negative result.
      int itemComparison = Integer.compare(
              zzid.access$7000(it.zza()),
              zzid.access$7000(it2.zza())
      );
      if (itemComparison != 0) {
        return itemComparison;
      }
    }
    // Reached when either iterator runs out with every element equal so far, so zza() values
    // decide, not which sequence is shorter.
    return Integer.compare(first.zza(), second.zza());
  }
}
