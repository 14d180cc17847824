package com.google.android.gms.internal.mlkit_naturallanguage;

import androidx.annotation.Nullable;

import java.util.Date;

/** A holder for the content of a remote config fetch response. */
final class zzhc {

  private zzhc(
      Date fetchTime, int status, zzgy response, @Nullable String etag) {
    this.zza = fetchTime;
    this.zzb = status;
    this.zzc = response;
    this.zzd = etag;
  }

  /**
   * Status 0 marks a present response. The fetch time is taken from the response itself.
   */
  public static zzhc zza(zzgy remoteConfigResponse, String etag) {
    return new zzhc(
        remoteConfigResponse.zzb(),
        /*status=*/ 0,
        remoteConfigResponse,
        etag);
  }

  /**
   * Status 1 marks that no response exists, so the response and etag stay null.
   */
  public static zzhc zza(Date fetchTime) {
    return new zzhc(
        fetchTime, /*status=*/ 1, /*response=*/ null, /*etag=*/ null);
  }

  private final Date zza;

  /** 0 when a response is present, 1 when there is none. */
  private final int zzb;

  /** Null when status is 1. */
  public final zzgy zza() {
    return this.zzc;
  }

  private final zzgy zzc;

  /** Null when status is 1. */
  @Nullable private final String zzd;
}
