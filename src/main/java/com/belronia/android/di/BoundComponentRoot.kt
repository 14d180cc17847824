/*
 * Builds and hands out the objects one activity's screens and controllers need. Services shared
 * across the application are read from the application's ComponentRoot on every access.
 * Activity-bound objects are created on first read, either with Kotlin's lazy or with
 * LifecycleLazy, which is given the activity's lifecycle. Reading one property can construct a
 * chain of others, because each initializer reads the properties it passes as arguments. A few
 * getters build a fresh object on every read. ControllerFactory receives the root itself, and a
 * nested library root named recover supplies the call use case.
 */
package com.belronia.android.di

import android.content.SharedPreferences
import android.content.res.Resources

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.twilio.CallDetailsUseCase
import com.belronia.android.call.twilio.TwilioUseCase
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.call.ui.wheel.CircleMenuUseCase
import com.belronia.android.call.ui.wheel.CircleMenuUseCaseImpl
import com.belronia.android.common.BoundScreenNavigator
import com.belronia.android.common.LogoutUseCase
import com.belronia.android.common.LogoutUseCaseImpl
import com.belronia.android.common.SnackUseCase
import com.belronia.android.common.SnackUseCaseImpl
import com.belronia.android.common.VerifyLoginUseCase
import com.belronia.android.common.alert.AlertUseCase
import com.belronia.android.common.alert.AlertUseCaseImpl
import com.belronia.android.common.alert.BoundAlertUseCase
import com.belronia.android.common.alert.BoundAlertUseCaseImpl
import com.belronia.android.common.alert.BoundVerifyNumberUseCase
import com.belronia.android.common.alert.BoundVerifyNumberUseCaseImpl
import com.belronia.android.common.alert.TestCallUseCase
import com.belronia.android.common.alert.TestCallUseCaseImpl
import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.common.contact.BoundContactAccess
import com.belronia.android.common.contact.BoundContactAccessImpl
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.common.contact.ContactsCursorUseCase
import com.belronia.android.common.picture.BoundImageCacheImpl
import com.belronia.android.common.picture.ImageCache
import com.belronia.android.common.picture.PictureRxUseCase
import com.belronia.android.common.picture.PictureRxUseCaseImpl
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.picture.PictureUseCaseImpl
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.device.DarkModeUseCase
import com.belronia.android.device.audio.AudioUseCase
import com.belronia.android.device.audio.BluetoothUseCase
import com.belronia.android.device.audio.MediaUseCase
import com.belronia.android.device.audio.MediaUseCaseImpl
import com.belronia.android.device.dialer.BoundDefaultDialerUseCase
import com.belronia.android.device.dialer.BoundDefaultDialerUseCaseImpl
import com.belronia.android.device.dialer.DefaultDialerUseCase
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.device.dialer.forwarding.CallForwardingUseCaseImpl
import com.belronia.android.device.video.VideoUseCase
import com.belronia.android.feature.AdsUseCase
import com.belronia.android.feature.AdsUseCaseImpl
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.InvitationUseCase
import com.belronia.android.feature.InvitationUseCaseImpl
import com.belronia.android.feature.WheelThemeUseCase
import com.belronia.android.feature.WheelThemeUseCaseImpl
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.feature.internal.ours.OurVideoUseCase
import com.belronia.android.feature.internal.ours.OurVideoUseCaseImpl
import com.belronia.android.module.ModuleUseCase
import com.belronia.android.module.di.PicturesModule
import com.belronia.android.party.appupdate.AppUpdateUseCaseImpl
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.events.LogbackController
import com.belronia.android.party.fabric.FabricUseCase
import com.belronia.android.party.feedback.BoundFeedbackUseCase
import com.belronia.android.party.feedback.BoundFeedbackUseCaseImpl
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.icon.BoundIconUseCase
import com.belronia.android.party.icon.BoundIconUseCaseImpl
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.notification.NotificationBaseUseCase
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.storage.HangupTextUseCase
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.storage.pref.BoundPermissionUseCase
import com.belronia.android.storage.pref.BoundPermissionUseCaseImpl
import com.belronia.android.storage.pref.PermissionUseCase
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.ui.base.BaseActivity
import com.belronia.android.ui.call.common.ConnectionStatusUseCase
import com.belronia.android.ui.call.common.ConnectionStatusUseCaseImpl
import com.belronia.android.ui.call.common.DetectProximityControl
import com.belronia.android.ui.call.common.timer.DurationTimer
import com.belronia.android.ui.call.smart.SmartReplyUseCase
import com.belronia.android.ui.call.stream.AudioStreamUseCase
import com.belronia.android.ui.logs.service.LogCaptureUseCase
import com.belronia.android.ui.logs.service.LogServiceUseCase
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.android.ui.main.support.TopBannerUseCase
import com.belronia.android.ui.main.support.TopBannerUseCaseImpl
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCase
import com.belronia.android.ui.onboarding.login.signin.BoundFirebaseAuthUseCaseImpl
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import com.belronia.android.ui.paywall.data.SubscriptionInfoUseCase
import com.belronia.android.ui.paywall.data.SubscriptionInfoUseCaseImpl
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import com.belronia.libs.recover.device.dialer.BoundCallUseCase
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

