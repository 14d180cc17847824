/*
 * Holds one static array of integer ids, exposed under the CircleMenuView name.
 */
package com.belronia.android;

public final class R$styleable {
   public static final int[] CircleMenuView = new int[]{2130968715, 2130968716, 2130968721, 2130968907, 2130968938, 2130968939, 2130968940, 2130969079, 2130969080, 2130969081, 2130969133, 2130969225, 2130969381};
}
