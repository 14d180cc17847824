package com.belronia.android.voicemail.provider;

import android.net.Uri;

/**
 * Represents a voicemail.
 */
public interface Voicemail {

    /**
     * The string representation of data specific to this source.
     */
    String getSourceData();

    /**
     * For VoicemailImpl this stays null unless the builder set it.
     */
    Uri getUri();
}
