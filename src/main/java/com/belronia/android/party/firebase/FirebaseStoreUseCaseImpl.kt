/*
 * Reads and writes a signed-in account's Firestore data: screen actions, custom call actions, the
 * wheel theme, rewards fields and the last sign-in and referral fields. It also reads the shared
 * themes, audio and tokens collections. Each read reports through a callback from Firestore's
 * completion listener, and it falls back to locally built defaults when there is no account id,
 * the task fails or nothing comes back. The loaded flags are shared state: a request to use the
 * cache is only honoured after an earlier fetch returned documents. Custom call actions also have
 * a "custom_actions" file backup: it is written when a save fails and is uploaded again on a later
 * empty read.
 */
package com.belronia.android.party.firebase

import android.content.Context

import com.belronia.android.R
import com.belronia.android.app.BelroNiaApplication
import com.belronia.android.data.AssistantAudioFile
import com.belronia.android.data.CustomCallAction
import com.belronia.android.data.ScreenCallAction
import com.belronia.android.data.WheelTheme
import com.belronia.android.feature.internal.FeatureGeneralData
import com.belronia.android.feature.internal.FeatureUserData
import com.belronia.android.party.events.EventsUseCase
import com.belronia.android.party.icon.IconUseCase
import com.belronia.android.storage.HangupTextUseCase
import com.belronia.android.storage.data.AudioFilesListener
import com.belronia.android.storage.data.CustomActionsListener
import com.belronia.android.storage.data.ScreenActionsListener
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.android.utils.FileUtils
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.storage.FirebaseStorage

import java.util.Date
import java.util.HashMap
import java.util.Locale

import timber.log.Timber

/**
 * Dependencies: preferenceUseCase holds the referral id, the name, the gender and the referral
 * count; hangupTextUseCase builds the default hang-up texts; userInfoUseCase supplies the user
 * name; remoteUseCase gives the credits granted per referral; events records traces and errors
 * from the save methods.
 */
