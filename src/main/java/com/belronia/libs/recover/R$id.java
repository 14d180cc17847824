/*
 * Android view ID constants for title, message, image and carrier list views, used with
 * findViewById after a layout is inflated.
 */
package com.belronia.libs.recover;

public final class R$id {
    public static final int carrierItem = 2131362081;
    public static final int imageTitle = 2131362371;
    public static final int items = 2131362410;
    public static final int textMessage = 2131362907;
    public static final int textTitle = 2131362913;
}
