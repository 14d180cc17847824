/*
 * Configures a BitmapFromUrlTask for the given ImageView, with the "user_picture" shared
 * preference as its source and fade-in turned off.
 */
package com.belronia.android.utils;

import android.widget.ImageView;

import com.belronia.android.ui.base.BaseActivity;

public class UserBitmapWorkerTask extends BitmapFromUrlTask {

    public UserBitmapWorkerTask(BaseActivity a, ImageView imageView, boolean firstLoad) {
        super(a, imageView, a.getComponentRoot().getPreferenceUseCase().getSharedPreference("user_picture"), firstLoad);
        setFadeIn(false);
    }
}
