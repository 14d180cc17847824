/*
 * Builds and holds the app's object graph, starting from the Application and the recover library's
 * own root. Most services are lazily created properties: each initializer names the other
 * properties it needs, so the first request for one object also builds its dependencies, and later
 * callers reuse that same instance. A few get* functions instead return a new object on each call.
 * One dependency cycle is broken by handing out a deferred Ref instead of the object itself. The
 * shared Handler ties some consumers to the thread that constructs the root.
 */
package com.belronia.android.di

import android.app.Application
import android.os.Handler
import android.view.LayoutInflater

import com.belronia.android.call.action.CallActionUseCase
import com.belronia.android.call.action.CallActionUseCaseImpl
import com.belronia.android.call.detect.CACallScreeningHandler
import com.belronia.android.call.detect.CACallScreeningHandlerImpl
import com.belronia.android.call.detect.CACallScreeningServiceController
import com.belronia.android.call.detect.CAInCallServiceController
import com.belronia.android.call.detect.CAPhoneStateListenerController
import com.belronia.android.call.detect.CAPhoneStateListenerControllerImpl
import com.belronia.android.call.detect.CAPhoneStateReceiverController
import com.belronia.android.call.detect.CAPhoneStateReceiverControllerImpl
import com.belronia.android.call.manager.CallManagerUseCase
import com.belronia.android.call.manager.CallManagerUseCaseImpl
import com.belronia.android.call.support.SpamDetectUseCase
import com.belronia.android.call.support.SpamDetectUseCaseImpl
import com.belronia.android.call.support.SpeedTestUseCase
import com.belronia.android.call.support.SpeedTestUseCaseImpl
import com.belronia.android.call.twilio.CallDetailsUseCase
import com.belronia.android.call.twilio.CallDetailsUseCaseImpl
import com.belronia.android.call.twilio.TwilioUseCase
import com.belronia.android.call.twilio.TwilioUseCaseImpl
import com.belronia.android.call.twilio.endpoint.TwilioVoice
import com.belronia.android.call.twilio.endpoint.TwilioVoiceImpl
import com.belronia.android.call.twilio.stale.TwilioPhone
import com.belronia.android.call.ui.bubble.BubblesUseCase
import com.belronia.android.call.ui.bubble.BubblesUseCaseImpl
import com.belronia.android.call.ui.wheel.WheelControlUseCase
import com.belronia.android.call.ui.wheel.WheelControlUseCaseImpl
import com.belronia.android.common.CallNavigatorImpl
import com.belronia.android.common.GlobalUseCase
import com.belronia.android.common.GlobalUseCaseImpl
import com.belronia.android.common.ScreenNavigator
import com.belronia.android.common.VerifyLoginUseCase
import com.belronia.android.common.VerifyLoginUseCaseImpl
import com.belronia.android.common.anim.AnimationUseCase
import com.belronia.android.common.anim.AnimationUseCaseImpl
import com.belronia.android.common.contact.ContactAccess
import com.belronia.android.common.contact.ContactAccessImpl
import com.belronia.android.common.contact.ContactsCursorUseCase
import com.belronia.android.common.contact.ContactsCursorUseCaseImpl
import com.belronia.android.common.picture.ImageCache
import com.belronia.android.common.picture.ImageCacheImpl
import com.belronia.android.common.picture.PictureUseCase
import com.belronia.android.common.picture.PictureUseCaseImpl
import com.belronia.android.common.support.SchedulerPlan
import com.belronia.android.common.wrapper.StringWrapper
import com.belronia.android.common.wrapper.StringWrapperImpl
import com.belronia.android.device.DarkModeUseCase
import com.belronia.android.device.DarkModeUseCaseImpl
import com.belronia.android.device.audio.AudioUseCase
import com.belronia.android.device.audio.AudioUseCaseImpl
import com.belronia.android.device.audio.BluetoothUseCase
import com.belronia.android.device.audio.BluetoothUseCaseImpl
import com.belronia.android.device.audio.SoundController
import com.belronia.android.device.dialer.DefaultDialerUseCase
import com.belronia.android.device.dialer.DefaultDialerUseCaseImpl
import com.belronia.android.device.dialer.TelephonyUseCase
import com.belronia.android.device.dialer.TelephonyUseCaseImpl
import com.belronia.android.device.video.VideoUseCase
import com.belronia.android.feature.FeatureUseCase
import com.belronia.android.feature.FeatureUseCaseImpl
import com.belronia.android.feature.WheelThemeUseCase
import com.belronia.android.feature.WheelThemeUseCaseImpl
import com.belronia.android.feature.billing.BillingHook
import com.belronia.android.feature.billing.BillingHookRevenueCat
import com.belronia.android.feature.billing.BillingHookStripe
import com.belronia.android.feature.billing.BillingUseCase
import com.belronia.android.feature.billing.BillingUseCaseImpl
import com.belronia.android.feature.internal.RewardUseCase
import com.belronia.android.feature.internal.RewardUseCaseImpl
import com.belronia.android.grace.GracePeriodDataUseCase
import com.belronia.android.grace.GracePeriodDataUseCaseImpl
import com.belronia.android.grace.GracePeriodHandlingUseCase
import com.belronia.android.grace.GracePeriodHandlingUseCaseImpl
import com.belronia.android.module.ModuleUseCase
import com.belronia.android.module.ModuleUseCaseImpl
import com.belronia.android.module.di.PicturesModule
import com.belronia.android.module.di.PicturesModuleImpl
import com.belronia.android.module.di.VideoModule
import com.belronia.android.module.di.VideoModuleImpl
import com.belronia.android.party.amplitude.AmplitudeUseCase
import com.belronia.android.party.amplitude.AmplitudeUseCaseImpl
import com.belronia.android.party.appsflyer.AppsFlyerUseCase
import com.belronia.android.party.appsflyer.AppsFlyerUseCaseImpl
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.events.EventsUseCaseImpl
import com.belronia.android.party.events.LogbackController
import com.belronia.android.party.fabric.FabricUseCase
import com.belronia.android.party.fabric.FabricUseCaseImpl
import com.belronia.android.party.feedback.FeedbackUseCase
import com.belronia.android.party.feedback.FeedbackUseCaseImpl
import com.belronia.android.party.firebase.FirebaseAnalyticsUseCase
import com.belronia.android.party.firebase.FirebaseAnalyticsUseCaseImpl
import com.belronia.android.party.firebase.FirebaseAuthUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCase
import com.belronia.android.party.firebase.FirebaseStoreUseCaseImpl
import com.belronia.android.party.firebase.gcm.FirebaseMessageUseCase
import com.belronia.android.party.firebase.gcm.FirebaseMessageUseCaseImpl
import com.belronia.android.party.firebase.gcm.StreamHandlerUseCase
import com.belronia.android.party.firebase.gcm.StreamHandlerUseCaseImpl
import com.belronia.android.party.firebase.gcm.debug.ScriptManager
import com.belronia.android.party.firebase.gcm.debug.ScriptManagerImpl
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.party.icon.IconUseCaseImpl
import com.belronia.android.phone.missedcall.MissedCallUseCase
import com.belronia.android.phone.missedcall.MissedCallUseCaseImpl
import com.belronia.android.server.AlarmUseCase
import com.belronia.android.server.AlarmUseCaseImpl
import com.belronia.android.server.RegisterUseCaseImpl
import com.belronia.android.server.VerifyNumberUseCase
import com.belronia.android.server.VerifyNumberUseCaseImpl
import com.belronia.android.server.endpoint.EndpointControl
import com.belronia.android.server.endpoint.EndpointControlImpl
import com.belronia.android.server.endpoint.ServePhoneStateUseCase
import com.belronia.android.server.endpoint.ServePhoneStateUseCaseImpl
import com.belronia.android.server.endpoint.ServiceUseCase
import com.belronia.android.server.endpoint.ServiceUseCaseImpl
import com.belronia.android.server.notification.NotificationBaseUseCase
import com.belronia.android.server.notification.NotificationBaseUseCaseImpl
import com.belronia.android.server.notification.NotificationUseCase
import com.belronia.android.server.notification.NotificationUseCaseImpl
import com.belronia.android.storage.HangupTextUseCase
import com.belronia.android.storage.HangupTextUseCaseImpl
import com.belronia.android.storage.db.CADbAccess
import com.belronia.android.storage.db.CADbAccessImpl
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper
import com.belronia.android.storage.pref.PermissionUseCase
import com.belronia.android.storage.pref.PermissionUseCaseImpl
import com.belronia.android.storage.pref.PrefHelper
import com.belronia.android.storage.pref.PrefHelperImpl
import com.belronia.android.storage.pref.Preferences
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.android.storage.pref.UserInfoUseCaseImpl
import com.belronia.android.ui.call.common.DetectProximityControl
import com.belronia.android.ui.call.smart.SmartReplyUseCase
import com.belronia.android.ui.call.smart.SmartReplyUseCaseImpl
import com.belronia.android.ui.call.stream.AudioStreamUseCase
import com.belronia.android.ui.call.stream.AudioStreamUseCaseImpl
import com.belronia.android.ui.logs.service.LogCaptureUseCase
import com.belronia.android.ui.logs.service.LogCaptureUseCaseImpl
import com.belronia.android.ui.logs.service.LogServiceUseCase
import com.belronia.android.ui.logs.service.LogServiceUseCaseImpl
import com.belronia.android.ui.main.calllog.data.CallLogUseCase
import com.belronia.android.ui.main.calllog.data.CallLogUseCaseImpl
import com.belronia.android.ui.main.calllog.data.access.CallLogDeviceAccess
import com.belronia.android.ui.main.calllog.data.access.CallLogDeviceAccessImpl
import com.belronia.android.ui.main.calllog.data.access.CallLogServerAccess
import com.belronia.android.ui.main.calllog.data.access.CallLogServerAccessImpl
import com.belronia.android.ui.main.calllog.data.log.CallLogList
import com.belronia.android.ui.main.calllog.data.log.CallLogListImpl
import com.belronia.android.ui.main.calllog.name.CallLogNameUseCase
import com.belronia.android.ui.main.calllog.name.CallLogNameUseCaseImpl
import com.belronia.android.ui.main.favorites.RecentUseCase
import com.belronia.android.ui.main.favorites.RecentUseCaseImpl
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCase
import com.belronia.android.ui.onboarding.login.signin.EndpointLoginUseCaseImpl
import com.belronia.libs.recover.common.alert.AlertUseCase
import com.belronia.libs.recover.common.alert.AlertUseCaseImpl
import com.belronia.libs.recover.device.dialer.CallUseCase
import com.belronia.libs.recover.device.dialer.operator.OperatorUseCase
import com.belronia.libs.recover.event.EventController
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCase
import com.belronia.libs.recover.party.firebase.FirebaseInstanceUseCaseImpl
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCaseImpl

