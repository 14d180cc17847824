// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply): the
// predictor's answer, a model status (0 ok, 1 sensitive, 2 no good answer, 3 engine error) and the
// reply candidates.
package com.google.mlkit.nl.smartreply.api;

import androidx.annotation.Nullable;

import com.google.android.apps.common.proguard.UsedByNative;

@UsedByNative("predictor_jni.cc")
public class SmartReplyResultNative {

  private final int status;
  @Nullable private final SmartReplyNative[] replies;

  /** An empty result: status 0 and no candidates. */
  public SmartReplyResultNative() {
    this(0, new SmartReplyNative[0]);
  }

  @UsedByNative("predictor_jni.cc")
  public SmartReplyResultNative(int status, @Nullable SmartReplyNative[] replies) {
    this.status = status;
    this.replies = replies;
  }

  /** The model status. */
  public final int zza() {
    return status;
  }

  /** The reply candidates, or null. */
  @Nullable
  public final SmartReplyNative[] zzb() {
    return replies;
  }
}
