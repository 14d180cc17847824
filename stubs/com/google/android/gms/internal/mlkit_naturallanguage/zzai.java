// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): an iterator that cannot remove.
package com.google.android.gms.internal.mlkit_naturallanguage;

import java.util.Iterator;

public abstract class zzai<E> implements Iterator<E> {

  protected zzai() {
  }
}
