// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): a failed call to the remote config service.
package com.google.android.gms.internal.mlkit_naturallanguage;

public class zzhj extends Exception {

  public zzhj(String message, Throwable cause) {
    super(message, cause);
  }
}
