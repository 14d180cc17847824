// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the error kinds of a smart-reply log entry.
package com.google.android.gms.internal.mlkit_naturallanguage;

public enum zzbb {
  NO_ERROR,
  UNKNOWN_ERROR,
  SMART_REPLY_LANG_ID_DETECTAION_FAILURE
}
