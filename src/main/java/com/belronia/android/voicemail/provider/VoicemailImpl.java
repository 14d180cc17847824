/*
 * Holds one voicemail's fields as a value object assembled through a nested builder. Callers get a
 * builder from createEmptyBuilder, call the setters they need in any order, then call build, which
 * passes every builder field to the private constructor. Fields that were never set stay null, or
 * false for hasContent. Only the source data and URI are exposed through the Voicemail interface;
 * the other fields appear only in toString.
 */
package com.belronia.android.voicemail.provider;

import android.net.Uri;

import java.util.Date;

/**
 * Immutable class that represents a single voicemail.
 */
public final class VoicemailImpl implements Voicemail {

    /**
     * Creates an empty {@link com.belronia.android.voicemail.provider.VoicemailImpl.Builder}.
     *
     * @return a new instance
     */
    public static Builder createEmptyBuilder(){
        return new Builder();
    }

    /**
     * Each build call makes a new instance from the builder's current values, so setter calls made
     * afterwards change only the builder and not voicemails already built.
     */
    public static class Builder {
        /**
         * Boxed types let an unset duration, id, read flag or timestamp stay null; the setters
         * take primitives and box them, so setDuration(30) stores Long 30.
         */
        private Long mBuilderDuration;
        private boolean mBuilderHasContent;
        private Long mBuilderId;
        private Boolean mBuilderIsRead;
        private String mBuilderNumber;
        private String mBuilderSourceData;
        private String mBuilderSourcePackage;
        private Long mBuilderTimestamp;
        private String mBuilderTranscription;
        private Uri mBuilderUri;

        /**
         * Private, so a builder can only be obtained through createEmptyBuilder.
         */
        private Builder() {
        }

        /**
         * The arguments follow the constructor's order: timestamp, number, id, duration, source
         * package, source data, URI, read flag, content flag, transcription.
         */
        public VoicemailImpl build() {
            return new VoicemailImpl(mBuilderTimestamp, mBuilderNumber, mBuilderId, mBuilderDuration,
                    mBuilderSourcePackage, mBuilderSourceData, mBuilderUri, mBuilderIsRead,
                    mBuilderHasContent, mBuilderTranscription);
        }

        public Builder setDuration(long duration) {
            mBuilderDuration = duration;
            return this;
        }

        public Builder setHasContent(boolean hasContent) {
            this.mBuilderHasContent = hasContent;
            return this;
        }

        public Builder setId(long id) {
            mBuilderId = id;
            return this;
        }

        public Builder setIsRead(boolean isRead) {
            mBuilderIsRead = isRead;
            return this;
        }

        public Builder setNumber(String number) {
            this.mBuilderNumber = number;
            return this;
        }

        public Builder setSourceData(String sourceData) {
            this.mBuilderSourceData = sourceData;
            return this;
        }

        public Builder setSourcePackage(String sourcePackage) {
            this.mBuilderSourcePackage = sourcePackage;
            return this;
        }

        public Builder setTimestamp(long timestamp) {
            mBuilderTimestamp = timestamp;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.mBuilderUri = uri;
            return this;
        }

    }

    @Override
    public String getSourceData() {
        return mProviderData;
    }

    @Override
    public Uri getUri(){
        return mUri;
    }

    private final Long mId;
    private final String mNumber;
    private final Long mDuration;
    private final Long mTimestamp;
    /**
     * Holds the value passed to setSourcePackage.
     */
    private final String mSource;
    /**
     * Holds the value passed to setSourceData and is returned by getSourceData.
     */
    private final String mProviderData;
    private final Uri mUri;
    private final Boolean mIsRead;
    private final boolean mHasContent;

    private VoicemailImpl(
            Long timestamp,
            String number,
            Long id,
            Long duration,
            String source,
            String providerData,
            Uri uri,
            Boolean isRead,
            boolean hasContent,
            String transcription) {
        mId = id;
        mNumber = number;
        mDuration = duration;
        mTimestamp = timestamp;
        mSource = source;
        mProviderData = providerData;
        mUri = uri;
        mIsRead = isRead;
        mHasContent = hasContent;
    }

    @Override
    public String toString() {
        // mTimestamp is unboxed for the Date only when set. A voicemail built without
        // setTimestamp shows null here.
        return "VoicemailImpl [mTimestamp=" + mTimestamp + "(" +
                (mTimestamp == null ? null : new Date(mTimestamp)) + "), " +
                "mNumber=" + mNumber + ", mId=" + mId + ", mDuration=" + mDuration + ", " +
                "mSource=" + mSource + ", mProviderData=" + mProviderData + ", mUri=" + mUri +
                ", mIsRead=" + mIsRead + ", mHasContent=" + mHasContent + "]";
    }

}
