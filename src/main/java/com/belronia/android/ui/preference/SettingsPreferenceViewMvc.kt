/*
 * Defines the contract between the settings view and its controller. The view reports user actions
 * to registered Listener callbacks, and the controller decides what the view shows through setters
 * keyed by a Pref value or a raw key string.
 */
package com.belronia.android.ui.preference

import com.belronia.libs.recover.common.observable.BaseObservable

interface SettingsPreferenceViewMvc : BaseObservable<SettingsPreferenceViewMvc.Listener> {

    interface Listener {

        fun onSmartRepliesUnlock()

        /**
         * This is the only callback that returns a value, and the carrier it receives may be null.
         */
        fun onSelectCarrierClicked(carrier: String?): Boolean

        fun onDeleteAllClicked()

        fun onActivateClicked()

        fun onDeactivateClicked()

        fun onSetupVoicemailClicked()

        fun onCustomizeButtonsClicked()

        fun onTestCallClicked()

        fun onCustomizeScreenerClicked()

        fun onPersonalizeClicked()

        fun onDefaultDialerClicked()

        fun onBlockSpamUnlockedClicked()

        fun onCustomizeButtonsUnlockedClicked()

        fun onCustomizeScreenerUnlockedClicked()

        fun onVideoCallClicked()

        fun onDarkModeClicked()

        fun onVerifyNumberClicked()

        fun onTermsClicked()

        fun onPrivacyClicked()

        fun onLogoutClicked()

        fun onDeleteAccountClicked()

        fun onVersionInfoClicked()

        fun onBatteryOptimizationChecked()

        fun onEnhancedDialerClicked()

        fun onLabsFeedbackClicked()
    }

    /**
     * Takes a raw preference key string instead of a Pref, and takes the default as a function
     * rather than a value.
     */
    fun setChecked(key: String, defaultValue: () -> Boolean): Boolean

    fun setEditText(key: String, defaultValue: () -> String): Boolean

    fun setTitle(p: Pref, title: String?)

    fun setSummmary(p: Pref, summary: String?)

    /**
     * Fills the carrier choices shown for selection.
     */
    fun setCarrierList(values: Array<String>)

    fun setDefaultValue(p: Pref, defaultValue: String?)

    /**
     * This overload takes a Pref and the checked state directly, and unlike the key-string version
     * it returns nothing.
     */
    fun setChecked(p: Pref, checked: Boolean)

    fun setVisible(p: Pref, check: Boolean)

    fun setEnabled(p: Pref, check: Boolean)

    fun removePreference(p: Pref)

    /**
     * Names the preferences that the Pref-based setters and removePreference can address.
     */
    enum class Pref {
        AUTO_PILOT,
        AUDIO_STREAM,
        BATTERY_OPTIMIZATION,
        BLOCK_SPAM,
        BLOCK_SPAM_UNLOCK,
        CUSTOMIZE_BUTTONS,
        CUSTOMIZE_BUTTONS_UNLOCK,
        CUSTOMIZE_SCREENER,
        CUSTOMIZE_SCREENER_UNLOCK,
        DARK_MODE,
        DEFAULT_DIALER,
        ENHANCED_DIALER,
        HD_AUDIO,
        MSG_BUBBLES,
        SELECT_CARRIER,
        SMART_REPLIES,
        SMART_REPLIES_UNLOCK,
        WEB_APP,
        RECORD_CALLS,
        VERSION_INFO,
        VIDEO,
        FEEDBACK,
    }

}
