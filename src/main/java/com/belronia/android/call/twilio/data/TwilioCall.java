/*
 * Holds the state of one voice call: either the SDK Call or CallInvite, its identifiers,
 * conference naming, hold and answer flags, and a transcript of messages kept sorted by time. The
 * call and invite setters leave at most one of the two set and take the call sid from whichever
 * one is set. Equality picks the first identifier that both calls have, and the hash is constant
 * so that such matches still work in hash collections.
 */
package com.belronia.android.call.twilio.data;

import com.belronia.android.utils.SimpleMD5;
import com.belronia.android.utils.Utils;
import com.twilio.voice.Call;
import com.twilio.voice.CallInvite;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class TwilioCall implements Serializable {

    /**
     * Wall-clock milliseconds at construction.
     */
    private final long created;
    /**
     * A Vector, so single operations are synchronized; addMessage also locks the call itself while
     * it searches and sorts.
     */
    private final List<CallMessage> messages = new Vector<>();
    private String callSid;
    private String parentCallSid;
    private String callIdentifier;
    private boolean conference;
    private String conferenceId;
    private String conferenceName;
    private String contact;
    private Call call;
    private CallInvite callInvite;
    private boolean onHold;
    private boolean answered;
    private String hangupMode;
    private String callAction;
    private String language;
    /**
     * Identifier-only call: it has no Call, sid or conference name until a contact or call is set.
     */
    public TwilioCall(String callIdentifier) {
        this.created = System.currentTimeMillis();
        this.callIdentifier = callIdentifier;
    }

    /**
     * The call and contact must be non-null: the sid is read from the call and the conference name
     * from the contact's hash.
     */
    public TwilioCall(Call call, String contact) {
        this.created = System.currentTimeMillis();
        this.call = call;
        this.callSid = call.getSid();
        this.contact = contact;
        generateConferenceCallName();
    }

    /**
     * Adds the contact's hash to the current time as a long; e.g. hash 12 at time 1000 gives the
     * MD5 of "1012". If MD5 throws, the raw number string is used. Because the time is included,
     * every regeneration yields a new name.
     */
    private void generateConferenceCallName() {
        try {
            conferenceName = SimpleMD5.MD5(String.valueOf(contact.hashCode() + System.currentTimeMillis()));
        } catch (Exception e) {
            conferenceName = String.valueOf(contact.hashCode() + System.currentTimeMillis());
        }
    }

    /**
     * If a non-empty id matches an existing message, only its text is replaced; otherwise the
     * message is appended and the list re-sorted. Messages with empty ids are always appended.
     */
    public synchronized void addMessage(String text, String id, long time, boolean assistant) {
        for (CallMessage message : messages) {
            if (!Utils.isEmpty(id) && !Utils.isEmpty(message.getId()) && id.equals(message.getId())) {
                message.setText(text);
                return;
            }
        }
        messages.add(new CallMessage(text, id, time, assistant));
        // Sorts by ascending time; the sort is stable, so messages with equal times keep insertion
        // order.
        Collections.sort(messages, (o1, o2) -> (int) (o1.time - o2.time));

    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TwilioCall)) return false;
        TwilioCall t = (TwilioCall) o;
        if (!Utils.isEmpty(callIdentifier) && !Utils.isEmpty(t.callIdentifier)) {
            return callIdentifier.equals(t.callIdentifier);
        } else if (!Utils.isEmpty(contact) && !Utils.isEmpty(t.contact)) {
            return contact.equals(t.contact);
        } else if (!Utils.isEmpty(parentCallSid) && !Utils.isEmpty(t.parentCallSid)) {
            return parentCallSid.equals(t.parentCallSid);
        } else if (!Utils.isEmpty(callSid) && !Utils.isEmpty(t.callSid)) {
            return callSid.equals(t.callSid);
        } else {
            return false;
        }
    }

    public Call getCall() {
        return call;
    }

    public String getCallAction() {
        return callAction;
    }

    public String getCallIdentifier() {
        return callIdentifier;
    }

    public CallInvite getCallInvite() {
        return callInvite;
    }

    public String getCallSid() {
        return callSid;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public String getContact() {
        return contact;
    }

    public long getCreated() {
        return created;
    }

    public String getHangupMode() {
        return hangupMode;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the live list, so callers see later additions and edits.
     */
    public List<CallMessage> getMessages() {
        return messages;
    }

    public String getParentCallSid() {
        return parentCallSid;
    }

    /**
     * One value for all calls: equals may match two calls on any one of its identifiers, so no
     * single field can give equal calls the same hash.
     */
    @Override
    public int hashCode() {
        return -1;
    }

    public boolean isAnswered() {
        return answered;
    }

    /**
     * These state checks are false while only an invite is held, since the call is null then.
     */
    public boolean isConnected() {
        return call != null && Call.State.CONNECTED.equals(call.getState());
    }

    public boolean isConnecting() {
        return call != null && Call.State.CONNECTING.equals(call.getState());
    }

    public boolean isOnHold() {
        return onHold;
    }

    public boolean isRinging() {
        return call != null && Call.State.RINGING.equals(call.getState());
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /**
     * A non-null call replaces any invite and supplies the sid; null clears the call but keeps the
     * invite and the sid.
     */
    public void setCall(Call call) {
        this.call = call;
        if (call != null) {
            this.callInvite = null;
            this.callSid = call.getSid();
        }
    }

    public void setCallAction(String callAction) {
        this.callAction = callAction;
    }

    /**
     * A non-null invite clears the call and takes the invite's sid; null clears the invite but
     * leaves the call as it is.
     */
    public void setCallInvite(CallInvite callInvite) {
        this.callInvite = callInvite;
        if (callInvite != null) {
            this.call = null;
            this.callSid = callInvite.getCallSid();
        }
    }

    public void setCallSid(String callSid) {
        this.callSid = callSid;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    /**
     * Regenerates the conference name, replacing any name given through setConferenceName.
     */
    public void setContact(String contact) {
        this.contact = contact;
        generateConferenceCallName();
    }

    public void setHangupMode(String hangupMode) {
        this.hangupMode = hangupMode;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public void setParentCallSid(String parentCallSid) {
        this.parentCallSid = parentCallSid;
    }

    public void setParticipants(Set<String> participants) {
    }

    @Override
    public String toString() {
        return "TwilioCall{" +
                "callSid='" + callSid + '\'' +
                ", parentCallSid='" + parentCallSid + '\'' +
                ", callIdentifier='" + callIdentifier + '\'' +
                ", conference=" + conference +
                ", conferenceId='" + conferenceId + '\'' +
                ", conferenceName='" + conferenceName + '\'' +
                ", contact='" + contact + '\'' +
                ", call=" + call +
                ", callInvite=" + callInvite +
                ", onHold=" + onHold +
                ", answered=" + answered +
                ", hangupMode='" + hangupMode + '\'' +
                ", created=" + created +
                ", callAction='" + callAction + '\'' +
                ", language='" + language + '\'' +
                ", messages=" + messages +
                '}';
    }

    /**
     * One transcript entry; its text stays mutable so a later message with the same id can replace
     * it, and its time orders the list.
     */
    public static class CallMessage {
        private final long time;
        private final boolean assistant;
        private final String id;
        private String text;

        public CallMessage(String text, String id, long time, boolean assistant) {
            this.text = text;
            this.time = time;
            this.assistant = assistant;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public boolean isAssistant() {
            return assistant;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "CallMessage{" +
                    "text='" + text + '\'' +
                    ", id='" + id + '\'' +
                    ", time=" + time +
                    ", assistant=" + assistant +
                    '}';
        }
    }

}
