/*
 * Android layout resource ID for the material banner view.
 */
package com.welmeno.materialcomponents;

public final class R$layout {
    public static final int material_banner = 2131558575;
}
