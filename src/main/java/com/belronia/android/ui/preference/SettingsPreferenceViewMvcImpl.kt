/*
 * Connects a PreferenceFragmentCompat's preference screen to registered listeners: it looks up
 * preferences by key, passes each click or carrier choice to every listener, and lets callers
 * change preferences. Most preferences are looked up while the object is built, and the click
 * handlers are set in init, so the fragment's preference hierarchy must already be loaded at that
 * point. A few preferences are looked up lazily on first use instead. Callers name a preference
 * either by Pref, which fixed when-tables map to a field, a parent category or a checkbox, or by
 * raw key for checkbox and edit-text values. Setters do nothing when the lookup gives null.
 */
package com.belronia.android.ui.preference

import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference

import com.belronia.libs.recover.common.observable.BaseObservableImpl

/**
 * Each event handler goes through the listeners held by the base class, so every registered
 * listener is called for every click, in the base class's iteration order.
 */
class SettingsPreferenceViewMvcImpl(
    private val rootView: PreferenceFragmentCompat
) : BaseObservableImpl<SettingsPreferenceViewMvc.Listener>(), SettingsPreferenceViewMvc {
    /**
     * These two categories are used only as parents in findCategory, which removePreference needs
     * to take a preference off the screen.
     */
    private val mainCategory = findPreference<PreferenceCategory>("category_main")
    private val labsCategory = findPreference<PreferenceCategory>("category_labs")
    private val personalize = findPreference<Preference>("personalize")
    private val blockSpam = findPreference<Preference>("block_spam_calls")
    private val blockSpamUnlock = findPreference<Preference>("block_spam_calls_unlock")

    //preferences
    private val customizeButtons = findPreference<Preference>("custom_incoming_call_buttons")
    private val customizeButtonsUnlock = findPreference<Preference>("custom_incoming_call_buttons_unlock")
    private val customizeScreenerButtons = findPreference<Preference>("screener_custom_voice_replies")
    private val customizeScreenerButtonsUnlock = findPreference<Preference>("screener_custom_voice_replies_unlock")
    private val smartReplies = findPreference<Preference>("smart_replies")
    private val smartRepliesUnlock = findPreference<Preference>("smart_replies_unlock")
    /**
     * Although this is a CheckBoxPreference, findChecked(Pref) does not map DARK_MODE to it, so
     * only the key-based setChecked overload can change its state.
     */
    private val darkMode = findPreference<CheckBoxPreference>("dark_mode")
    private val greeting = findPreference<Preference>("record_greeting")
    private val defaultDialer = findPreference<CheckBoxPreference>("default_dialer")
    private val batteryOptimization = findPreference<CheckBoxPreference>("batteryOptimization")
    private val deleteAll = findPreference<Preference>("delete_all")
    private val enhancedDailer = findPreference<CheckBoxPreference>("feature_enhanced_dialer")
    /**
     * The hard cast makes construction throw if "selected_carrier" is missing or is not a
     * ListPreference, which is why the field is non-null and is used without safe calls below.
     */
    private val selectCarrier = findPreference<Preference>("selected_carrier") as ListPreference
    private val activateBelroNia = findPreference<Preference>("activate_call_assistant")
    private val deactivateBelroNia = findPreference<Preference>("deactivate_call_assistant")
    private val testCall = findPreference<Preference>("test_call")
    private val verify = findPreference<Preference>("verify_number")
    /**
     * Lazy lookups run on the first findPreference(Pref) call for their Pref rather than at
     * construction. The result is cached after that, even when it is null.
     */
    private val msgBubble by lazy {
        findPreference<Preference>("feature_bubbles")
    }
    private val audioStream by lazy {
        findPreference<Preference>("feature_audio_stream")
    }
    private val hdAudio by lazy {
        findPreference<Preference>("feature_hd_audio")
    }
    private val autoPilot by lazy {
        findPreference<Preference>("feature_auto_pilot")
    }
    private val videoCall by lazy {
        findPreference<Preference>("feature_video")
    }
    private val recordCalls by lazy {
        findPreference<Preference>("feature_record_calls")
    }
    private val labsFeedback = findPreference<Preference>("labs_feedback")
    private val webApp by lazy {
        findPreference<Preference>("feature_web_app")
    }
    private val logout = findPreference<Preference>("logout_account")
    private val delete = findPreference<Preference>("delete_account")
    private val versionInfo = findPreference<Preference>("version_info")

    private val privacy = findPreference<Preference>("privacy_pref")
    private val terms = findPreference<Preference>("terms_pref")

    init {
        // Every click handler takes no arguments from the preference and returns true, which tells
        // the preference library the click was handled.
        activateBelroNia?.setOnPreferenceClickListener {
            listeners.forEach { it.onActivateClicked() }
            true
        }
        deactivateBelroNia?.setOnPreferenceClickListener {
            listeners.forEach { it.onDeactivateClicked() }
            true
        }
        testCall?.setOnPreferenceClickListener {
            listeners.forEach { it.onTestCallClicked() }
            true
        }
        verify?.setOnPreferenceClickListener {
            listeners.forEach { it.onVerifyNumberClicked() }
            true
        }
        labsFeedback?.setOnPreferenceClickListener {
            listeners.forEach { it.onLabsFeedbackClicked() }
            true
        }
        logout?.setOnPreferenceClickListener {
            listeners.forEach { it.onLogoutClicked() }
            true
        }
        delete?.setOnPreferenceClickListener {
            listeners.forEach { it.onDeleteAccountClicked() }
            true
        }
        versionInfo?.setOnPreferenceClickListener {
            listeners.forEach { it.onVersionInfoClicked() }
            true
        }
        privacy?.setOnPreferenceClickListener {
            listeners.forEach { it.onPrivacyClicked() }
            true
        }
        terms?.setOnPreferenceClickListener {
            listeners.forEach { it.onTermsClicked() }
            true
        }
        personalize?.setOnPreferenceClickListener {
            listeners.forEach { it.onPersonalizeClicked() }
            true
        }
        // Only the fact of the click is forwarded; the checkbox's checked state is not passed to
        // listeners.
        batteryOptimization?.setOnPreferenceClickListener {
            listeners.forEach { it.onBatteryOptimizationChecked() }
            true
        }
        blockSpamUnlock?.setOnPreferenceClickListener {
            listeners.forEach { it.onBlockSpamUnlockedClicked() }
            true
        }
        customizeButtons?.setOnPreferenceClickListener {
            listeners.forEach { it.onCustomizeButtonsClicked() }
            true
        }
        customizeButtonsUnlock?.setOnPreferenceClickListener {
            listeners.forEach { it.onCustomizeButtonsUnlockedClicked() }
            true
        }
        customizeScreenerButtons?.setOnPreferenceClickListener {
            listeners.forEach { it.onCustomizeScreenerClicked() }
            true
        }
        customizeScreenerButtonsUnlock?.setOnPreferenceClickListener {
            listeners.forEach { it.onCustomizeScreenerUnlockedClicked() }
            true
        }
        darkMode?.setOnPreferenceClickListener {
            listeners.forEach { it.onDarkModeClicked() }
            true
        }
        defaultDialer?.setOnPreferenceClickListener {
            listeners.forEach { it.onDefaultDialerClicked() }
            true
        }
        deleteAll?.setOnPreferenceClickListener {
            listeners.forEach { it.onDeleteAllClicked() }
            true
        }
        enhancedDailer?.setOnPreferenceClickListener {
            listeners.forEach { it.onEnhancedDialerClicked() }
            true
        }
        videoCall?.setOnPreferenceClickListener {
            listeners.forEach { it.onVideoCallClicked() }
            true
        }
        greeting?.setOnPreferenceClickListener {
            listeners.forEach { it.onSetupVoicemailClicked() }
            true
        }
        // The change is rejected as soon as one listener refuses the carrier
        selectCarrier.setOnPreferenceChangeListener { _, newValue ->
            listeners.forEach {
                // A value that is not a String reaches listeners as null because of the safe cast.
                if (!it.onSelectCarrierClicked(newValue as? String)) {
                    // This labelled return leaves the change-listener lambda from inside the
                    // inline forEach, so listeners after the refusing one are never called.
                    return@setOnPreferenceChangeListener false
                }
            }
            // With no listeners registered the loop is empty and the change is accepted; returning
            // true lets the ListPreference store the new value.
            return@setOnPreferenceChangeListener true
        }
        smartRepliesUnlock?.setOnPreferenceClickListener {
            listeners.forEach { it.onSmartRepliesUnlock() }
            true
        }
    }

    /**
     * The when must cover every Pref value, so adding a Pref value without a case here fails to
     * compile. The lazy fields are first resolved through this method.
     */
    private fun findPreference(pref: SettingsPreferenceViewMvc.Pref): Preference? {
        return when (pref) {
            SettingsPreferenceViewMvc.Pref.AUDIO_STREAM -> audioStream
            SettingsPreferenceViewMvc.Pref.AUTO_PILOT -> autoPilot
            SettingsPreferenceViewMvc.Pref.BATTERY_OPTIMIZATION -> batteryOptimization
            SettingsPreferenceViewMvc.Pref.BLOCK_SPAM -> blockSpam
            SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK -> blockSpamUnlock
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS -> customizeButtons
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS_UNLOCK -> customizeButtonsUnlock
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER -> customizeScreenerButtons
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER_UNLOCK -> customizeScreenerButtonsUnlock
            SettingsPreferenceViewMvc.Pref.DARK_MODE -> darkMode
            SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER -> defaultDialer
            SettingsPreferenceViewMvc.Pref.ENHANCED_DIALER -> enhancedDailer
            SettingsPreferenceViewMvc.Pref.FEEDBACK -> labsFeedback
            SettingsPreferenceViewMvc.Pref.HD_AUDIO -> hdAudio
            SettingsPreferenceViewMvc.Pref.MSG_BUBBLES -> msgBubble
            SettingsPreferenceViewMvc.Pref.RECORD_CALLS -> recordCalls
            SettingsPreferenceViewMvc.Pref.SELECT_CARRIER -> selectCarrier
            SettingsPreferenceViewMvc.Pref.SMART_REPLIES -> smartReplies
            SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK -> smartRepliesUnlock
            SettingsPreferenceViewMvc.Pref.VERSION_INFO -> versionInfo
            SettingsPreferenceViewMvc.Pref.VIDEO -> videoCall
            SettingsPreferenceViewMvc.Pref.WEB_APP -> webApp
        }
    }

    /**
     * Gives the group that removePreference detaches from; a null result makes removal a no-op.
     * For example, removePreference(CUSTOMIZE_BUTTONS_UNLOCK) changes nothing, while
     * CUSTOMIZE_BUTTONS is removed from mainCategory.
     */
    private fun findCategory(pref: SettingsPreferenceViewMvc.Pref): PreferenceCategory? {
        return when (pref) {
            SettingsPreferenceViewMvc.Pref.AUDIO_STREAM -> labsCategory
            SettingsPreferenceViewMvc.Pref.AUTO_PILOT -> labsCategory
            SettingsPreferenceViewMvc.Pref.BATTERY_OPTIMIZATION -> null
            SettingsPreferenceViewMvc.Pref.BLOCK_SPAM -> mainCategory
            SettingsPreferenceViewMvc.Pref.BLOCK_SPAM_UNLOCK -> mainCategory
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS -> mainCategory
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_BUTTONS_UNLOCK -> null
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER -> mainCategory
            SettingsPreferenceViewMvc.Pref.CUSTOMIZE_SCREENER_UNLOCK -> mainCategory
            SettingsPreferenceViewMvc.Pref.DARK_MODE -> null
            SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER -> null
            SettingsPreferenceViewMvc.Pref.ENHANCED_DIALER -> labsCategory
            SettingsPreferenceViewMvc.Pref.FEEDBACK -> null
            SettingsPreferenceViewMvc.Pref.HD_AUDIO -> labsCategory
            SettingsPreferenceViewMvc.Pref.MSG_BUBBLES -> labsCategory
            SettingsPreferenceViewMvc.Pref.RECORD_CALLS -> null
            SettingsPreferenceViewMvc.Pref.SELECT_CARRIER -> null
            SettingsPreferenceViewMvc.Pref.SMART_REPLIES -> mainCategory
            SettingsPreferenceViewMvc.Pref.SMART_REPLIES_UNLOCK -> mainCategory
            SettingsPreferenceViewMvc.Pref.VERSION_INFO -> null
            SettingsPreferenceViewMvc.Pref.VIDEO -> labsCategory
            SettingsPreferenceViewMvc.Pref.WEB_APP -> labsCategory
        }
    }

    /**
     * Only these three Pref values resolve to a checkbox. Every other value, including DARK_MODE
     * and SELECT_CARRIER, gives null, so setChecked(Pref, Boolean) silently ignores it.
     */
    private fun findChecked(pref: SettingsPreferenceViewMvc.Pref): CheckBoxPreference? {
        return when (pref) {
            SettingsPreferenceViewMvc.Pref.BATTERY_OPTIMIZATION -> batteryOptimization
            SettingsPreferenceViewMvc.Pref.DEFAULT_DIALER -> defaultDialer
            SettingsPreferenceViewMvc.Pref.ENHANCED_DIALER -> enhancedDailer
            else -> null
        }
    }

    /**
     * The flag lambda is evaluated only after the key resolves to a CheckBoxPreference. The return
     * value reports whether the state was applied: false for a missing key or a preference of
     * another type.
     */
    override fun setChecked(key: String, flag: () -> Boolean): Boolean {
        return findChecked(key)?.let {
            it.isChecked = flag()
            true
        } ?: false
    }

    /**
     * The safe cast returns null both when the key is absent and when its preference is not an
     * EditTextPreference.
     */
    private fun findEditText(key: String): EditTextPreference? {
        return findPreference<Preference>(key) as? EditTextPreference
    }

    private fun findChecked(key: String): CheckBoxPreference? {
        return findPreference<Preference>(key) as? CheckBoxPreference
    }

    /**
     * T is inferred from the caller's declared type. The fragment's lookup returns null for a key
     * not in its hierarchy, so every field above may be null except selectCarrier.
     */
    private fun <T:Preference> findPreference(key:String): T? {
        return rootView.findPreference(key)
    }

    /**
     * Both lookups must succeed; a Pref whose category is null, or whose preference is not found,
     * is left in place.
     */
    override fun removePreference(pref: SettingsPreferenceViewMvc.Pref) {
        this.findPreference(pref)?.let {
            this.findCategory(pref)?.removePreference(it)
        }
    }

    /**
     * The same array serves as labels and as stored values, so the text a user picks is exactly
     * the string passed to onSelectCarrierClicked.
     */
    override fun setCarrierList(items: Array<String>) {
        selectCarrier.entries = items
        selectCarrier.entryValues = items
    }

    override fun setChecked(
        pref: SettingsPreferenceViewMvc.Pref,
        checked: Boolean
    ) {
        // Unlike the key-based overload, this version reports nothing when the Pref has no
        // checkbox mapping.
        this.findChecked(pref)?.isChecked = checked
    }

    override fun setDefaultValue(
        pref: SettingsPreferenceViewMvc.Pref,
        value: String?
    ) {
        // A default value is used only when nothing has been stored for the key, so this does not
        // change a value already saved.
        this.findPreference(pref)?.setDefaultValue(value)
    }

    /**
     * The text lambda runs only when the key resolves to an EditTextPreference; the result is true
     * when the text was set.
     */
    override fun setEditText(key: String, text: () -> String): Boolean {
        return this.findEditText(key)?.let {
            it.text = text()
            true
        } ?: false
    }

    override fun setEnabled(
        pref: SettingsPreferenceViewMvc.Pref,
        enabled: Boolean
    ) {
        // A disabled preference stays visible but does not respond to clicks, so its handler from
        // init does not fire.
        this.findPreference(pref)?.isEnabled = enabled
    }

    override fun setSummmary(
        pref: SettingsPreferenceViewMvc.Pref,
        summary: String?
    ) {
        // Passing null clears the summary line.
        this.findPreference(pref)?.summary = summary
    }

    override fun setTitle(
        pref: SettingsPreferenceViewMvc.Pref,
        title: String?
    ) {
        this.findPreference(pref)?.title = title
    }

    override fun setVisible(
        pref: SettingsPreferenceViewMvc.Pref,
        visible: Boolean
    ) {
        // Hiding keeps the preference in the hierarchy, unlike removePreference. It also works for
        // Pref values whose category is null, such as DARK_MODE or VERSION_INFO.
        this.findPreference(pref)?.isVisible = visible
    }
}
