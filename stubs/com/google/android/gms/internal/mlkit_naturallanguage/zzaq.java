// Stand-in for the unserved ML Kit smart-reply internals (com.google.mlkit:smart-reply,
// obfuscated package mlkit_naturallanguage): the builders of the smart-reply metrics log entries. Plain: the builders only chain, they
// record nothing, since the metrics logger (zzfz) sends nothing here.
package com.google.android.gms.internal.mlkit_naturallanguage;

public final class zzaq {

  private zzaq() {
  }

  /** A log event. */
  public static final class zzad {

    public static zza zzb() {
      return new zza();
    }

    public static final class zza {
      public final zza zza(boolean isOnDevice) {
        return this;
      }

      public final zza zza(zzbc entry) {
        return this;
      }

      public final zza zza(zzbc.zza entry) {
        return this;
      }
    }
  }

  /** A smart-reply log entry. */
  public static final class zzbc {

    public static zzbc zzb() {
      return new zzbc();
    }

    public static zza zza() {
      return new zza();
    }

    public static final class zza {
      public final zza zza(zzaf.zza detectEntry) {
        return this;
      }

      public final zza zza(zzb status) {
        return this;
      }

      public final zza zza(int numCandidates) {
        return this;
      }

      public final zza zzb(int blacklistStatus) {
        return this;
      }

      public final zzbc zzh() {
        return new zzbc();
      }
    }

    /** The outcome of a smart-reply call. */
    public enum zzb {
      NO_ERROR,
      STATUS_SENSITIVE_TOPIC,
      STATUS_QUALITY_THRESHOLDED,
      STATUS_INTERNAL_ERROR,
      STATUS_NOT_SUPPORTED_LANGUAGE
    }
  }

  /** The details of one detection. */
  public static final class zzaf {

    public static zza zza() {
      return new zza();
    }

    public static final class zza {
      public final zza zza(long latencyMs) {
        return this;
      }

      public final zza zza(zzbb error) {
        return this;
      }

      public final zza zza(boolean coldStart) {
        return this;
      }

      public final zza zzb(boolean isNnApiEnabled) {
        return this;
      }

      public final zza zzc(boolean isAccelerated) {
        return this;
      }
    }
  }

  /** A remote config fetch log entry. */
  public static final class zzbg {

    /** The ways a remote config fetch fails. */
    public enum zzb {
      UNKNOWN_ERROR,
      NO_CONNECTION,
      RPC_EXPONENTIAL_BACKOFF_FAILED,
      RPC_RETURNED_MALFORMED_RESULT,
      FILE_READ_RETURNED_MALFORMED_DATA
    }
  }
}
