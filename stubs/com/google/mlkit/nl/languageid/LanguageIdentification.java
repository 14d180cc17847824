// Stand-in for ML Kit language identification's LanguageIdentification (com.google.mlkit:
// language-id, not served; its on-device model is not available): makes the heuristic
// LanguageIdentifier below.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {

  private LanguageIdentification() {
  }

  public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
    return new LanguageIdentifier(options);
  }
}