/**
 * Holds one activity and resolves every dependency through property reads, so the order in which
 * properties are first read decides the order objects are built; there is no setup call.
 * Construction only stores the activity, since every property is lazy, LifecycleLazy or a custom
 * getter.
 */
class BoundComponentRoot(private val activity: AppCompatActivity) {
    /**
     * Requires the application class to be BelroNiaApplication, otherwise the cast throws.
     * Being lazy, it fails on first use rather than when this root is constructed.
     */
    val componentRoot: ComponentRoot by lazy {
        (activity.applicationContext as BelroNiaApplication).componentRoot
    }

    /**
     * The Ref is built from a lambda rather than the navigator itself, so screenNavigator is read
     * only when that lambda runs, not when the Ref is created.
     */
    val screenNavigatorRef: Ref<BoundScreenNavigator> by lazy { Ref { screenNavigator } }

    /**
     * The lambda re-reads boundAlertUseCase each time it runs, so it returns whatever that
     * LifecycleLazy property yields at that moment.
     */
    val boundAlertUseCaseRef: Ref<BoundAlertUseCase> by lazy { Ref { boundAlertUseCase } }

    /**
     * Library-side root for the same activity, built from the application root's recover.
     * callUseCase below is taken from it, so reading callUseCase also builds this root and the
     * application root.
     */
    val recover: com.belronia.libs.recover.di.BoundComponentRoot by lazy {
        com.belronia.libs.recover.di.BoundComponentRoot(activity, componentRoot.recover)
    }

    /**
     * The inflater comes from the activity. animationUseCase is read from the application root
     * once, when the factory is first built.
     */
    val viewMvcFactory: BoundViewMvcFactory by lazy {
        BoundViewMvcFactory(activity.layoutInflater, animationUseCase)
    }

    /**
     * Custom getter, so getDefaultSharedPreferences runs on every read. Callers that read it often
     * can keep the returned object.
     */
    val sharedPreferences: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(activity)

    /**
     * Needs only the activity and is created once per root. topBannerUseCase passes it along on
     * each of its reads.
     */
    val appUpdateUseCase: AppUpdateUseCaseImpl by lazy { AppUpdateUseCaseImpl(activity) }

    /**
     * Constructor arguments are evaluated once, on first read, so this object keeps the
     * boundAlertUseCase, feedbackUseCase and other instances returned at that moment. If a
     * LifecycleLazy property later yields a different instance, this object still holds the
     * earlier one.
     */
    val callForwardingUseCase: CallForwardingUseCaseImpl by lazy {
        CallForwardingUseCaseImpl(
            activity,
            preferenceUseCase,
            boundAlertUseCase,
            feedbackUseCase,
            remoteUseCase,
            telephonyUseCase,
            callUseCase
        )
    }

    /**
     * Delegates to the library root and keeps the result here, so later reads skip recover.
     */
    val callUseCase: BoundCallUseCase by lazy { recover.callUseCase }

    /**
     * Building this reads several application-wide services plus ourVideoUseCase, which in turn
     * builds screenNavigator and, through it, boundAlertUseCase.
     */
    val adsUseCase: AdsUseCase by LifecycleLazy(activity.lifecycle) {
        AdsUseCaseImpl(
            activity,
            featureUseCase,
            rewardUseCase,
            notificationBaseUseCase,
            events,
            ourVideoUseCase,
            remoteUseCase,
            prefHelper
        )
    }

    /**
     * Private, so only adsUseCase uses it. It needs screenNavigator, so the first read of
     * adsUseCase also builds the navigator.
     */
    private val ourVideoUseCase: OurVideoUseCase by lazy {
        OurVideoUseCaseImpl(preferenceUseCase, remoteUseCase, screenNavigator)
    }

