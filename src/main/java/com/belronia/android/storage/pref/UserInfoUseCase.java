package com.belronia.android.storage.pref;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface UserInfoUseCase {
    @Nullable String getUserName();
    void setUserName(@Nullable String userName);
    @Nullable String getUserFullName();
    @Nullable String getUserEmail();
    @Nullable String getUserImageUrl();

    void getUserImage(Function1<? super Result, Unit> listener); // Async operations

    final class Result {
            private final Bitmap bitmap;
            private final String url;

            public Result(Bitmap bitmap, String url) {
                this.bitmap = bitmap;
                this.url = url;
            }

            public Bitmap getBitmap() {
                return bitmap;
            }

            public String getUrl() {
                return url;
            }
    }
}
