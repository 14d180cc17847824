// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply): one reply
// candidate as the native predictor hands it back, its text and its score.
package com.google.mlkit.nl.smartreply.api;

import com.google.android.apps.common.proguard.UsedByNative;

@UsedByNative("predictor_jni.cc")
public class SmartReplyNative {

  private final String text;
  private final float score;

  @UsedByNative("predictor_jni.cc")
  public SmartReplyNative(String text, float score) {
    this.text = text;
    this.score = score;
  }

  /** The reply text. */
  public final String zza() {
    return text;
  }

  /** The reply's score. */
  public final float zzb() {
    return score;
  }
}
