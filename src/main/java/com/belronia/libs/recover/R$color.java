/*
 * Holds the Android resource ID of the accent color, for lookup through Resources.
 */
package com.belronia.libs.recover;

public final class R$color {
    public static final int colorAccent = 2131099767;
}
