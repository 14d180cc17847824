package com.belronia.android.voicemail.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.VoicemailContract.Voicemails;

import com.belronia.android.utils.CloseUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Factory of {@link VoicemailProviderHelper}s over the platform voicemail provider.
 */
public final class VoicemailProviderHelpers {

    private static final String[] PROJECTION = {
            Voicemails._ID, Voicemails.NUMBER, Voicemails.DATE, Voicemails.DURATION,
            Voicemails.SOURCE_PACKAGE, Voicemails.SOURCE_DATA, Voicemails.IS_READ,
            Voicemails.HAS_CONTENT};

    private VoicemailProviderHelpers() {
    }

    /**
     * A helper that only sees this package's voicemails (the provider's source uri for the
     * package name).
     */
    public static VoicemailProviderHelper createPackageScopedVoicemailProvider(Context context) {
        return new ProviderHelper(context.getContentResolver(),
                Voicemails.buildSourceUri(context.getPackageName()));
    }

    private static final class ProviderHelper implements VoicemailProviderHelper {
        private final ContentResolver contentResolver;
        private final Uri baseUri;

        ProviderHelper(ContentResolver contentResolver, Uri baseUri) {
            this.contentResolver = contentResolver;
            this.baseUri = baseUri;
        }

        @Override
        public int deleteAll() {
            return contentResolver.delete(baseUri, null, null);
        }

        /**
         * Null when the uri names no voicemail.
         */
        @Override
        public Voicemail findVoicemailByUri(Uri uri) {
            try (Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                return VoicemailImpl.createEmptyBuilder()
                        .setId(cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails._ID)))
                        .setNumber(cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.NUMBER)))
                        .setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DATE)))
                        .setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(Voicemails.DURATION)))
                        .setSourcePackage(cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.SOURCE_PACKAGE)))
                        .setSourceData(cursor.getString(cursor.getColumnIndexOrThrow(Voicemails.SOURCE_DATA)))
                        .setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.IS_READ)) == 1)
                        .setHasContent(cursor.getInt(cursor.getColumnIndexOrThrow(Voicemails.HAS_CONTENT)) == 1)
                        .setUri(uri)
                        .build();
            }
        }

        /**
         * Writes the content, then records its MIME type and marks the voicemail as having
         * content.
         */
        @Override
        public void setVoicemailContent(Uri uri, byte[] content, String mimeType) throws IOException {
            OutputStream out = null;
            try {
                out = contentResolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("No output stream for " + uri);
                }
                out.write(content);
                out.close();
            } finally {
                CloseUtils.closeQuietly(out);
            }
            ContentValues values = new ContentValues();
            values.put(Voicemails.MIME_TYPE, mimeType);
            values.put(Voicemails.HAS_CONTENT, 1);
            contentResolver.update(uri, values, null, null);
        }
    }
}
