/*
 * Reads the first locale of the system resources' configuration, using the locale list on Android
 * N and newer and the single locale field on older versions.
 */
package com.belronia.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

public class Utilities {

    public static void setUpLocale(@NonNull Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getSystem().getConfiguration().locale;
        }

    }

}
