/*
 * Styleable attributes for a Banner view. The Banner array lists the attribute IDs, and each
 * Banner_ constant indexes into it; for example, Banner_icon 4 selects the fifth entry.
 */
package com.welmeno.materialcomponents;

public final class R$styleable {
    /**
     * Pass this array to obtainStyledAttributes, then read the returned TypedArray with the index
     * constants below.
     */
    public static final int[] Banner = {2130968664, 2130968727, 2130968849, 2130968850, 2130969069, 2130969200, 2130969379};
    public static final int Banner_bannerBackgroundColor = 0;
    public static final int Banner_buttonsTextColor = 1;
    public static final int Banner_contentText = 2;
    public static final int Banner_contentTextColor = 3;
    public static final int Banner_icon = 4;
    public static final int Banner_leftButtonText = 5;
    public static final int Banner_rightButtonText = 6;
}
