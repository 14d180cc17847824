// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the installations client: the installation id and a temporary auth token
// for the remote config fetch, from Firebase Installations of the app's default Firebase app.
package com.google.android.gms.internal.mlkit_naturallanguage;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class zzgm {

  public static final Component<?> zza =
      Component.builder(zzgm.class).factory(container -> new zzgm()).build();

  private volatile String zzb;
  private volatile String zzc;

  /** Gets the installation id and an auth token; IOException when Firebase cannot give them. */
  final void zza() throws IOException, InterruptedException {
    try {
      FirebaseInstallations installations = FirebaseInstallations.getInstance();
      zzb = Tasks.await(installations.getId());
      zzc = Tasks.await(installations.getToken(false)).getToken();
    } catch (ExecutionException | IllegalStateException e) {
      throw new IOException("Firebase installations are not available", e);
    }
  }

  /** The installation id got by zza(). */
  final zzb zzb() {
    return new zzb(zzb);
  }

  /** The auth token got by zza(). */
  final String zzc() {
    return zzc;
  }

  /** An installation id. */
  static final class zzb {
    private final String zza;

    zzb(String installationId) {
      this.zza = installationId;
    }

    final String zza() {
      return zza;
    }
  }
}
