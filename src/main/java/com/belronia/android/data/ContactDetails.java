/*
 * Holds a contact's id, name, starred flag, picture flag and list of phone numbers, each number
 * with its label. Numbers compare by the number string alone.
 */
package com.belronia.android.data;

import androidx.annotation.Nullable;

import com.belronia.android.utils.PhoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactDetails implements Serializable {

    public static class ContactNumber implements Serializable {
        private final String number;
        private final String label;

        public ContactNumber(String number, String label) {
            this.number = number;
            this.label = label;
        }

        /**
         * Equality looks only at the number and ignores the label, so the same number under "home"
         * and "work" counts once in a set. A null number is never equal to anything.
         */
        @Override
        public boolean equals(@Nullable Object o) {
            if (!(o instanceof ContactNumber))
                return false;
            if (number == null)
                return false;
            return number.equals(((ContactNumber) o).number);
        }

        /**
         * Hashes only the number to match equals, with zero for a null number.
         */
        @Override
        public int hashCode() {
            return number == null ? 0 : number.hashCode();
        }

        public String getLabel() {
            return label;
        }
        public String getNumber() {
            return number;
        }

        /**
         * Returns PhoneUtils.trim's form of the number; the stored string is unchanged.
         */
        public String getNumberTrimmed() {
            return PhoneUtils.INSTANCE.trim(number);
        }
    }

    private String id;
    private String name;
    /**
     * Starts as an empty list, and getNumbers hands out this same list, so callers add numbers
     * through it; there is no setter.
     */
    private List<ContactNumber> numbers = new ArrayList<>();
    private boolean starred;
    private Boolean pictureData;

    public String getId() {
        return id;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public List<ContactNumber> getNumbers() {
        return numbers;
    }

    public Boolean getPictureData() {
        return pictureData;
    }

    public boolean getStarred() {
        return starred;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPictureData(Boolean pictureData) {
        this.pictureData = pictureData;
    }

    public void setLastUpdate(long lastUpdate) {
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    @Override
    public String toString() {
        return id + ", " + name + ", numbers " + numbers + ", " + starred;
    }
}
