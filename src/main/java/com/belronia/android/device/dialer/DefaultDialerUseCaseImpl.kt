/*
 * Answers default dialer queries from TelecomManager, giving the current default package and
 * whether it equals this context's package name; the manager is fetched lazily on first use.
 */
package com.belronia.android.device.dialer

import android.content.Context
import android.telecom.TelecomManager

class DefaultDialerUseCaseImpl(
    private val context: Context
) : DefaultDialerUseCase {

    private val telecomManager: TelecomManager by lazy {
        context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    }

    override val currentDefaultDialer: String?
        get() = telecomManager.defaultDialerPackage


    /**
     * A null default package never equals the package name, so this gives false.
     */
    override val isDefaultDialer: Boolean
        get() = context.packageName == telecomManager.defaultDialerPackage
}
