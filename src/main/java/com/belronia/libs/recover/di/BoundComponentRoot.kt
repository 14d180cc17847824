/*
 * Builds activity-scoped dependencies on top of the application-wide ComponentRoot. Events,
 * preferences and remote config are forwarded from that root on every read. Alert, call and
 * call-forwarding objects are created lazily, once per instance, from the activity. The forwarding
 * object takes the call and alert objects as arguments, so building it builds them first.
 */
package com.belronia.libs.recover.di

import androidx.appcompat.app.AppCompatActivity
import com.belronia.libs.recover.common.alert.BoundAlertUseCase
import com.belronia.libs.recover.common.alert.BoundAlertUseCaseImpl
import com.belronia.libs.recover.device.dialer.BoundCallUseCase
import com.belronia.libs.recover.device.dialer.BoundCallUseCaseImpl
import com.belronia.libs.recover.device.dialer.forwarding.CallForwardingUseCaseImpl
import com.belronia.libs.recover.party.events.EventsUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class BoundComponentRoot(
    private val activity: AppCompatActivity,
    private val componentRoot: ComponentRoot
) {

    val events: EventsUseCase
        get() = componentRoot.events

    val preferenceUseCase: PreferenceUseCase
        get() = componentRoot.preferenceUseCase

    val remoteUseCase: FirebaseRemoteUseCase
        get() = componentRoot.firebaseRemoteUseCase

    /**
     * Created on first access and then reused for the lifetime of this instance.
     */
    val alertUseCase: BoundAlertUseCase by lazy {
        BoundAlertUseCaseImpl(activity)
    }

    val callUseCase: BoundCallUseCase by lazy {
        BoundCallUseCaseImpl(activity, events)
    }

    private val callForwardingUseCase: CallForwardingUseCaseImpl by lazy {
        CallForwardingUseCaseImpl(
            activity,
            preferenceUseCase,
            alertUseCase,
            remoteUseCase,
            callUseCase
        )
    }
}
