// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the smart-reply events the metrics logger is told of.
package com.google.android.gms.internal.mlkit_naturallanguage;

public enum zzbf {
  ON_DEVICE_SMART_REPLY_CREATE,
  ON_DEVICE_SMART_REPLY_DETECT,
  ON_DEVICE_SMART_REPLY_BLACKLIST_UPDATE
}
