package com.belronia.android.data;

/**
 * A conversation entry that carries a recording and a duration and can be sorted.
 */
public interface VoiceItem extends ConversationItem, Comparable<VoiceItem> {

    String getBelroNiaId();
    int getDuration();
    String getRecording();
}
