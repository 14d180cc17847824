// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the remote config options: the Firebase project id and API key the
// fetch uses, taken from the app's Firebase resources (null when the app has none).
package com.google.android.gms.internal.mlkit_naturallanguage;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseOptions;

public final class zzgn {

  @Nullable private final String zza;
  @Nullable private final String zzb;

  private zzgn(@Nullable String projectId, @Nullable String apiKey) {
    this.zza = projectId;
    this.zzb = apiKey;
  }

  static zzgn zza(Context context) {
    FirebaseOptions options = FirebaseOptions.fromResource(context);
    return options == null
        ? new zzgn(null, null)
        : new zzgn(options.getProjectId(), options.getApiKey());
  }

  /** The API key. */
  @Nullable
  final String zzb() {
    return zzb;
  }

  /** The project id. */
  @Nullable
  final String zzc() {
    return zza;
  }
}
