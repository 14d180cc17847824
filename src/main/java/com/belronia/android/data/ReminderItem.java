/*
 * Call log entry of type "reminder" that starts with zero duration, NORMAL internal type and call
 * type 99, and carries its own call id.
 */
package com.belronia.android.data;

public class ReminderItem extends CallLogItem {

    private String callId;

    public ReminderItem() {
        setDuration(0);
        setInternalType(InternalType.NORMAL);
        setCallType(99);
    }

    /**
     * Equality and hashCode use only the id, so two reminders with the same id match whatever
     * their call ids.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReminderItem))
            return false;
        return getId() == ((ReminderItem) o).getId();
    }

    public String getCallId() {
        return callId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    @Override
    public String getType() {
        return "reminder";
    }
}
