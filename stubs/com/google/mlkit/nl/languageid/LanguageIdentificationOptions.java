// Stand-in for ML Kit's LanguageIdentificationOptions (language-id, not served): the executor the
// identification runs on.
package com.google.mlkit.nl.languageid;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LanguageIdentificationOptions {

  private final Executor executor;

  private LanguageIdentificationOptions(Executor executor) {
    this.executor = executor;
  }

  Executor getExecutor() {
    return executor;
  }

  public static class Builder {
    private Executor executor;

    public Builder setExecutor(Executor executor) {
      this.executor = executor;
      return this;
    }

    public LanguageIdentificationOptions build() {
      return new LanguageIdentificationOptions(
          executor != null ? executor : Executors.newSingleThreadExecutor());
    }
  }
}
