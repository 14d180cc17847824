package com.belronia.android.storage.pref;

import androidx.annotation.Nullable;

import com.belronia.android.feature.data.Feature;
import com.belronia.libs.recover.device.dialer.forwarding.CarrierType;

/**
 * String getters return nullable values, so callers must handle a missing carrier name, number,
 * account or token.
 */
public interface PrefHelper {
    @Nullable CarrierType getCarrier();
    @Nullable String getCarrierName();
    @Nullable String getHostPhoneNumber();
    @Nullable String getAccountId();
    @Nullable String getAccountToken();
    @Nullable String getGcmToken();
    boolean getHasAccount();
    void setCarrierName(@Nullable String name);
    boolean getBackdoorEnabled();
    void setBackdoorEnabled(boolean enable);
    boolean isPrefElected(Feature feature);
    boolean isRemoteEnabled(Feature feature);
    boolean isCallForwardingEnabled();
}
