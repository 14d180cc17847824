/*
 * Immutable record of a blocked call (number, time and block type), plus a matching id that can be
 * changed after creation.
 */
package com.belronia.android.data;

import com.belronia.android.common.DateUtil;

import java.io.Serializable;

public class BlockedCallItem implements Serializable {

    public enum Type {
        UNKNOWN,
        BLOCKED,
        SPAM;

        /**
         * Maps a stored ordinal back to its constant by scanning values(), so 2 gives SPAM; an
         * ordinal with no constant, such as 7 or -1, falls back to UNKNOWN.
         */
        public static Type from(int ordinal) {
            for (Type type : values()) {
                if (type.ordinal() == ordinal)
                    return type;
            }
            return UNKNOWN;
        }
    }

    private final long id;
    private final String number;
    private final long date;
    private final Type type;
    /**
     * The only non-final field; setMatchingId changes it after construction.
     */
    private long matchingId;

    public BlockedCallItem(long id, String number, long date, Type type, long matching) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.type = type;
        this.matchingId = matching;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public long getMatchingId() {
        return matchingId;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSpam() {
        return type == Type.SPAM;
    }

    public void setMatchingId(long matchingId) {
        this.matchingId = matchingId;
    }

    /**
     * Prints the date through DateUtil rather than as raw milliseconds.
     */
    @Override
    public String toString() {
        return "BlockedCallItem{" +
                "number='" + number + '\'' +
                ", date=" + DateUtil.INSTANCE.getDateString(date) +
                ", type=" + type +
                ", matchingId=" + matchingId +
                '}';
    }
}