    /**
     * Combines the application-wide defaultDialerUseCase with activity-bound alerts.
     * boundPermissionUseCase takes it as an argument, so reading permissions builds this first.
     */
    val boundDefaultDialerUseCase: BoundDefaultDialerUseCase by LifecycleLazy(activity.lifecycle) {
        BoundDefaultDialerUseCaseImpl(
            activity,
            defaultDialerUseCase,
            events,
            boundAlertUseCase,
            preferenceUseCase
        )
    }

    /**
     * Reading this builds boundDefaultDialerUseCase and boundAlertUseCase first, since both are
     * arguments. topBannerUseCase reads it on every one of its reads.
     */
    val boundPermissionUseCase: BoundPermissionUseCase by LifecycleLazy(activity.lifecycle) {
        BoundPermissionUseCaseImpl(
            activity,
            permissionUseCase,
            preferenceUseCase,
            boundDefaultDialerUseCase,
            boundAlertUseCase,
            events
        )
    }

    /**
     * Both logoutUseCase and boundVerifyNumberUseCase take it as an argument, so whichever of
     * those is read first triggers its creation.
     */
    val boundFirebaseAuthUseCase: BoundFirebaseAuthUseCase by LifecycleLazy(activity.lifecycle) {
        BoundFirebaseAuthUseCaseImpl(
            activity,
            events,
            firebaseAuthUseCase,
            stringWrapper
        )
    }

    /**
     * Reading this builds feedbackUseCase, which in turn builds screenNavigator and
     * boundAlertUseCase.
     */
    val logoutUseCase: LogoutUseCase by LifecycleLazy(activity.lifecycle) {
        LogoutUseCaseImpl(
            activity,
            endpointControl,
            preferenceUseCase,
            feedbackUseCase,
            boundFirebaseAuthUseCase
        )
    }

    /**
     * Many properties take the navigator as an argument (feedbackUseCase, ourVideoUseCase,
     * testCallUseCase, mediaUseCase, topBannerUseCase), so it is usually built early. None of its
     * own arguments may depend on those properties, since that would make construction circular.
     */
    val screenNavigator: BoundScreenNavigator by LifecycleLazy(activity.lifecycle) {
        BoundScreenNavigator(
            activity,
            featureUseCase,
            events,
            snackUseCase,
            boundAlertUseCase,
            remoteUseCase,
            invitationUseCase
        )
    }

    /**
     * Uses lazy rather than LifecycleLazy, so it keeps the screenNavigator and boundAlertUseCase
     * it received on first read for the life of this root. It wraps the application-wide
     * feedbackUseCase of componentRoot.
     */
    val feedbackUseCase: BoundFeedbackUseCase by lazy {
        BoundFeedbackUseCaseImpl(
            activity,
            componentRoot.feedbackUseCase,
            boundAlertUseCase,
            logback,
            screenNavigator
        )
    }

    /**
     * Private; only screenNavigator receives it.
     */
    private val snackUseCase: SnackUseCase by lazy { SnackUseCaseImpl(activity) }

    /**
     * Reading this builds the navigator, the alert use case and boundVerifyNumberUseCase. It
     * therefore inherits that property's requirement that the activity be a BaseActivity.
     */
    val testCallUseCase: TestCallUseCase by LifecycleLazy(activity.lifecycle) {
        TestCallUseCaseImpl(
            activity,
            schedulerPlan,
            serviceUseCase,
            screenNavigator,
            db,
            boundAlertUseCase,
            boundVerifyNumberUseCase,
            telephonyUseCase
        )
    }

    /**
     * The cast throws ClassCastException on first read if the activity is not a BaseActivity, even
     * though this root accepts any AppCompatActivity. testCallUseCase triggers the same cast.
     */
    val boundVerifyNumberUseCase: BoundVerifyNumberUseCase by LifecycleLazy(activity.lifecycle) {
        BoundVerifyNumberUseCaseImpl(
            activity as BaseActivity,
            events,
            boundFirebaseAuthUseCase,
            boundAlertUseCase,
            verifyNumberUseCase,
            telephonyUseCase,
            preferenceUseCase
        )
    }

    /**
     * Receives this root itself, so the controllers it makes can read any property here and
     * trigger the same on-demand construction.
     */
    val controllerFactory: ControllerFactory by lazy { ControllerFactory(this) }

    val connectionStatusUseCase: ConnectionStatusUseCase by LifecycleLazy(activity.lifecycle) {
        ConnectionStatusUseCaseImpl(activity)
    }

    /**
     * Private; pictureUseCase is its only reader in this root.
     */
    private val imageCache: ImageCache by LifecycleLazy(activity.lifecycle) { BoundImageCacheImpl(activity) }

    val pictureUseCase: PictureUseCase by LifecycleLazy(activity.lifecycle) {
        PictureUseCaseImpl(
            activity,
            imageCache,
            contactAccess,
            endpointControl
        )
    }

