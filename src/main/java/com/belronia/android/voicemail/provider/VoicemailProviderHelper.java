/*
 * Voicemail provider operations: bulk delete, lookup by URI, and writing audio bytes to a row.
 */
package com.belronia.android.voicemail.provider;

import android.net.Uri;

import java.io.IOException;

public interface VoicemailProviderHelper {

    int deleteAll();

    Voicemail findVoicemailByUri(Uri uri);

    void setVoicemailContent(Uri uri, byte[] content, String mimeType) throws IOException;

}
