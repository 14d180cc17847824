package com.belronia.android.data;

import java.io.Serializable;

/**
 * A number on the block list. Two items are equal when their numbers are equal; the selection
 * flag only marks the row in the list screen.
 */
public class BlockedNumberItem implements Serializable {

    private final String number;
    private boolean selected;

    public BlockedNumberItem(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlockedNumberItem))
            return false;
        String other = ((BlockedNumberItem) o).number;
        return number == null ? other == null : number.equals(other);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public String toString() {
        return "BlockedNumberItem(" + number + ")";
    }
}