    /**
     * Lazy, so billingUseCase, notificationUseCase and events are read from the application root
     * once and kept.
     */
    val subscriptionInfoUseCase: SubscriptionInfoUseCase by lazy {
        SubscriptionInfoUseCaseImpl(
            activity,
            billingUseCase,
            notificationUseCase,
            events
        )
    }

    /**
     * Wraps pictureUseCase with the application-wide schedulerPlan. Being lazy, it keeps the
     * pictureUseCase instance returned on its first read.
     */
    val pictureRxUseCase: PictureRxUseCase by lazy {
        PictureRxUseCaseImpl(pictureUseCase, activity, schedulerPlan)
    }

    /**
     * Combines the application-wide contactAccess with pictureRxUseCase; boundAlertUseCase is
     * built on top of it.
     */
    val boundContactAccess: BoundContactAccess by lazy {
        BoundContactAccessImpl(contactAccess, pictureRxUseCase)
    }

    /**
     * Example of a chain: the first read here evaluates boundContactAccess. That builds
     * pictureRxUseCase, which reads pictureUseCase, which reads imageCache, so four activity-bound
     * objects are created before this one.
     */
    val boundAlertUseCase: BoundAlertUseCase by LifecycleLazy(activity.lifecycle) {
        BoundAlertUseCaseImpl(
            activity,
            boundContactAccess,
            pictureUseCase,
            preferenceUseCase,
            serviceUseCase
        )
    }

    val boundIconUseCase: BoundIconUseCase by LifecycleLazy(activity.lifecycle) {
        BoundIconUseCaseImpl(
            activity,
            iconUseCase
        )
    }

    /**
     * Reads events directly from componentRoot, the same property that the events getter below
     * returns.
     */
    val invitationUseCase: InvitationUseCase by lazy {
        InvitationUseCaseImpl(
            activity,
            componentRoot.events,
            preferenceUseCase,
            remoteUseCase
        )
    }

    /**
     * Holds screenNavigator, so reading it builds the navigator and its alert dependency.
     */
    val mediaUseCase: MediaUseCase by lazy {
        MediaUseCaseImpl(
            activity,
            screenNavigator
        )
    }

    /**
     * Keeps the alertUseCase returned at its first read, since this property is lazy and
     * alertUseCase is LifecycleLazy.
     */
    val wheelThemeUseCase: WheelThemeUseCase by lazy {
        WheelThemeUseCaseImpl(
            activity,
            firebaseStoreUseCase,
            alertUseCase
        )
    }

    val alertUseCase: AlertUseCase by LifecycleLazy(activity.lifecycle) { AlertUseCaseImpl(activity) }

    /**
     * Custom getter: each read constructs a new CircleMenuUseCaseImpl. Two reads give two separate
     * objects, and state held in the first is not seen through the second.
     */
    val circleMenuUseCase: CircleMenuUseCase
        get() = CircleMenuUseCaseImpl(
            activity,
            iconUseCase,
            firebaseStoreUseCase
        )

    /**
     * Also built anew on each read with eleven collaborators. Its first read forces construction
     * of many activity-bound objects here, including adsUseCase, boundPermissionUseCase,
     * boundDefaultDialerUseCase, feedbackUseCase and screenNavigator.
     */
    val topBannerUseCase: TopBannerUseCase
        get() = TopBannerUseCaseImpl(
            featureUseCase,
            preferenceUseCase,
            boundPermissionUseCase,
            feedbackUseCase,
            rewardUseCase,
            adsUseCase,
            stringWrapper,
            events,
            screenNavigator,
            callLogUseCase,
            appUpdateUseCase
        )

    /**
     * New DurationTimer per read, so each caller keeps its own instance.
     */
    val durationTimer: DurationTimer get() = DurationTimer(activity)

    /**
     * Reads activity.resources each time, so it reflects the activity's current resources.
     */
    val resources: Resources get() = activity.resources

    /**
     * From here down, each property forwards to componentRoot on every read and stores nothing.
     * These objects therefore live as long as the application root, not this activity. The first
     * such read also triggers the componentRoot lazy and its cast.
     */
    val verifyLoginUseCase: VerifyLoginUseCase get() = componentRoot.verifyLoginUseCase

    val endpointLoginUseCase: EndpointLoginUseCase get() = componentRoot.endpointLoginUseCase

    /**
     * Returns componentRoot.remoteUseCase, the same property that remoteUseCase below reads, so
     * the two names give the same result.
     */
    val firebaseRemoteUseCase: FirebaseRemoteUseCase get() = componentRoot.remoteUseCase

