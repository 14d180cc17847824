/*
 * Holds the application-scoped dependencies, each created lazily on first read and then cached, so
 * nothing is built until some caller asks for it. Several of them share instances: calls and
 * operators log through the same events object, and the Firebase instance object is handed the
 * remote-config object. Event logging is backed by a stub here.
 */
package com.belronia.libs.recover.di

import android.app.Application
import com.belronia.libs.recover.R
import com.belronia.libs.recover.device.dialer.CallUseCase
import com.belronia.libs.recover.device.dialer.CallUseCaseImpl
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCaseImpl
import com.belronia.libs.recover.event.EventController
import com.belronia.libs.recover.party.events.EventsUseCase
import com.belronia.libs.recover.party.events.EventsUseCaseStub
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCase
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCaseImpl
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCaseImpl
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCaseImpl
import com.belronia.libs.recover.storage.pref.Preferences

class ComponentRoot(
    private val app: Application
) {

    val preferenceUseCase: PreferenceUseCase by lazy {
        PreferenceUseCaseImpl(app, Preferences.resetStrings)
    }

    val events: EventsUseCase by lazy {
        EventsUseCaseStub()
    }

    /**
     * It can refer to the remote-config property declared below because the lazy block runs only
     * when read, and by then every delegate exists.
     */
    val firebaseInstanceUseCase: FirebaseInstanceUseCase by lazy {
        FirebaseInstanceUseCaseImpl(app, firebaseRemoteUseCase)
    }

    val firebaseRemoteUseCase: FirebaseRemoteUseCase by lazy {
        FirebaseRemoteUseCaseImpl(R.xml.config_recover)
    }

    val callUseCase: CallUseCase by lazy {
        CallUseCaseImpl(app, events)
    }

    val eventController: EventController by lazy {
        EventController()
    }

    val operatorUseCase: OperatorUseCase by lazy {
        OperatorUseCaseImpl(app, preferenceUseCase, events)
    }

}
