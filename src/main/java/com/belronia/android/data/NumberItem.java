/*
 * Mutable settings record for one phone number. It holds the number, its id and title, greeting
 * and language, the default, caller-id, VoIP and renew flags, and the creation and credit-update
 * times.
 */
package com.belronia.android.data;

import java.io.Serializable;

public class NumberItem implements Serializable {

    private String number;
    private String numberId;
    private boolean defaultNumber;
    private boolean callerId;
    /**
     * Greeting text; hasGreeting treats both null and "" as no greeting.
     */
    private String greeting;
    private boolean voip;
    private String language;
    /**
     * Boxed so that null can mean a time that was never set, unlike the primitive fields, which
     * default to zero or false.
     */
    private Long created;
    private Long creditUpdate;
    private boolean renew;
    /**
     * Written only through setId and read only by toString.
     */
    private long id;
    private String title;

    public Long getCreated() {
        return created;
    }

    public Long getCreditUpdate() {
        return creditUpdate;
    }

    public String getGreeting() {
        return greeting;
    }

    public String getLanguage() {
        return language;
    }

    public String getNumber() {
        return number;
    }

    public String getNumberId() {
        return numberId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True only for a non-null, non-empty greeting.
     */
    public boolean hasGreeting() {
        return greeting != null && !greeting.isEmpty();
    }

    public boolean isCallerId() {
        return callerId;
    }

    public boolean isDefaultNumber() {
        return defaultNumber;
    }

    public boolean isRenew() {
        return renew;
    }

    public boolean isVoip() {
        return voip;
    }

    public void setCallerId(boolean callerId) {
        this.callerId = callerId;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setCreditUpdate(Long creditUpdate) {
        this.creditUpdate = creditUpdate;
    }

    public void setDefaultNumber(boolean defaultNumber) {
        this.defaultNumber = defaultNumber;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setNumberId(String numberId) {
        this.numberId = numberId;
    }

    public void setRenew(boolean renew) {
        this.renew = renew;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVoip(boolean voip) {
        this.voip = voip;
    }

    /**
     * Lists the number, greeting, default, caller-id and VoIP flags, id and title. It leaves out
     * numberId, language, renew and both times.
     */
    @Override
    public String toString() {
        return "NumberItem{" +
                "number='" + number + '\'' +
                ", greeting='" + greeting + '\'' +
                ", defaultNumber=" + defaultNumber +
                ", callerId=" + callerId +
                ", voip=" + voip +
                ", id=" + id +
                ", title='" + title + '\'' +
                '}';
    }
}
