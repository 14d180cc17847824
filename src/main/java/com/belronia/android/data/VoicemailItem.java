/*
 * Mutable voicemail record with sender, recipient, date, duration, recording, text, read state and
 * a Belronia voicemail id. Equality and hashing use only that voicemail id. compareTo orders voice
 * items newest first.
 */
package com.belronia.android.data;

import com.belronia.android.common.DateUtil;

public class VoicemailItem implements VoiceItem {

    private boolean selected;
    private long date;
    private String name;
    private String from;
    private Integer duration;
    private String recording;
    private long id;
    private boolean read;
    private long readDate;
    private String text;
    private String to;
    private String voicemailId;
    private String callId;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VoicemailItem))
            return false;
        VoicemailItem other = (VoicemailItem) o;
        // A voicemail whose id is null is never equal to another, even one whose id is also null,
        // so items without an id never merge in a set.
        if (other.voicemailId == null)
            return false;
        return other.voicemailId.equals(voicemailId);
    }

    @Override
    public String getBelroNiaId() {
        return voicemailId;
    }

    public String getCallId() {
        return callId;
    }

    @Override
    public String getAddress() {
        return getFrom();
    }

    @Override
    public long getDate() {
        return date;
    }

    /**
     * Duration is a boxed Integer, so setDuration must be called before this; unboxing null throws
     * NullPointerException.
     */
    @Override
    public int getDuration() {
        return duration;
    }

    public String getFrom() {
        return from;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean getRead() {
        return read;
    }

    public long getReadDate() {
        return readDate;
    }

    @Override
    public String getRecording() {
        return recording;
    }

    public String getText() {
        return text;
    }

    public String getTo() {
        return to;
    }

    /**
     * Returns zero for a null id, which keeps the hash consistent with equals. Set the id before
     * putting the item in a hash-based collection, because changing it changes the hash.
     */
    @Override
    public int hashCode() {
        if (voicemailId == null)
            return 0;
        return voicemailId.hashCode();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setAccount(String account) {
    }

    /**
     * Stores the voicemail id that getBelroNiaId returns and that equals and hashCode use.
     */
    public void setBelroNiaId(String id) {
        this.voicemailId = id;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setExpanded(boolean isExpanded) {
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setReadDate(long readDate) {
        this.readDate = readDate;
    }

    public void setRecording(String recording) {
        this.recording = recording;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "VOICEMAIL " + from + " " + duration + " secs, at time " + DateUtil.INSTANCE.getDateString(date) + ", callId=" + callId;
    }

    /**
     * Reversed date order: with this item at 100 and the other at 200 the result is 1, so the
     * later item sorts first; equal dates give 0.
     */
    @Override
    public int compareTo(VoiceItem other) {
        return other.getDate() > date ? 1 : other.getDate() < date ? -1 : 0;
    }

    @Override
    public String getType() {
        return "voicemail";
    }
}
