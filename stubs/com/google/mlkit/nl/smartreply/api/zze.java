// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply): builder of
// the SmartReplyOptions a suggest call uses; by default up to three replies, as ML Kit suggests.
package com.google.mlkit.nl.smartreply.api;

public final class zze {

  /** Builds the options. */
  public final SmartReplyOptions zza() {
    return new SmartReplyOptions(3);
  }
}
