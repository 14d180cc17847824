// Stand-in for ML Kit's LanguageIdentifier (language-id, not served; its model is not available).
// A small heuristic instead of the model: the script of the letters decides (Cyrillic "ru", Greek
// "el", Arabic "ar", Hebrew "iw", Devanagari "hi", Thai "th", Hangul "ko", kana "ja", Han "zh");
// Latin text is scored on common words of en/es/fr/de/it/pt/nl and is "en" unless another of them
// scores higher; text without letters is "und", as ML Kit answers when it cannot tell.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageIdentifier implements java.io.Closeable {

  static final String UNDETERMINED_LANGUAGE_TAG = "und";

  private static final String[] LATIN_LANGUAGES = {"en", "es", "fr", "de", "it", "pt", "nl"};
  private static final String[][] COMMON_WORDS = {
      {"the", "and", "you", "is", "to", "of", "it", "that", "what", "are", "i", "me", "my", "this",
          "can", "yes", "no", "please", "thanks", "call", "will", "not", "have", "with", "be"},
      {"el", "la", "de", "que", "y", "en", "los", "es", "por", "un", "una", "para", "con", "no",
          "si", "gracias", "hola", "pero", "mi", "tu", "estoy", "quien"},
      {"le", "la", "de", "et", "les", "des", "est", "je", "vous", "pas", "que", "un", "une", "oui",
          "non", "merci", "bonjour", "pour", "avec", "qui", "suis"},
      {"der", "die", "das", "und", "ist", "ich", "nicht", "sie", "es", "ein", "eine", "ja", "nein",
          "danke", "hallo", "mit", "wer", "bin", "zu", "auf"},
      {"il", "di", "che", "e", "la", "non", "sono", "un", "una", "per", "grazie", "ciao", "si",
          "chi", "sei", "come", "mi", "ti", "con", "questo"},
      {"o", "de", "que", "e", "do", "da", "em", "um", "uma", "para", "com", "obrigado", "obrigada",
          "sim", "nao", "não", "voce", "você", "quem", "olá", "ola"},
      {"de", "het", "een", "en", "is", "ik", "niet", "je", "dat", "wat", "ja", "nee", "dank",
          "hallo", "met", "wie", "ben", "zijn", "voor"},
  };
  private static final Set<String>[] WORD_SETS = wordSets();

  private final LanguageIdentificationOptions options;
  private volatile boolean closed;

  LanguageIdentifier(LanguageIdentificationOptions options) {
    this.options = options;
  }

  @SuppressWarnings("unchecked")
  private static Set<String>[] wordSets() {
    Set<String>[] sets = new Set[COMMON_WORDS.length];
    for (int i = 0; i < COMMON_WORDS.length; i++) {
      sets[i] = new HashSet<>(Arrays.asList(COMMON_WORDS[i]));
    }
    return sets;
  }

  /** The BCP-47 tag of the text's language, or "und"; runs on the options' executor. */
  public Task<String> identifyLanguage(String text) {
    if (closed) {
      return Tasks.forException(new IllegalStateException("LanguageIdentifier is closed"));
    }
    return Tasks.call(options.getExecutor(), () -> identify(text));
  }

  @Override
  public void close() {
    closed = true;
  }

  static String identify(String text) {
    int latin = 0;
    int[] scripts = new int[9];
    String[] scriptTags = {"ru", "el", "ar", "iw", "hi", "th", "ko", "ja", "zh"};
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      i += Character.charCount(cp);
      if (!Character.isLetter(cp)) {
        continue;
      }
      Character.UnicodeScript script = Character.UnicodeScript.of(cp);
      switch (script) {
        case LATIN: latin++; break;
        case CYRILLIC: scripts[0]++; break;
        case GREEK: scripts[1]++; break;
        case ARABIC: scripts[2]++; break;
        case HEBREW: scripts[3]++; break;
        case DEVANAGARI: scripts[4]++; break;
        case THAI: scripts[5]++; break;
        case HANGUL: scripts[6]++; break;
        case HIRAGANA: case KATAKANA: scripts[7]++; break;
        case HAN: scripts[8]++; break;
        default: break;
      }
    }
    // Japanese text mixes kana with Han, so any kana makes it Japanese.
    if (scripts[7] > 0) {
      scripts[7] += scripts[8];
      scripts[8] = 0;
    }
    int best = -1;
    for (int i = 0; i < scripts.length; i++) {
      if (scripts[i] > 0 && (best < 0 || scripts[i] > scripts[best])) {
        best = i;
      }
    }
    if (best >= 0 && scripts[best] > latin) {
      return scriptTags[best];
    }
    if (latin == 0) {
      return UNDETERMINED_LANGUAGE_TAG;
    }
    int[] scores = new int[LATIN_LANGUAGES.length];
    for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
      for (int l = 0; l < WORD_SETS.length; l++) {
        if (WORD_SETS[l].contains(word)) {
          scores[l]++;
        }
      }
    }
    int winner = 0;
    for (int l = 1; l < scores.length; l++) {
      if (scores[l] > scores[winner]) {
        winner = l;
      }
    }
    return LATIN_LANGUAGES[winner];
  }
}