class FirebaseStoreUseCaseImpl(private val context: Context,
                               private val preferenceUseCase: PreferenceUseCase,
                               private val hangupTextUseCase: HangupTextUseCase,
                               private val userInfoUseCase: UserInfoUseCase,
                               private val remoteUseCase: FirebaseRemoteUseCase,
                               private val events: EventsUseCase
                               ) : FirebaseStoreUseCase {

    /**
     * Every read and write in this class goes through this one instance. It is initialized before
     * the init block below runs, because Kotlin runs initializers in declaration order.
     */
    val firebaseFirestore: FirebaseFirestore = FirebaseFirestore.getInstance()
   /**
    * Exposed through the interface for callers.
    */
   override val firebaseStorage: FirebaseStorage = FirebaseStorage.getInstance()
   /**
    * When non-null, queryRewardsGeneralData hands this back without a network call.
    */
   private var featureGeneralData: FeatureGeneralData? = null
    /**
     * Each loaded flag becomes true only after a fetch of its collection returns at least one
     * document, and nothing here resets it. While a flag is false, a useCache request is
     * downgraded to Source.DEFAULT, so a cold or empty local cache is never read as if it were the
     * real data.
     */
    private var loadedActions = false
    private var loadedThemes = false
    private var loadedScreenActions = false
    private var loadedAudioFiles = false

    init {
        // Offline persistence is what lets Source.CACHE reads return documents fetched earlier.
        // Firestore settings must be applied before the instance is used for any query, which is
        // why this sits in init.
        val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
        firebaseFirestore.firestoreSettings = settings
    }

    /**
     * Always reads with Source.DEFAULT.
     */
    override fun getScreenActions(listener: ScreenActionsListener) {
        getScreenActions(false, listener)
    }

    /**
     * Loads account/{id}/screenActions and delivers them sorted. The five built-in defaults are
     * delivered instead when there is no account, the result is empty, the task fails or setup
     * throws. The outer catch only covers the synchronous setup; anything thrown inside the
     * completion listener is outside it.
     */
    override fun getScreenActions(useCache: Boolean, listener: ScreenActionsListener) {
        try {
            var source = Source.DEFAULT
            // Example: useCache=true before any successful fetch keeps Source.DEFAULT and logs a
            // warning; after a non-empty fetch, the same call reads Source.CACHE.
            if (useCache) {
                if (loadedScreenActions) {
                    source = Source.CACHE
                } else {
                    Timber.w("Trying to load from cache but call actions not ready, ignoring cache")
                }
            }
            val accountId = Utils.getAccountId(context)
            // The listener is called synchronously here and no Firestore request is made.
            if (accountId == null) {
                Timber.w("getScreenActions(): no account id, so aborting.")
                listener.onScreenActions(getDefaultScreenCallActions())
                return
            }
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .collection("screenActions")
                    .get(source)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val list = ArrayList<ScreenCallAction>()
                            // Each document is mapped to a ScreenCallAction with Firestore's
                            // reflection-based toObject.
                            for (document in task.result!!) {
                                val action: ScreenCallAction? = document.toObject(ScreenCallAction::class.java)
                                list.add(action!!)
                            }

                            // Defaults leave loadedScreenActions false, so the next useCache
                            // request still goes to the server.
                            if (list.isEmpty()) {
                                list.addAll(getDefaultScreenCallActions())
                            } else {
                                loadedScreenActions = true

                                list.sortBy { it.pos }

                            }

                            listener.onScreenActions(list)
                            Timber.d("getScreenActions: success")
                        } else {
                            // A failed fetch, including a cache miss under Source.CACHE, ends in
                            // the defaults.
                            Timber.d(task.exception, "getScreenActions: get failed with ")
                            val list = getDefaultScreenCallActions()
                            listener.onScreenActions(list)
                        }
                    }
        } catch (e: Exception) {
            Timber.w(e, "Error loading custom actions")
            val list = getDefaultScreenCallActions()
            listener.onScreenActions(list)
        }
    }

    /**
     * Reads the global "themes" collection, not a per-account one, but it still refuses to run
     * without an account id. The cache handling is the same as in getScreenActions, using
     * loadedThemes.
     */
    override fun getWheelThemes(useCache: Boolean, listener: (List<WheelTheme>) -> Unit) {
        try {
            var source = Source.DEFAULT
            if (useCache) {
                if (loadedThemes) {
                    source = Source.CACHE
                } else {
                    Timber.w("Trying to load from cache but themes not ready, ignoring cache")
                }
            }
            val accountId = Utils.getAccountId(context)
            if (accountId != null) {
                firebaseFirestore.collection("themes")
                        .get(source)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // The documents are not sorted, so themes arrive in Firestore's
                                // document-id order.
                                val list = java.util.ArrayList<WheelTheme>()
                                for (document in task.result!!) {
                                    val wheelTheme = document.toObject(WheelTheme::class.java)
                                    list.add(wheelTheme)
                                }

                                if (list.isEmpty()) { // use defaults
                                    list.addAll(getDefaultThemes())
                                } else {
                                    loadedThemes = true
                                }
                                listener(list)
                                Timber.d("getThemes: success")
                            } else {
                                val list = getDefaultThemes()
                                listener(list)
                            }
                        }
            } else {
                Timber.w("getThemes(): no account id, so aborting.")
                val list = getDefaultThemes()
                listener(list)
            }
        } catch (e: Exception) {
            Timber.w(e, "Error loading themes")
            val list = getDefaultThemes()
            listener(list)
        }
    }

    /**
     * Linear scan that returns the first file whose url matches exactly. Because forEach is
     * inline, the return exits the whole method. Example: two files with the same url return the
     * earlier one; a null or empty list, or no match, returns null.
     */
    override fun getAudioFileByUrl(files: List<AssistantAudioFile>?, url: String): AssistantAudioFile? {
        if (!files.isNullOrEmpty()) {
            try {
                files.forEach { assistantAudioFile ->
                    if (assistantAudioFile.url == url) {
                        return assistantAudioFile
                    }
                }
            } catch (e: Exception) {
                Timber.e("Audio File error: " + e.message)
            }
        }

        return null
    }

    /**
     * Warm-up call: a server fetch of the call actions whose result is only logged. It still
     * primes the local cache, sets loadedActions when documents exist, and can migrate the file
     * backup to Firestore.
     */
    override fun init() {
        getCallActions(object : CustomActionsListener {
            override fun onCustomActions(list: List<CustomCallAction>) {
                Timber.i("Initial actions acquired")
            }
        })
    }


    /**
     * Reads the nested "theme" field of the account document. Unlike the list loaders, useCache
     * switches to Source.CACHE without checking any loaded flag. A cache miss makes the task fail
     * and yields a plain WheelTheme().
     */
    override fun getWheelTheme(useCache: Boolean, listener: (WheelTheme) -> Unit) {
        try {
            var source = Source.DEFAULT
            if (useCache) {
                source = Source.CACHE
            }

            val accountId = Utils.getAccountId(context)
            if (accountId != null) {
                firebaseFirestore.collection("account")
                        .document(accountId)
                        .get(source)
                        .addOnCompleteListener { task ->
                            var wheelTheme: WheelTheme?
                            if (task.isSuccessful) {
                                val document = task.result
                                // The field is written by saveTheme. A document without it gives
                                // null, which becomes a blank WheelTheme.
                                wheelTheme = document!!.get("theme", WheelTheme::class.java)
                                if (wheelTheme == null) {
                                    wheelTheme = WheelTheme()
                                }
                                listener(wheelTheme)
                                Timber.d("getTheme: success")
                            } else {
                                Timber.d(task.exception, "getTheme: get failed")
                                wheelTheme = WheelTheme()
                                listener(wheelTheme)
                            }
                        }
            } else {
                Timber.w("getWheelTheme(): no account id, so aborting.")
                // Without an account this returns the first built-in theme (id "default"). The
                // failure and exception paths return an unconfigured WheelTheme() instead.
                val wheelTheme = getDefaultThemes()[0]
                listener(wheelTheme)
            }
        } catch (e: Exception) {
            Timber.w(e, "Error loading theme")
            val wheelTheme = WheelTheme()
            listener(wheelTheme)
        }
    }

    /**
     * Adapts the listener interface to the lambda-based loader.
     */
    override fun getAudioFiles(useCache: Boolean, listener: AudioFilesListener) {
        getAssistantAudioFiles(useCache) { audioFiles ->
            listener.onAudioFiles(audioFiles)
        }
    }

    /**
     * Reads the global "audio" collection, so it needs no account id. Unlike the other loaders, it
     * has no defaults: failure or an exception gives an empty list.
     */
    private fun getAssistantAudioFiles(useCache: Boolean, assistantAudioFileCallback: (audioFiles: List<AssistantAudioFile>) -> Unit) {
        try {
            var source = Source.DEFAULT
            if (useCache) {
                if (loadedAudioFiles) {
                    source = Source.CACHE
                } else {
                    Timber.w("Trying to load from cache but call actions not ready, ignoring cache")
                }
            }
            firebaseFirestore.collection("audio")
                    .get(source)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val list = java.util.ArrayList<AssistantAudioFile>()
                            for (document in task.result!!) {
                                val audioFile = document.toObject(AssistantAudioFile::class.java)
                                list.add(audioFile)
                            }

                            // An empty result leaves loadedAudioFiles false. A non-empty one is
                            // ordered by each file's position field.
                            if (list.isNotEmpty()) {
                                loadedAudioFiles = true
                                list.sortBy { it.position }
                            }
                            assistantAudioFileCallback(list)
                        } else {
                            assistantAudioFileCallback(listOf())
                        } }

        } catch (e: Exception) {
            Timber.w(e, "Error loading audio files")
            assistantAudioFileCallback(listOf())
        }
    }

    /**
     * Builds three fallback themes: "default", which only sets id and name; "light"; and "blue". A
     * new list is built on each call, so callers may change the objects.
     */
    private fun getDefaultThemes(): List<WheelTheme> {
        val defaultWheelTheme = WheelTheme()
        defaultWheelTheme.id = "default"
        defaultWheelTheme.name = "Default"

        val wheelTheme2 = WheelTheme()
        wheelTheme2.id = "light"
        wheelTheme2.name = "Light"
        wheelTheme2.buttonColor = "#ffffff"
        // The mask drops the alpha byte of the ARGB color int and %06X prints the remaining RGB.
        // Example: 0xFF3366CC becomes "#3366CC".
        wheelTheme2.imageColor = String.format("#%06X", 0xFFFFFF and context.getColor(R.color.call_assistant))
        wheelTheme2.textColor = String.format("#%06X", 0xFFFFFF and context.getColor(R.color.call_assistant))

        val wheelTheme3 = WheelTheme()
        wheelTheme3.id = "blue"
        wheelTheme3.name = "Blue"
        wheelTheme3.buttonColor = String.format("#%06X", 0xFFFFFF and context.getColor(R.color.call_assistant))
        wheelTheme3.imageColor = "#ffffff"
        wheelTheme3.textColor = String.format("#%06X", 0xFFFFFF and context.getColor(R.color.call_assistant))

        return listOf(defaultWheelTheme, wheelTheme2, wheelTheme3)
    }

    /**
     * Always reads with Source.DEFAULT.
     */
    override fun getCallActions(listener: CustomActionsListener) {
     getCallActions(false) {
            listener.onCustomActions(it)
        }
    }



    /**
     * Loads account/{id}/actions. English-Canada entries are remapped and the list is sorted by
     * pos. When the result is empty or the fetch fails, it falls back to the "custom_actions" file
     * backup and then to defaultCallActions. The callback is invoked once on each path through the
     * listener.
     */
    override fun getCallActions(useCache: Boolean, callback: (actions: List<CustomCallAction>) -> Unit) {
        try {
            var source = Source.DEFAULT
            if (useCache) {
                if (loadedActions) {
                    source = Source.CACHE
                } else {
                    Timber.w("Trying to load from cache but call actions not ready, ignoring cache")
                }
            }
            val accountId = Utils.getAccountId(context)
            if (accountId == null) {
                Timber.w("getCallActions(): no account id, so aborting.")
                callback(defaultCallActions)
                return
            }
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .collection("actions")
                    .get(source)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val list = ArrayList<CustomCallAction>()
                            try {

                            // If any document fails to map or has no language, the exception ends
                            // the loop. Actions added before it are kept, later ones are dropped,
                            // and the code continues with that partial list.
                            task.result!!.forEach { document ->

                                val callAction = document.toObject(CustomCallAction::class.java)

                                    // The comparison ignores case, so "EN-ca" is also stored as
                                    // "en-US". The change only affects the returned objects, not
                                    // Firestore.
                                    if (callAction.language!!.equals("en-CA",true)) {
                                        callAction.language = "en-US"
                                    }
                                list.add(callAction)

                            } } catch (e :Exception) {
                            Timber.e(e)
                        }

                            // An empty collection triggers a migration check. If a non-empty file
                            // backup exists, it is uploaded through saveCallActions, the file is
                            // deleted and those actions are returned. If no file exists, the
                            // defaults are returned. If the file holds an empty list, the callback
                            // receives an empty list.
                            if (list.isEmpty()) {
                                val deserializeActions = FileUtils.deserializeObject(context, "custom_actions")
                                if (deserializeActions != null) {
                                    // Unchecked cast: the file is trusted to hold a list of
                                    // CustomCallAction.
                                    val actions = deserializeActions as MutableList<CustomCallAction>
                                    if (actions.isNotEmpty()) {
                                        saveCallActions(actions)
                                        FileUtils.deleteFile(context, "custom_actions")
                                        list.addAll(actions)
                                    }
                                } else {
                                    list.addAll(defaultCallActions)
                                }
                            } else {
                                // Only a non-empty server or cache result enables later cache
                                // reads. Sorting by pos restores the order saveCallActions
                                // assigned.
                                loadedActions = true

                                list.sortBy { it.pos  }
                            }
                            callback(list)
                            Timber.d("getCallActions: success")
                        } else {
                            Timber.d(task.exception, "getCallActions get failed")
                            var actions: List<CustomCallAction>? = null
                            try {
                                // A missing file becomes an exception so that it takes the same
                                // catch path as a corrupt one. Either way actions stays null.
                                val deserializeActions = (FileUtils.deserializeObject(context, "custom_actions")
                                        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.collections.List<com.belronia.android.data.CustomCallAction>")) as List<CustomCallAction>
                                actions = deserializeActions
                            } catch (e1: Exception) {
                                Timber.e(e1, "Error loading actions from file")
                            } finally {
                                // Fall back to the defaults when no saved actions could be read
                                if (actions == null || actions.isEmpty()) {
                                    // Because this runs in finally, the callback fires whether
                                    // reading the file succeeded or threw.
                                    callback(defaultCallActions)
                                } else {
                                    callback(actions)
                                }
                            }

                        }
                    }
        } catch (e: Exception) {
            Timber.w(e, "Error loading custom actions")
            callback(defaultCallActions)
        }
    }

    /**
     * Writes last_signin_at with a merge and, at most once per account, attaches the referrer
     * stored in the "referral" preference. The referral is only added when the account document
     * has no referred_by yet, and it also records referred_credits from the remote config value.
     */
    override fun updateLastLogin() {
        val accountId = Utils.getAccountId(context)
        if (accountId == null) {
            Timber.d("updateLastLogin: no account id -- abort")
            return
        }
        val userObject = HashMap<String, Any?>()
        userObject["last_signin_at"] = Date()

        val referrerId = preferenceUseCase.getSharedPreference("referral")
        // With no pending referral, only the timestamp is written.
        if (referrerId.isNullOrEmpty()) {
            doUpdateLastLogin(accountId, userObject)
            Timber.w("Referrer is null cannot proceed")
            return
        } else if (accountId == referrerId) {
            // A self-referral is discarded: the preference is deleted so this branch is not
            // repeated on the next sign-in.
            doUpdateLastLogin(accountId, userObject)
            preferenceUseCase.deleteSharedPreference("referral")
            Timber.w("Account id is the referrer cannot proceed")
            return
        } else {

            // The account document is read first, so an existing referrer is never overwritten.
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .get().addOnCompleteListener {
                        // On failure the failure listener below writes the timestamp. Returning
                        // here keeps the write from happening twice, because both listeners fire
                        // for a failed task.
                        if (!it.isSuccessful) return@addOnCompleteListener
                        val result = it.result
                        if (result != null) {
                            Timber.d("updateLastLogin() : DocumentSnapshot data: " + result.data)
                            // Events are logged through the application-level instance, not the
                            // events constructor parameter.
                            val events = BelroNiaApplication.getInstance(context).events
                            val referrerIdCheck = result.get("referred_by") as String?
                            if (referrerIdCheck.isNullOrEmpty()) {
                                userObject["referred_by"] = referrerId
                                userObject["referred_credits"] = remoteUseCase.getLong("credits_earned_per_referral")

                                preferenceUseCase.deleteSharedPreference("referral")
                                events.logEvent("invite_added")
                            } else {
                                events.logEvent("invite_already_referred")
                            }
                        } else {
                            Timber.d("No such document for login signing update")
                        }
                        // One merge write carries the timestamp plus any referral fields added
                        // above.
                        doUpdateLastLogin(accountId, userObject)
                    }.addOnFailureListener {
                        Timber.d(it, "get failed")
                        doUpdateLastLogin(accountId, userObject)
                    }

        }

    }

    /**
     * SetOptions.merge() only touches the keys in userObject, leaving fields such as theme and
     * earnedCredits intact.
     */
    private fun doUpdateLastLogin(accountId: String, userObject: HashMap<String, Any?>) {
        firebaseFirestore.collection("account")
                .document(accountId)
                .set(userObject, SetOptions.merge())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Timber.d("doUpdateLastLogin: date updated successfully")
                    } else {
                        Timber.d("doUpdateLastLogin: failed -- " + task.exception?.message)
                    }
                }
    }

    override fun saveCallActions(actions: List<CustomCallAction>?) {

        if (actions!=null && actions.isNotEmpty()) {
            val accountId = Utils.getAccountId(context)
            if (accountId != null) {
                val collectionRef: CollectionReference = firebaseFirestore.collection("account")
                    .document(accountId)
                    .collection("actions")
                collectionRef.get().addOnCompleteListener { collectionResult ->
                    if (collectionResult.isSuccessful) {
                        Timber.i("Retrieved call actions, deleting all actions")
                        // The deletes are started one by one without waiting for them before the
                        // adds below are issued.
                        collectionResult?.result?.forEach { childDocument ->
                            childDocument.reference.delete()
                                .addOnCompleteListener(OnCompleteListener<Void?> { task ->
                                    if (task.isSuccessful) {
                                        Timber.d("updated successfully")
                                    } else {
                                        Timber.d(task.exception, "updated failed")
                                    }
                                })
                        }
                        events.logTrace("Retrieving collections then add actions")
                        // pos is rewritten on the caller's own objects in list order. Example:
                        // actions [A, B, C] are stored with pos 0, 1 and 2, which is the order
                        // getCallActions sorts back into.
                        var pos = 0
                        actions.forEach { action ->
                            action.pos = pos
                            collectionRef.add(action)
                            pos++
                        }
                    } else {
                        // The error message may be null when the task carries no exception.
                        events.logError("save failed", collectionResult.exception?.message)
                        // Keep the actions in a file so getCallActions can restore them later
                        FileUtils.serializeObject(context, actions, "custom_actions")
                    }
                }
            }
        }

    }

    /**
     * Same replace-all scheme as saveCallActions, applied to screenActions. A failed read is only
     * logged; there is no file backup here.
     */
    override fun saveScreenActions(actions: List<ScreenCallAction>?) {

        if (actions!=null && actions.isNotEmpty()) {
            val accountId = Utils.getAccountId(context)
            if (accountId != null) {
                val collectionRef: CollectionReference = firebaseFirestore.collection("account")
                    .document(accountId)
                    .collection("screenActions")
                collectionRef.get().addOnCompleteListener { collectionResult ->
                    if (collectionResult.isSuccessful) {
                        Timber.i("Retrieved screen call actions, deleting all actions")
                        collectionResult?.result?.forEach { childDocument ->
                            childDocument.reference.delete()
                                .addOnCompleteListener(OnCompleteListener<Void?> { task ->
                                    if (task.isSuccessful) {
                                        Timber.d("updated successfully")
                                    } else {
                                        Timber.d(task.exception, "updated failed")
                                    }
                                })
                        }
                        events.logTrace("Retrieving collections then add actions")
                        // Positions restart at 0 on each save, matching the sort in
                        // getScreenActions.
                        var pos = 0
                        actions.forEach { action ->
                            action.pos = pos
                            collectionRef.add(action)
                            pos++
                        }
                    } else {
                        events.logError("screen save failed", collectionResult.exception?.message)
                    }
                }
            }
        }

    }

    /**
     * Stores the theme as the nested "theme" field of the account document, where getWheelTheme
     * reads it. The merge keeps the other account fields, and without an account id nothing is
     * written.
     */
    override fun saveTheme(theme: WheelTheme) {
        val accountId = Utils.getAccountId(context)
        if (accountId != null) {
            val map = HashMap<String, Any?>()
            map["theme"] = theme
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .set(map, SetOptions.merge())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Timber.d("saveTheme: theme updated successfully")
                        } else {
                            Timber.d("saveTheme: failed -- " + task.exception?.message)
                        }
                    }
        }
    }

    private fun getDefaultScreenCallActions(): List<ScreenCallAction> {
        // The "name" preference fills the user's name into three of the texts, with a bracketed
        // placeholder when it is unset.
        val username = preferenceUseCase.getSharedPreference("name", "[Your Name]")
        preferenceUseCase.getSharedPreference("user_gender", "M")
        val language = getDefaultLanguage()

        // Five actions are built in a fixed order: repeat, call me back, call you back, text me
        // and tell me more. Only the three call-back and text actions set hangup=true. pos keeps
        // its default, so the order comes from the list.
        val repeat = ScreenCallAction()
        repeat.text = context.getString(R.string.can_you_repeat_that)
        repeat.title = context.getString(R.string.repeat)
        repeat.hangup = false
        repeat.iconId = IconUseCase.IconId.REPEAT.id
        repeat.language = language
        val callMeBack = ScreenCallAction()
        callMeBack.text = context.getString(R.string.call_me_back_assistant, username)
        callMeBack.title = context.getString(R.string.call_me_back)
        callMeBack.hangup = true
        callMeBack.iconId = IconUseCase.IconId.CALL_ME_BACK.id
        callMeBack.language = language
        val callYouBack = ScreenCallAction()
        callYouBack.text = context.getString(R.string.call_you_back_assistant, username)
        callYouBack.title = context.getString(R.string.call_you_back)
        callYouBack.hangup = true
        callYouBack.iconId = IconUseCase.IconId.CALL_YOU_BACK.id
        callYouBack.language = language
        val textMe = ScreenCallAction()
        textMe.text = context.getString(R.string.text_me_back_assistant, username)
        textMe.title = context.getString(R.string.text_me)
        textMe.hangup = true
        textMe.language = language
        textMe.iconId = IconUseCase.IconId.TEXT_ME.id
        val tellMeMore = ScreenCallAction()
        tellMeMore.text = context.getString(R.string.tell_me_more_assistant)
        tellMeMore.title = context.getString(R.string.tell_me_more)
        tellMeMore.hangup = false
        tellMeMore.language = language
        tellMeMore.iconId = IconUseCase.IconId.TELL_ME_MORE.id

        return listOf(repeat, callMeBack, callYouBack, textMe, tellMeMore)
    }

    /**
     * Only Portuguese keeps the device tag. Examples: pt_BR gives "pt-BR", es_MX gives "es-ES" and
     * fr_FR gives "en-US". A Portuguese locale with no country gives "pt-".
     */
    private fun getDefaultLanguage(): String {
        var language = "${Locale.getDefault().language}-${Locale.getDefault().country}"
        if ("pt".equals(Locale.getDefault().language, ignoreCase = true)) {
            // Portuguese keeps the full language-country tag
        } else if ("es".equals(Locale.getDefault().language, ignoreCase = true)) {
            language = "es-ES"
        } else {
            language = "en-US"
        }
        return language
    }

    /**
     * As a getter, this is rebuilt on every access, so it follows the current user name, gender
     * and locale and returns new objects each time. It contains five actions: screener, hold, and
     * three voicemail hang-ups (call back, meeting, eating), each linked to a stored audio file.
     */
    override val defaultCallActions: List<CustomCallAction>
        get() {

        var username = userInfoUseCase.getUserName()
        // A null user name falls back to the same placeholder as the screen actions.
        if (username == null) {
            username = "[Your Name]"
        }
        val gender = preferenceUseCase.getSharedPreference("user_gender", "M")
        val language = getDefaultLanguage()

        // The screener and hold texts are string resources formatted with the name. The three
        // hang-up texts below come from hangupTextUseCase with the matching mode, the name and the
        // gender.
        val screenCallAction = CustomCallAction()
        screenCallAction.text = context.getString(R.string.screener_start, username)
        screenCallAction.title = context.getString(R.string.screen_call)
        screenCallAction.operation = CustomCallAction.Operation.SCREENER
        screenCallAction.language = language
        screenCallAction.url = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/assistant%2Fscreener.mp3?alt=media"

        val holdCallAction = CustomCallAction()
        holdCallAction.text = context.getString(R.string.please_hold_on, username)
        holdCallAction.title = context.getString(R.string.hold_call)
        holdCallAction.operation = CustomCallAction.Operation.HOLD
        holdCallAction.language = language
        holdCallAction.url = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/assistant%2Fholdon.mp3?alt=media"

        val callBackCallAction = CustomCallAction()
        callBackCallAction.text = hangupTextUseCase.getHangupText(HangupTextUseCase.HangupMode.CALL_BACK, username, gender)
        callBackCallAction.title = context.getString(R.string.call_back)
        callBackCallAction.operation = CustomCallAction.Operation.VOICEMAIL_HANGUP
        callBackCallAction.language = language
        callBackCallAction.url = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/assistant%2FCall%20Back.mp3?alt=media"

        val meetingCallAction = CustomCallAction()
        meetingCallAction.text = hangupTextUseCase.getHangupText(HangupTextUseCase.HangupMode.MEETING, username, gender)
        meetingCallAction.title = context.getString(R.string.meeting)
        meetingCallAction.operation = CustomCallAction.Operation.VOICEMAIL_HANGUP
        meetingCallAction.language = language
        meetingCallAction.url = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/assistant%2FMeeting.mp3?alt=media"

        val eatingCallAction = CustomCallAction()
        eatingCallAction.text = hangupTextUseCase.getHangupText(HangupTextUseCase.HangupMode.EATING, username, gender)
        eatingCallAction.title = context.getString(R.string.eating)
        eatingCallAction.operation = CustomCallAction.Operation.VOICEMAIL_HANGUP
        eatingCallAction.language = language
        eatingCallAction.url = "https://firebasestorage.googleapis.com/v0/b/example-bucket.appspot.com/o/assistant%2FEating.mp3?alt=media"


        return listOf(screenCallAction, holdCallAction, callBackCallAction, meetingCallAction, eatingCallAction)
    }

    /**
     * Reports the account's rewards fields through callback(data, usedDefault). The account is
     * read from the server when reachable, not from the cache alone. null with false means nothing
     * could be read: no account, a failed task or an exception. Default data with true means the
     * document was missing or had no earnedCredits.
     */
    override fun queryRewardsUserData(callback: (FeatureUserData?, Boolean) -> Unit) {
        try {
            val accountId = Utils.getAccountId(context)
            if (accountId == null) {
                Timber.e("getFeatureUserDataFromServer: no account id -- aborting")
                callback(null, false)
                return
            }
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .get(Source.DEFAULT)
                    .addOnCompleteListener(OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            if (task.result != null) {

                                val doc = task.result!!
                                val data = doc.data
                                val credits = data?.get("earnedCredits")
                                val referrals = data?.get("totalReferrals")
                                // The safe cast turns a missing or non-Long value into null
                                // instead of throwing.
                                val referredCredits = data?.get("referred_credits") as? Long
                                val rewardsUserData = FeatureUserData()
                                rewardsUserData.referredCredits = referredCredits
                                if (referrals !=null) {
                                    // The referral count is also kept in the "total_referrals"
                                    // preference whenever the server has it.
                                    preferenceUseCase.setSharedPreference("total_referrals", (referrals as Long))
                                    rewardsUserData.totalReferrals = referrals
                                }

                                // earnedCredits decides the outcome. When it is absent, the
                                // defaults are returned and the referral values read above are
                                // dropped. Example: {totalReferrals: 2} with no earnedCredits
                                // yields the default data with true, though the preference is
                                // still set to 2.
                                if (credits != null) {
                                    rewardsUserData.earnedCredits = credits as Long
                                    Timber.d("getFeatureUserDataFromServer: task success: got "
                                            + rewardsUserData.earnedCredits)
                                    callback(rewardsUserData, false)
                                }
                                else {
                                    val defaultData = FeatureUserData.getDefaultValue(context)
                                    Timber.d("getFeatureUserDataFromServer: task success: using default of "
                                            + defaultData.earnedCredits)
                                    callback(defaultData, true)
                                }


                            } else {
                                // No snapshot at all is handled like a document without credits.
                                val defaultData = FeatureUserData.getDefaultValue(context)
                                Timber.d("getFeatureUserDataFromServer: task success: got no data so using and saving default")
                                callback(defaultData, true)
                            }
                        } else {
                            Timber.e("getFeatureUserDataFromServer: task was not successful -- " + task.exception?.message)
                            // Unlike the empty-result cases, a failed read gives no default data.
                            callback(null, false)
                        }
                    })
        } catch (e: Exception) {
            Timber.e("getFeatureUserDataFromServer: exception -- " + e.message)
            callback(null, false)
        }
    }

    /**
     * Uses the held general data when present. Otherwise it queries the server each time, since
     * the result is passed straight to the callback.
     */
    override fun queryRewardsGeneralData(callback: (FeatureGeneralData) -> Unit) {
       val data = featureGeneralData
        if (data!=null) {
            callback(data)
        } else {
            getFeatureGeneralDataFromServer { featureGeneralData ->
                callback(featureGeneralData)
            }
        }
    }

    override fun updateRewardsUserData(featureUserData: FeatureUserData) {
        // The lock covers building the map and issuing the write. The write itself finishes
        // asynchronously, outside it.
        synchronized(this) {
            val accountId = Utils.getAccountId(context)
            if (accountId == null) {
                Timber.d("updateRewardsUserData: no account id -- abort")
                return
            }
            val userObject = HashMap<String, Any?>()
            userObject["earnedCredits"] = featureUserData.earnedCredits
            userObject["totalReferrals"] = featureUserData.totalReferrals
            // referred_credits is only sent when known, so a null here never clears the stored
            // value under the merge.
            if (featureUserData.referredCredits != null) {
                userObject["referred_credits"] = featureUserData.referredCredits
            }
            firebaseFirestore.collection("account")
                    .document(accountId)
                    .set(userObject, SetOptions.merge())
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Timber.d("updateRewardsUserData: user data updated successfully - " + featureUserData.earnedCredits)
                        } else {
                            Timber.d("updateRewardsUserData: failed -- " + task.exception?.message)
                        }
                    }
        }
    }

    /**
     * Builds the general data from the global "tokens" collection, starting from the defaults and
     * overlaying each document's "tokenCost" map onto creditCost. Later documents override earlier
     * ones on the same key: a tokenCost of {x: 5} followed by {x: 7} leaves x = 7. No account, a
     * failed task or an exception gives the plain defaults.
     */
    private fun getFeatureGeneralDataFromServer(callback: (FeatureGeneralData) -> Unit) {
        try {
            if (Utils.getAccountId(context) == null) {
                callback(FeatureGeneralData.getDefaultValue())
                return
            }
            firebaseFirestore.collection("tokens")
                    .get(Source.DEFAULT)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val generalData = FeatureGeneralData.getDefaultValue()
                            for (document in task.result!!) {
                                val data = document.data
                                // Only the "tokenCost" key is read; every other key is logged and
                                // ignored.
                                for (s in data.keys) {
                                    when (s) {
                                        "tokenCost" -> {
                                            // Unchecked cast: the field is trusted to be a map
                                            // from names to Long costs.
                                            val credits = data[s] as HashMap<String, Long>?
                                            if (credits != null) {
                                                generalData.creditCost.putAll(credits)
                                            }
                                        }
                                        else -> {
                                            Timber.e("Unused key $s")
                                        }
                                    }
                                }
                            }
                            callback(generalData)
                        } else {
                            callback(FeatureGeneralData.getDefaultValue())
                        }
                    }
        } catch (e: Exception) {
            callback(FeatureGeneralData.getDefaultValue())
        }
    }



}
