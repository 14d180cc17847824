/*
 * Common read-only view of conversation entries: address, date, id, display name and type tag.
 */
package com.belronia.android.data;

import java.io.Serializable;

public interface ConversationItem extends Serializable {

    String getAddress();
    long getDate();
    long getId();
    String getName();
    String getType();
}
