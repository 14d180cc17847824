// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): an immutable string of bytes.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.NoSuchElementException;

public class zzid implements Iterable<Byte> {

  private final byte[] zza;

  zzid(byte[] bytes) {
    zza = bytes.clone();
  }

  /** The number of bytes. */
  public final int zza() {
    return zza.length;
  }

  @Override
  public zzim iterator() {
    return new zzim() {
      private int index;

      @Override
      public boolean hasNext() {
        return index < zza.length;
      }

      @Override
      public byte zza() {
        if (index >= zza.length) {
          throw new NoSuchElementException();
        }
        return zza[index++];
      }

      @Override
      public Byte next() {
        return zza();
      }
    };
  }

  /** The byte as an unsigned value, 0 to 255. */
  static int access$7000(byte value) {
    return value & 0xFF;
  }
}
