/*
 * Android view ID constants for a banner's icon, content text, container layout, and left and
 * right buttons, used with findViewById.
 */
package com.welmeno.materialcomponents;

public final class R$id {
    public static final int contentIconView = 2131362136;
    public static final int contentTextView = 2131362138;
    public static final int leftButton = 2131362423;
    public static final int linearLayout3 = 2131362429;
    public static final int rightButton = 2131362737;
}
