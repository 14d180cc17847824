package com.google.android.gms.internal.mlkit_naturallanguage;

import androidx.annotation.VisibleForTesting;

/**
 * Common interface for letting the current thread wait, so that tests can replace it.
 */
@VisibleForTesting
public interface zzhu {

  /**
   * Lets the current thread wait for the given time.
   *
   * @param ms the time to wait
   * @throws InterruptedException if any thread has interrupted the current thread.
   */
  void zza(long ms) throws InterruptedException;
}
