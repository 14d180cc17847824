package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_naturallanguage.zzc;
import com.google.android.gms.internal.mlkit_naturallanguage.zzl;
import com.google.mlkit.nl.smartreply.api.SmartReplyNative;

/** A single Smart Reply suggestion. */
public class SmartReplySuggestion {

  private final String text;

  /* Creates a SmartReplySuggestion from SmartReplyNative. */
  SmartReplySuggestion(@NonNull SmartReplyNative reply) {
    // A null reply fails here with NullPointerException.
    Preconditions.checkNotNull(reply);
    // The text is read once here, and getText never goes back to the native reply.
    this.text = zzl.zza(reply.zza());
    reply.zzb();
  }

  /** Returns the reply text. */
  @NonNull
  public String getText() {
    return text;
  }

  /* Returns a string representation of the item. */
  @Override
  public String toString() {
    return zzc.zza(this).zza("text", this.text).toString();
  }
}
