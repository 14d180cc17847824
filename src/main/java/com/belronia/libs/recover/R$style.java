/*
 * Android style resource ID for a dark alert dialog theme.
 */
package com.belronia.libs.recover;

public final class R$style {
    public static final int AppMode_Dark_DialogAlert = 2131951627;
}