/**
 * Objects live as long as this root instance does, so two roots would each build separate copies
 * of every service, including the database helper, preferences and schedulers. recover is public
 * so callers can reach the library's graph, and operatorUseCase and callUseCase are forwarded from
 * it.
 */
class ComponentRoot(
    private val app: Application,
    val recover: com.belronia.libs.recover.di.ComponentRoot
) {
    /**
     * Handler() with no arguments binds to the Looper of the thread that runs this constructor and
     * throws if that thread has none, so the root must be created on a looper thread such as the
     * main thread. scriptManager and callLogUseCase both receive this one handler, so work they
     * post runs on that same thread.
     */
    private val handler = Handler()

    // -- Recover library

    /**
     * Built on this root's remoteUseCase, so the app's remote-config defaults (R.xml.config) are
     * the ones applied when the instance id arrives.
     */
    val firebaseInstanceUseCase: FirebaseInstanceUseCase by lazy { FirebaseInstanceUseCaseImpl(app, remoteUseCase) }

    /**
     * Forwarded from the recover root. The lazy caches whatever that getter returns on first
     * access, so this root keeps one instance for its lifetime even if the library's getter built
     * a new one per call.
     */
    val operatorUseCase: OperatorUseCase by lazy { recover.operatorUseCase }

    /**
     * Same forwarding as operatorUseCase; callManagerUseCase and firebaseMessageUseCase both
     * receive this single cached instance.
     */
    val callUseCase: CallUseCase by lazy { recover.callUseCase }

    // -- App

    val preferenceUseCase: PreferenceUseCase by lazy {
        // Preferences sit at the base of the graph, and a large share of the initializers below
        // read preferenceUseCase, so it is usually created first whenever any other service is
        // requested. Preferences.resetStrings is passed through as given.
        PreferenceUseCaseImpl(
            app, Preferences.resetStrings
        )
    }

    val picturesModule: PicturesModule by lazy { PicturesModuleImpl(app) }

    /**
     * Besides direct readers, firebaseMessageUseCase reads videoModule.videoCallUseCase, so
     * building the message use case also creates this module.
     */
    val videoModule: VideoModule by lazy { VideoModuleImpl(app) }

    val twilioPhone: TwilioPhone by lazy {
        // The casts to TwilioVoiceImpl and TwilioUseCaseImpl succeed only because the twilioVoice
        // and twilioUseCase initializers build exactly those classes. Swapping either for another
        // implementation makes the first access to twilioPhone throw ClassCastException. Building
        // twilioPhone also builds callNavigator, and through it scriptManager, notificationUseCase
        // and bubblesUseCase.
        TwilioPhone(
            app,
            callNavigator,
            twilioVoice as TwilioVoiceImpl,
            twilioUseCase as TwilioUseCaseImpl,
            bubblesUseCase,
            events,
            preferenceUseCase
        )
    }

    /**
     * Kotlin's plain lazy is already SYNCHRONIZED, so the explicit mode adds nothing.
     * SchedulerPlanImpl subscribes on RxJava's process-wide IO pool and observes on the main
     * thread. Every consumer of schedulerPlan therefore shares those threads.
     */
    val schedulerPlan: SchedulerPlan by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        SchedulerPlanProvider()
    }

    /**
     * Needs only preferences. twilioUseCase, registerUseCase, serviceUseCase, callLogServerAccess
     * and pictureUseCase all receive this one instance, so endpoint state set through one of them
     * is seen by the others.
     */
    val endpointControl: EndpointControl by lazy { EndpointControlImpl(preferenceUseCase) }

    val iconUseCase: IconUseCase by lazy { IconUseCaseImpl(app) }

    /**
     * One helper object is shared by CADbAccess, recentUseCase and firebaseMessageUseCase, so all
     * database work in this root goes through the same SQLiteOpenHelper. Creating it also creates
     * events and alarmUseCase.
     */
    val sqlLiteOpenHelper: BelroNiaSQLLiteOpenHelper by lazy {
        BelroNiaSQLLiteOpenHelper(
            app, events, alarmUseCase
        )
    }

    val appsFlyerUseCase: AppsFlyerUseCase by lazy { AppsFlyerUseCaseImpl(app) }

    val screenNavigator: ScreenNavigator by lazy { ScreenNavigator(app) }

    val contactAccess: ContactAccess by lazy { ContactAccessImpl(app) }

    /**
     * Combines the app's resources with remoteUseCase, so reaching stringWrapper, directly or
     * through callManagerUseCase or notificationUseCase, sets up remote config first.
     */
    val stringWrapper: StringWrapper by lazy {
        StringWrapperImpl(
            app,
            remoteUseCase
        )
    }

    val hangupTextUseCase: HangupTextUseCase by lazy {
        // userInfoUseCase in turn pulls in firebaseAuthUseCase and pictureUseCase, so the first
        // hangup-text access builds both.
        HangupTextUseCaseImpl(app, preferenceUseCase, userInfoUseCase)
    }

    val prefHelper: PrefHelper by lazy {
        // Reads from preferences, remote config and auth together. Billing, feature, twilio, wheel
        // control, feedback and call-action use cases all receive this same instance.
        PrefHelperImpl(preferenceUseCase, remoteUseCase, firebaseAuthUseCase)
    }

    /**
     * pictureUseCase brings in imageCache, contactAccess and endpointControl when this is first
     * built.
     */
    val userInfoUseCase: UserInfoUseCase by lazy {
        UserInfoUseCaseImpl(
            preferenceUseCase,
            firebaseAuthUseCase,
            pictureUseCase
        )
    }

    /**
     * Constructed with no dependencies. No other initializer in this root is passed it, so
     * consumers reach it only through this property.
     */
    val eventController: EventController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EventController()
    }

    val telephonyUseCase: TelephonyUseCase by lazy { TelephonyUseCaseImpl(app, events) }

    val gracePeriodDataUseCase: GracePeriodDataUseCase by lazy {
        GracePeriodDataUseCaseImpl(
            preferenceUseCase
        )
    }

    /**
     * Creating this builds featureUseCase, and with it billingUseCase and both billing hooks, as
     * well as notificationUseCase and alarmUseCase.
     */
    val gracePeriodHandlingUseCase: GracePeriodHandlingUseCase by lazy {
        GracePeriodHandlingUseCaseImpl(
            app,
            gracePeriodDataUseCase,
            notificationUseCase,
            featureUseCase,
            alarmUseCase,
            events
        )
    }

    val notificationBaseUseCase: NotificationBaseUseCase by lazy {
        // Needs only the app. bubblesUseCase, billingUseCase and notificationUseCase share it
        // without pulling in any further services.
        NotificationBaseUseCaseImpl(
            app
        )
    }

    val alarmUseCase: AlarmUseCase by lazy { AlarmUseCaseImpl(app) }

    /**
     * Private and passed only to audioUseCase, so sound control is reached through AudioUseCase
     * rather than directly.
     */
    private val soundController: SoundController by lazy { SoundController(app) }

    val darkModeUseCase: DarkModeUseCase by lazy {
        DarkModeUseCaseImpl(
            app,
            preferenceUseCase
        )
    }

    /**
     * LayoutInflater.from(app) returns an inflater tied to the application context, so views it
     * inflates use the application theme, not an Activity theme. viewMvcFactory receives this
     * inflater.
     */
    val inflater: LayoutInflater by lazy { LayoutInflater.from(app) }

    val animationUseCase: AnimationUseCase by lazy { AnimationUseCaseImpl(app) }

    val defaultDialerUseCase: DefaultDialerUseCase by lazy { DefaultDialerUseCaseImpl(app) }

    val moduleUseCase: ModuleUseCase by lazy { ModuleUseCaseImpl(app) }

    val callManagerUseCase: CallManagerUseCase by lazy {
        // The CADbAccess argument is the property of that name declared below, not the interface:
        // as a bare value, the name resolves to the property. scriptManager here is part of the
        // cycle that firebaseMessageUseCaseRef breaks.
        CallManagerUseCaseImpl(
            stringWrapper,
            twilioPhone,
            serviceUseCase,
            schedulerPlan,
            CADbAccess,
            scriptManager,
            callUseCase
        )
    }

    val callActionUseCase: CallActionUseCase by lazy {
        // Its first access builds a large part of the graph at once: billing, store, feature,
        // speed test, both navigators, notification, script manager, service, events and
        // prefHelper.
        CallActionUseCaseImpl(
            app, billingUseCase,
            firebaseStoreUseCase,
            featureUseCase,
            speedTestUseCase,
            screenNavigator,
            callNavigator,
            notificationUseCase,
            scriptManager,
            serviceUseCase,
            events,
            prefHelper
        )
    }

    val scriptManager: ScriptManager by lazy {
        // Receives the Ref, not firebaseMessageUseCase itself. Building the message use case reads
        // callManagerUseCase and callNavigator, and both read scriptManager. If this initializer
        // read the message use case directly, it would re-enter itself on the same thread. The
        // lazy lock is reentrant, so it would not stop that, and the recursion would end in
        // StackOverflowError.
        ScriptManagerImpl(
            handler,
            firebaseMessageUseCaseRef
        )
    }

    val twilioVoice: TwilioVoice by lazy {
        // getFabricUseCase() returns a fresh FabricUseCaseImpl on each call, so twilioVoice and
        // firebaseAnalyticsUseCase each hold their own instance, not a shared one.
        TwilioVoiceImpl(
            app,
            getFabricUseCase(),
            globalUseCase,
            remoteUseCase
        )
    }

    val twilioUseCase: TwilioUseCase by lazy {
        // twilioPhone casts this value to TwilioUseCaseImpl, so the class built here has to stay
        // that implementation.
        TwilioUseCaseImpl(
            app,
            twilioVoice,
            prefHelper,
            preferenceUseCase,
            alarmUseCase,
            serviceUseCase,
            endpointControl,
            events
        )
    }

    /**
     * No interface type is declared, so the property type is inferred as RegisterUseCaseImpl. It
     * pairs endpointControl with twilioUseCase.
     */
    private val registerUseCase by lazy {
        RegisterUseCaseImpl(
            endpointControl,
            twilioUseCase
        )
    }

    val firebaseStoreUseCase: FirebaseStoreUseCase by lazy {
        FirebaseStoreUseCaseImpl(
            app,
            preferenceUseCase,
            hangupTextUseCase,
            userInfoUseCase,
            remoteUseCase,
            events
        )
    }

    /**
     * Private device call-log reader, passed only to callLogUseCase.
     */
    private val deviceUseCase: CallLogDeviceAccess by lazy { CallLogDeviceAccessImpl(app) }

    val globalUseCase: GlobalUseCase by lazy {
        GlobalUseCaseImpl(
            app,
            preferenceUseCase
        )
    }

    /**
     * Private; reached only as one of the sinks inside events. It gets its own FabricUseCaseImpl
     * from getFabricUseCase().
     */
    private val firebaseAnalyticsUseCase: FirebaseAnalyticsUseCase by lazy {
        FirebaseAnalyticsUseCaseImpl(
            app,
            getFabricUseCase(),
            preferenceUseCase,
            operatorUseCase
        )
    }

    /**
     * Also passed as a sink to events, so building events creates this controller along with
     * alarmUseCase.
     */
    val logback: LogbackController by lazy {
        LogbackController(
            app,
            alarmUseCase,
            remoteUseCase,
            preferenceUseCase
        )
    }

    /**
     * Built from four sinks: Firebase Analytics, AppsFlyer, Amplitude and logback. A large number
     * of initializers take events, so requesting almost any service also creates all four.
     */
    val events: EventsUseCase by lazy {
        EventsUseCaseImpl(
            firebaseAnalyticsUseCase,
            appsFlyerUseCase,
            amplitudeUseCase,
            logback
        )
    }

    val permissionUseCase: PermissionUseCase by lazy { PermissionUseCaseImpl(app) }

    val notificationUseCase: NotificationUseCase by lazy {
        // Needs rewardUseCase and featureUseCase, and featureUseCase needs rewardUseCase too.
        // Because both come from the same lazy, they share one reward instance instead of building
        // two.
        NotificationUseCaseImpl(
            app,
            notificationBaseUseCase,
            rewardUseCase,
            featureUseCase,
            preferenceUseCase,
            stringWrapper,
            pictureUseCase,
            contactAccess,
            events
        )
    }

    /**
     * Named like its own type: in type position the name is the interface, while a bare CADbAccess
     * used as a value elsewhere in this class means this property. It wraps the single
     * sqlLiteOpenHelper.
     */
    val CADbAccess: CADbAccess by lazy { CADbAccessImpl(sqlLiteOpenHelper) }

    val callLogNameUseCase: CallLogNameUseCase by lazy {
        CallLogNameUseCaseImpl(
            app,
            globalUseCase
        )
    }

    val rewardUseCase: RewardUseCase by lazy {
        // Shared by notificationUseCase and featureUseCase. Creating it builds
        // firebaseStoreUseCase first.
        RewardUseCaseImpl(
            app,
            firebaseStoreUseCase,
            remoteUseCase,
            events
        )
    }

    private val billingHookRevenueCat: BillingHook by lazy {
        // Private. This hook and billingHookStripe are handed together only to billingUseCase.
        BillingHookRevenueCat(
            app,
            preferenceUseCase,
            events,
            remoteUseCase
        )
    }

    private val billingHookStripe: BillingHook by lazy {
        // Reaches the server through serviceUseCase and uses the shared schedulerPlan.
        BillingHookStripe(
            remoteUseCase,
            serviceUseCase,
            schedulerPlan
        )
    }

    val billingUseCase: BillingUseCase by lazy {
        // First access builds feedbackUseCase, and with it logCaptureUseCase and
        // logServiceUseCase, as well as both billing hooks and notificationBaseUseCase.
        BillingUseCaseImpl(
            app,
            events,
            remoteUseCase,
            preferenceUseCase,
            prefHelper,
            gracePeriodDataUseCase,
            notificationBaseUseCase,
            feedbackUseCase,
            billingHookRevenueCat,
            billingHookStripe
        )
    }

    val featureUseCase: FeatureUseCase by lazy {
        // Depends on billing and reward. Bubbles, notification, grace-period handling, spam
        // detection, stream handling, audio stream, wheel control and call-action use cases read
        // this one instance.
        FeatureUseCaseImpl(
            billingUseCase,
            rewardUseCase,
            preferenceUseCase,
            prefHelper
        )
    }

    val callNavigator: CallNavigatorImpl by lazy {
        // Typed as the concrete CallNavigatorImpl, so callers see the full class. twilioPhone,
        // callActionUseCase and firebaseMessageUseCase share it, and building it also builds
        // scriptManager.
        CallNavigatorImpl(
            app,
            notificationUseCase,
            scriptManager,
            bubblesUseCase
        )
    }

    private val callLogServerAccess: CallLogServerAccess by lazy {
        // Private server-side call-log access, passed only to callLogUseCase.
        CallLogServerAccessImpl(
            serviceUseCase,
            endpointControl
        )
    }

    val callLogUseCase: CallLogUseCase by lazy {
        // getCallLogList() makes a new CallLogListImpl per call. This initializer runs once, so
        // the root ends up with a single list, and that list shares the same CADbAccess as
        // callLogUseCase itself. It also gets the shared handler.
        CallLogUseCaseImpl(
            app,
            CADbAccess,
            deviceUseCase,
            getCallLogList(),
            callLogServerAccess,
            permissionUseCase,
            handler,
            preferenceUseCase,
            contactAccess
        )
    }

    val feedbackUseCase: FeedbackUseCase by lazy {
        // logServiceUseCase is built on logCaptureUseCase, so both arguments refer to the same
        // capture instance.
        FeedbackUseCaseImpl(
            app,
            preferenceUseCase,
            prefHelper,
            userInfoUseCase,
            remoteUseCase,
            operatorUseCase,
            logCaptureUseCase,
            logServiceUseCase
        )
    }

    val recentUseCase: RecentUseCase by lazy {
        // Uses sqlLiteOpenHelper directly rather than CADbAccess, but both reach the same helper
        // object.
        RecentUseCaseImpl(
            app,
            contactAccess,
            events,
            sqlLiteOpenHelper,
            preferenceUseCase
        )
    }

    val contactsCursorUseCase: ContactsCursorUseCase by lazy {
        ContactsCursorUseCaseImpl(
            app,
            contactAccess,
            pictureUseCase
        )
    }

    val viewMvcFactory: ViewMvcFactory by lazy {
        // Combines the application-context inflater with animationUseCase, so views it creates
        // share both.
        ViewMvcFactory(
            inflater,
            animationUseCase
        )
    }

    /**
     * Wraps twilioPhone, so its first access builds the twilio graph, including callNavigator.
     */
    val callDetailsUseCase: CallDetailsUseCase by lazy { CallDetailsUseCaseImpl(twilioPhone) }

    /**
     * audioUseCase is the only holder of soundController, and bluetoothUseCase and
     * audioStreamUseCase share this one instance.
     */
    val audioUseCase: AudioUseCase by lazy { AudioUseCaseImpl(app, soundController) }

    val bluetoothUseCase: BluetoothUseCase by lazy {
        BluetoothUseCaseImpl(
            app,
            audioUseCase
        )
    }

    /**
     * Shared by prefHelper, userInfoUseCase and serviceUseCase, so they all see one auth instance.
     */
    val firebaseAuthUseCase: FirebaseAuthUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        FirebaseAuthUseCaseProvider()
    }

    val serviceUseCase: ServiceUseCase by lazy {
        // Combines endpointControl, auth and events. Billing, call-log, speed-related, login, spam
        // and message use cases all call the server through this instance.
        ServiceUseCaseImpl(
            endpointControl,
            firebaseAuthUseCase,
            events
        )
    }

    val missedCallUseCase: MissedCallUseCase by lazy {
        // callLogUseCase is built on the same CADbAccess passed here, so both see the same stored
        // calls.
        MissedCallUseCaseImpl(
            app,
            contactAccess,
            preferenceUseCase,
            CADbAccess,
            callLogUseCase,
            notificationUseCase,
            events
        )
    }

    val remoteUseCase: FirebaseRemoteUseCase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // One remote-config instance shared by stringWrapper, twilioVoice, billing, rewards,
        // logback and the other readers, so they all see the same fetched values.
        RemoteUseCaseProvider()
    }

    val amplitudeUseCase: AmplitudeUseCase by lazy { AmplitudeUseCaseImpl(app) }

    val servePhoneStateUseCase: ServePhoneStateUseCase by lazy {
        // Shared by phoneStateReceiverController and callScreeningHandler.
        ServePhoneStateUseCaseImpl(
            app,
            remoteUseCase,
            preferenceUseCase
        )
    }

    val streamHandlingUseCase: StreamHandlerUseCase by lazy {
        // audioStreamUseCase and this both read featureUseCase, and both get the same instance.
        StreamHandlerUseCaseImpl(
            featureUseCase,
            audioStreamUseCase
        )
    }

    val firebaseMessageUseCase: FirebaseMessageUseCase by lazy {
        // Takes 23 collaborators, so its first access builds nearly the whole graph. That includes
        // callManagerUseCase and callNavigator, which read scriptManager; for that reason
        // scriptManager only gets the deferred Ref below.
        FirebaseMessageUseCaseImpl(
            app,
            feedbackUseCase,
            serviceUseCase,
            missedCallUseCase,
            pictureUseCase,
            sqlLiteOpenHelper,
            events,
            preferenceUseCase,
            callNavigator,
            callManagerUseCase,
            remoteUseCase,
            firebaseStoreUseCase,
            streamHandlingUseCase,
            twilioPhone,
            twilioUseCase,
            billingUseCase,
            contactsCursorUseCase,
            smartReplyUseCase,
            notificationUseCase,
            bubblesUseCase,
            videoModule.videoCallUseCase,
            telephonyUseCase,
            callUseCase
        )
    }

    // Deferred access breaks the cycle scriptManager -> firebaseMessageUseCase -> callManagerUseCase -> scriptManager
    val firebaseMessageUseCaseRef: Ref<FirebaseMessageUseCase> by lazy(
        LazyThreadSafetyMode.SYNCHRONIZED
    ) { Ref { firebaseMessageUseCase } }

    val smartReplyUseCase: SmartReplyUseCase by lazy {
        // Depends only on preferences and remote config; firebaseMessageUseCase is its reader
        // here.
        SmartReplyUseCaseImpl(
            preferenceUseCase,
            remoteUseCase
        )
    }

    val videoUseCase: VideoUseCase by lazy { VideoUseCaseProvider() }

    val speedTestUseCase: SpeedTestUseCase by lazy {
        // Reports through events and runs on the shared schedulerPlan; callActionUseCase receives
        // it.
        SpeedTestUseCaseImpl(
            events,
            remoteUseCase,
            preferenceUseCase,
            schedulerPlan
        )
    }

    val wheelControlUseCase: WheelControlUseCase by lazy {
        // Shared by phoneStateReceiverController and by each controller returned from
        // getCallScreeningController. Building it pulls in twilioPhone and both verify use cases.
        WheelControlUseCaseImpl(
            app,
            preferenceUseCase,
            prefHelper,
            events,
            featureUseCase,
            bubblesUseCase,
            twilioPhone,
            notificationUseCase,
            verifyNumberUseCase,
            verifyLoginUseCase,
            serviceUseCase
        )
    }

    /**
     * Needs only the app; wheelThemeUseCase is its reader here.
     */
    val alertUseCase: AlertUseCase by lazy { AlertUseCaseImpl(app) }

    val phoneStateReceiverController: CAPhoneStateReceiverController by lazy {
        // First access builds callScreeningHandler, twilioPhone, wheelControlUseCase and
        // servePhoneStateUseCase together.
        CAPhoneStateReceiverControllerImpl(
            app,
            contactAccess,
            events,
            preferenceUseCase,
            callScreeningHandler,
            defaultDialerUseCase,
            twilioPhone,
            wheelControlUseCase,
            servePhoneStateUseCase,
            schedulerPlan
        )
    }

    val phoneStateListenerController: CAPhoneStateListenerController by lazy {
        CAPhoneStateListenerControllerImpl(
            app
        )
    }

    private val spamDetectUseCase: SpamDetectUseCase by lazy {
        // Private and passed only to callScreeningHandler.
        SpamDetectUseCaseImpl(
            app,
            events,
            serviceUseCase,
            remoteUseCase,
            preferenceUseCase,
            featureUseCase
        )
    }

    private val callScreeningHandler: CACallScreeningHandler by lazy {
        // Private. The one instance is shared between phoneStateReceiverController and each
        // controller from getCallScreeningController, so screening state held here is common to
        // all of them.
        CACallScreeningHandlerImpl(
            app,
            preferenceUseCase,
            events,
            CADbAccess,
            spamDetectUseCase,
            globalUseCase,
            servePhoneStateUseCase,
            notificationUseCase,
            schedulerPlan
        )
    }

    private val inCallServiceController by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CAInCallServiceController()
    }

    val bubblesUseCase: BubblesUseCase by lazy {
        BubblesUseCaseImpl(
            app,
            featureUseCase,
            notificationBaseUseCase
        )
    }

    val imageCache: ImageCache by lazy { ImageCacheImpl(app) }

    val pictureUseCase: PictureUseCase by lazy {
        // Combines imageCache with contact access and endpointControl. userInfoUseCase,
        // notificationUseCase, contactsCursorUseCase and firebaseMessageUseCase share it.
        PictureUseCaseImpl(
            app,
            imageCache,
            contactAccess,
            endpointControl
        )
    }

    val verifyNumberUseCase: VerifyNumberUseCase by lazy {
        // Shared by wheelControlUseCase and endpointLoginUseCase.
        VerifyNumberUseCaseImpl(serviceUseCase, telephonyUseCase, CADbAccess)
    }

    internal val endpointLoginUseCase: EndpointLoginUseCase by lazy {
        // Internal, so only code in the same module can reach it. verifyLoginUseCase is its reader
        // here.
        EndpointLoginUseCaseImpl(
            app,
            serviceUseCase,
            schedulerPlan,
            CADbAccess,
            feedbackUseCase,
            events,
            preferenceUseCase,
            verifyNumberUseCase,
            firebaseStoreUseCase
        )
    }

    val verifyLoginUseCase: VerifyLoginUseCase by lazy {
        // Building it builds endpointLoginUseCase, and with it verifyNumberUseCase and
        // firebaseStoreUseCase.
        VerifyLoginUseCaseImpl(
            preferenceUseCase,
            endpointLoginUseCase,
            events
        )
    }

    val audioStreamUseCase: AudioStreamUseCase by lazy {
        // Shares the same audioUseCase as bluetoothUseCase.
        AudioStreamUseCaseImpl(
            featureUseCase,
            events,
            audioUseCase
        )
    }

    val wheelThemeUseCase: WheelThemeUseCase by lazy {
        // Reads firebaseStoreUseCase and shows messages through alertUseCase.
        WheelThemeUseCaseImpl(
            app,
            firebaseStoreUseCase,
            alertUseCase
        )
    }

    val logCaptureUseCase: LogCaptureUseCase by lazy { LogCaptureUseCaseImpl(app) }

    val logServiceUseCase: LogServiceUseCase by lazy {
        // Wraps the same logCaptureUseCase instance that feedbackUseCase also receives.
        LogServiceUseCaseImpl(
            app,
            logCaptureUseCase
        )
    }

    private fun getCallLogList(): CallLogList {
        // Returns a new list on each call; the callLogUseCase initializer is the only caller.
        return CallLogListImpl(CADbAccess)
    }

    fun getCallScreeningController(): CACallScreeningServiceController {
        // Returns a new controller on each call, but all of them share events,
        // callScreeningHandler and wheelControlUseCase, so only the controller object itself is
        // per call.
        return CACallScreeningServiceController(
            app, events, callScreeningHandler, wheelControlUseCase
        )
    }

    fun getFabricUseCase(): FabricUseCase {
        // Returns a new FabricUseCaseImpl with no dependencies on each call. Nothing caches it, so
        // each caller gets its own.
        return FabricUseCaseImpl()
    }

    fun getProximityControl(): DetectProximityControl {
        // Returns a new DetectProximityControl bound to the application context on each call.
        // Nothing caches it, so each caller owns its own instance.
        return DetectProximityControl(app)
    }
}
