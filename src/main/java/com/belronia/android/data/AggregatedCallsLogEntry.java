/*
 * Presents a group of call log items as one call log entry. Address, Belronia id, call type,
 * internal type and Twilio id come from one representative item. The date is the stored
 * most-recent value, and the name has the group size appended. Duration, id and unread count
 * report zero and the recording is null.
 */
package com.belronia.android.data;

import java.util.List;

/**
 * Holds multiple call log items
 */
public class AggregatedCallsLogEntry extends CallLogItem {

    private CallLogItem callLogItem;
    private List<CallLogItem> calls;
    private long mostRecent;
    private String name;

    public AggregatedCallsLogEntry() {
    }

    /**
     * Two groups are equal when the other has a non-null address equal to this one, both lists
     * have the same size, and every call in this list is found in the other's list, so call order
     * does not matter.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AggregatedCallsLogEntry))
            return false;
        AggregatedCallsLogEntry other = (AggregatedCallsLogEntry) o;
        if (other.getAddress() == null || !other.getAddress().equals(getAddress()))
            return false;

        if (calls.size() != other.calls.size())
            return false;
        for (CallLogItem cli: calls) {
            if (!other.calls.contains(cli))
                return false;
        }

        return true;
    }

    @Override
    public String getAddress() {
        return callLogItem.getAddress();
    }

    @Override
    public String getBelroNiaId() {
        return callLogItem.getBelroNiaId();
    }

    @Override
    public int getCallType() {
        return callLogItem.getCallType();
    }

    public List<CallLogItem> getCalls() {
        return calls;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public long getDate() {
        return mostRecent;
    }

    @Override
    public long getId() {
        return 0;
    }

    @Override
    public InternalType getInternalType() {
        return callLogItem.getInternalType();
    }

    /**
     * Appends the group size to the stored name, so the name "Ann" with three calls gives "Ann
     * (3)".
     */
    @Override
    public String getName() {
        return name + " (" + calls.size() + ")";
    }

    @Override
    public String getRecording() {
        // for aggregated calls just disable playing
        return null;
    }

    @Override
    public String getTwilioCallId() {
        return callLogItem.getTwilioCallId();
    }

    @Override
    public int getUnread() {
        return 0;
    }

    @Override
    public String getType() {
        return "call";
    }

    /**
     * Uses the same address and list size that equals checks, so equal groups hash alike; address
     * null counts as zero, and two calls add 2 to 31 times the address hash.
     */
    @Override
    public int hashCode() {
        String address = getAddress();
        return 31 * (address == null ? 0 : address.hashCode()) + calls.size();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
