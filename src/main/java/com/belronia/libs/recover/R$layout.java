/*
 * Android layout resource IDs for a custom alert and a carrier spinner row.
 */
package com.belronia.libs.recover;

public final class R$layout {
    public static final int alert_custom = 2131558442;
    public static final int carrier_spinner_item = 2131558470;
}
