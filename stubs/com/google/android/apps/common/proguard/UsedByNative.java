// Stand-in for Google's internal UsedByNative annotation (com.google.android.apps.common.proguard,
// shipped inside ML Kit AARs, not served on its own): marks code that native code calls, so
// shrinkers keep it; value names the native source file.
package com.google.android.apps.common.proguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface UsedByNative {
  String value() default "";
}