    val events: EventsUseCase get() = componentRoot.events

    val serviceUseCase: ServiceUseCase get() = componentRoot.serviceUseCase

    val contactAccess: ContactAccess get() = componentRoot.contactAccess

    val firebaseStoreUseCase: FirebaseStoreUseCase get() = componentRoot.firebaseStoreUseCase

    val firebaseAuthUseCase: FirebaseAuthUseCase get() = componentRoot.firebaseAuthUseCase

    val verifyNumberUseCase: VerifyNumberUseCase get() = componentRoot.verifyNumberUseCase

    val hangupTextUseCase: HangupTextUseCase get() = componentRoot.hangupTextUseCase

    val remoteUseCase: FirebaseRemoteUseCase get() = componentRoot.remoteUseCase

    val contactsCursorUseCase: ContactsCursorUseCase get() = componentRoot.contactsCursorUseCase

    /**
     * Calls getFabricUseCase on every read; this root does not keep the result.
     */
    val fabricUseCase: FabricUseCase get() = componentRoot.getFabricUseCase()

    val logCaptureUseCase: LogCaptureUseCase get() = componentRoot.logCaptureUseCase

    val callLogUseCase: CallLogUseCase get() = componentRoot.callLogUseCase

    val callDetailsUseCase: CallDetailsUseCase get() = componentRoot.callDetailsUseCase

    /**
     * Exposed under the name db; the application root names it CADbAccess.
     */
    val db: CADbAccess get() = componentRoot.CADbAccess

    val twilioPhone: TwilioPhone get() = componentRoot.twilioPhone

    val twilioUseCase: TwilioUseCase get() = componentRoot.twilioUseCase

    /**
     * Like fabricUseCase, this calls a method on componentRoot on each read rather than caching.
     */
    val proximityControl: DetectProximityControl get() = componentRoot.getProximityControl()

    val bubblesUseCase: BubblesUseCase get() = componentRoot.bubblesUseCase

    val logback: LogbackController get() = componentRoot.logback

    val endpointControl: EndpointControl get() = componentRoot.endpointControl

    val featureUseCase: FeatureUseCase get() = componentRoot.featureUseCase

    val bluetoothUseCase: BluetoothUseCase get() = componentRoot.bluetoothUseCase

    val permissionUseCase: PermissionUseCase get() = componentRoot.permissionUseCase

    val smartReplyUseCase: SmartReplyUseCase get() = componentRoot.smartReplyUseCase

    val callManagerUseCase: CallManagerUseCase get() = componentRoot.callManagerUseCase

    val schedulerPlan: SchedulerPlan get() = componentRoot.schedulerPlan

    val darkModeUseCase: DarkModeUseCase get() = componentRoot.darkModeUseCase

    val prefHelper: PrefHelper get() = componentRoot.prefHelper

    /**
     * Passed to many constructors above. The lazy ones receive it once, on their first read, while
     * the custom getters pass it again on each read.
     */
    val preferenceUseCase: PreferenceUseCase get() = componentRoot.preferenceUseCase

    val notificationUseCase: NotificationUseCase get() = componentRoot.notificationUseCase

    val animationUseCase: AnimationUseCase get() = componentRoot.animationUseCase

    val defaultDialerUseCase: DefaultDialerUseCase get() = componentRoot.defaultDialerUseCase

    val telephonyUseCase: TelephonyUseCase get() = componentRoot.telephonyUseCase

    val notificationBaseUseCase: NotificationBaseUseCase get() = componentRoot.notificationBaseUseCase

    val operatorUseCase: OperatorUseCase get() = componentRoot.operatorUseCase

    val videoUseCase: VideoUseCase get() = componentRoot.videoUseCase

    val rewardUseCase: RewardUseCase get() = componentRoot.rewardUseCase

    val logServiceUseCase: LogServiceUseCase get() = componentRoot.logServiceUseCase

    val audioStreamUseCase: AudioStreamUseCase get() = componentRoot.audioStreamUseCase

    val moduleUseCase: ModuleUseCase get() = componentRoot.moduleUseCase

    val picturesModule: PicturesModule get() = componentRoot.picturesModule

    val audioUseCase: AudioUseCase get() = componentRoot.audioUseCase

    val stringWrapper: StringWrapper get() = componentRoot.stringWrapper

    val iconUseCase: IconUseCase get() = componentRoot.iconUseCase

    /**
     * Reaches subscriptionInfoUseCase only through that property's first read, since it is lazy.
     */
    val billingUseCase: BillingUseCase get() = componentRoot.billingUseCase
}
