/*
 * Android color resource IDs for a green and a white color.
 */
package com.welmeno.materialcomponents;

public final class R$color {
    public static final int weird_green = 2131100034;
    public static final int white = 2131100035;
}
