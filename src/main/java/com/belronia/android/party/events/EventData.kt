/*
 * Defines a closed set of event values, each exposing an optional event name string through name.
 * Events without details are singleton objects with a fixed name, while events that carry details
 * are data classes whose constructor fields hold those details. Most data classes also fix a name,
 * but four pass null, so any code reading name must handle null. Because the class is sealed, a
 * when over EventData can cover every subtype without an else branch.
 */
package com.belronia.android.party.events

import com.belronia.android.feature.data.Feature

/**
 * name is nullable so that subtypes without a fixed name can pass null; every object subtype
 * passes a non-null string literal.
 */
sealed class EventData(val name: String?) {

    /**
     * Each object is a singleton, so every reference to it is the same instance and checks against
     * it work by identity.
     */
    object ONBOARDING_START : EventData("onboarding_start")
    object ONBOARDING_FORWARDING_HELP : EventData("onboarding_call_assistant_forward_help")
    object ONBOARDING_FORWARDING_MANUAL : EventData("onboarding_call_assistant_forward_manual")
    object ONBOARDING_FORWARDING_ACTIVATE : EventData("onboarding_call_assistant_dialog_invoked")
    object ONBOARDING_FORWARDING_CANCEL : EventData("onboarding_call_assistant_dialog_cancel")
    object ONBOARDING_CALL_FORWARDING_SUCCESSFUL : EventData("onboarding_call_forwarding_successful")
    object ONBOARDING_CALL_FORWARDING_UNSUCCESSFUL : EventData("onboarding_call_forwarding_unsuccessful")
    /**
     * Passes null as name, so only its type and its three fields identify it; as a data class, two
     * instances with equal command, number and mmi compare equal, and because the fields are var,
     * changing one after construction also changes equals and hashCode results.
     */
    data class CALL_FORWARDING_ON protected constructor(
        var command: String? = null,
        var number: String? = null,
        var mmi: String? = null
    ) : EventData(null)

    /**
     * Like CALL_FORWARDING_ON, passes a null name; command defaults to null when omitted.
     */
    data class CALL_FORWARDING_OFF protected constructor(
        var command: String? = null
    ) : EventData(null)

    /**
     * oldVersion may be null while newVersion is required, so an instance can carry a new version
     * with no prior one.
     */
    data class VERSION(
        val oldVersion: String?,
        val newVersion: String
    ) : EventData("af_level_achieved")

    data class ADDRESS_INFO(
        val country: String
    ) : EventData("af_re_engage")

    /**
     * Equality of two instances depends on how Feature defines equals, since feature is the only
     * field.
     */
    data class CREDIT_SPENT(
        val feature: Feature
    ) : EventData("af_spent_credits")

    object TEST_FAILED_ACTIVITY : EventData("test_failed_activity")
    object TEST_FAILED_TRY_AGAIN : EventData("test_failed_try_again")
    object TEST_FAILED_TROUBLESHOOT : EventData("test_failed_troubleshoot")

    // Login events
    object LOGIN_CLOSE : EventData("login_close")
    object LOGIN_ONDEFAULTDIALERDENIED : EventData("login_onDefaultDialerDenied")
    object LOGIN_ONDEFAULTDIALERSUCCESS : EventData("login_onDefaultDialerSuccess")
    object LOGIN_ONPERMISSIONSUCCESS : EventData("login_onPermissionSuccess")
    object LOGIN_ONLOGINCLICKED : EventData("login_onLoginClicked")
    object LOGIN_ONPERMISSIONDENIED : EventData("login_onPermissionDenied")
    object LOGIN_RENEW_START : EventData("login_renew_start")
    object LOGIN_RENEW_SUCCESS : EventData("login_renew_success")
    object FIREBASE_AUTH_SUCCESS : EventData("firebase_auth_success")

    /**
     * Keeps the error text in a mutable field and passes a null name, whereas LOGIN_ERROR below
     * carries a fixed name and an immutable error.
     */
    data class FIREBASE_AUTH_ERROR protected constructor(
        var error: String? = null
    ) : EventData(null)

    object ONBOARDING_COMPLETE : EventData("af_complete_registration")
    object LOGIN : EventData("af_login")

    /**
     * cents defaults to 0 when omitted and name is null; SUBSCRIBED below holds the same kind of
     * amount but requires it and has a fixed name.
     */
    data class START_SUBSCRIPTION protected constructor(
        var cents: Int = 0
    ) : EventData(null)

    data class SUBSCRIBED(
        val cents: Int
    ) : EventData("af_subscribe")

    data class LOGIN_SUCCESS(
        val provider: String?
    ) : EventData("login_success")

    data class LOGIN_ERROR(
        val error: String?
    ) : EventData("login_error")

    object GRACE_PERIOD_START : EventData("grace_period_started")
    object GRACE_PERIOD_END : EventData("grace_period_ended")

    object GOOGLE_SIGN_OUT : EventData("google_sign_out")

    // Paywall and ads events
    object PAYWALL_START : EventData("paywall_start")
    object PAYWALL_CLOSE_BUTTON_CLICKED : EventData("paywall_close_button_clicked")
    object PAYWALL_ANNUAL_PREMIUM_SUBSCRIPTION_CLICKED : EventData("paywall_annual_subscription_clicked")
    object PAYWALL_MONTHLY_PREMIUM_SUBSCRIPTION_CLICKED : EventData("paywall_monthly_subscription_clicked")
    object PAYWALL_ANNUAL_LITE_SUBSCRIPTION_CLICKED : EventData("paywall_annual_lite_subscription_clicked")
    object PAYWALL_MONTHLY_LITE_SUBSCRIPTION_CLICKED : EventData("paywall_monthly_lite_subscription_clicked")
    object PAYWALL_CONTINUE_SELECTED : EventData("paywall_continue_lite_selected")
    object PAYWALL_RAN_OUT_OF_CREDITS_SHOWN : EventData("paywall_ran_out_of_credits_shown")
    object PAYWALL_SUBSCRIBE_FROM_RAN_OUT_OF_CREDITS_CLICKED : EventData("paywall_subscribe_from_ran_out_of_credits")
    object REWARD_AD_SUCCESS : EventData("reward_ad_success")
    object REWARD_AD_FAILED : EventData("reward_ad_failed")

    /**
     * msg is non-null, so the caller must supply some text even when no detail is at hand.
     */
    data class AD_FAILED(
        val msg: String
    ) : EventData("ad_failed")

    object AD_LOADED : EventData("ad_loaded")

    /**
     * code is an Int here, while SMS_NUMBER_VERIFICATION_ERROR takes its code as a String.
     */
    data class PURCHASES_ERROR(
        val code: Int
    ) : EventData("purchases_error")

    /**
     * from and type are required while error may be null; user_cancelled marks whether the failure
     * came from the user cancelling.
     */
    data class SUBSCRIPTION_ERROR(
        val from: String,
        val type: String,
        val error: String?,
        val user_cancelled: Boolean
    ) : EventData("subscription_error")

    object EDITOR_MENU_BUTTON : EventData("editor_menu_button")
    object EDITOR_CANCEL : EventData("editor_cancel")
    object EDITOR_PLAY : EventData("editor_play")
    object EDITOR_SAVE : EventData("editor_save")

    /**
     * TEST_WELCOME_ICS has the same single mode field, but the two are distinct types, so a
     * generated equals never treats them as equal even with the same mode, and each has its own
     * name.
     */
    data class TEST_EDIT_ICS(
        val mode: Int
    ) : EventData("test_edit_ics")

    // Screener
    object EDITOR_SCREENER_MENU_BUTTON : EventData("editor_screener_menu_button")
    object EDITOR_SCREENER_CANCEL : EventData("editor_screener_cancel")
    object EDITOR_SCREENER_PLAY : EventData("editor_screener_play")
    object EDITOR_SCREENER_SAVE : EventData("editor_screener_save")

    object RECORD_UPLOADED : EventData("record_uploaded")
    object RECORD_UPLOAD_FAIL : EventData("record_upload_fail")

    object DELETE_VOICEMAIL : EventData("delete_voicemail")
    object READ_ALL_VOICEMAIL : EventData("read_all_voicemail")

    /**
     * action is a required string, so a single event name covers every action and only this field
     * tells them apart.
     */
    data class CALL_ACTION(
        val action: String
    ) : EventData("incoming_call_action_custom")

    object SCREENER_ANSWER : EventData("screener_answer")
    object SCREENER_HANGUP : EventData("screener_hangup")
    object SCREENER_HOLD : EventData("screener_hold")
    object SCREENER_QUICK_REPLY : EventData("screener_quick_reply")

    data class SCREENER_SMART_REPLY(
        val tag: String?
    ) : EventData("screener_smart_reply")

    object SCREENER_DONE : EventData("screener_done")
    object SCREENER_BLOCK : EventData("screener_block")

    /**
     * Same shape as SCREENER_SMART_REPLY, a nullable tag, yet a separate type with its own name.
     */
    data class SCREENER_REPLY(
        val tag: String?
    ) : EventData("screener_reply")

    // Settings
    object SETTINGS : EventData("Settings")

    // Call log events
    object CALL_LOG_UNBLOCK_NUMBER : EventData("call_log_unblock_number")
    object CALL_LOG_BLOCK_NUMBER : EventData("call_log_block_number")
    object CALL_LOG_PLAY : EventData("call_log_play")

    // Test ICS
    data class TEST_WELCOME_ICS(
        val mode: Int
    ) : EventData("test_welcome_ics")

    // SHOW PREFERENCES
    object SHOW_PREFERENCES : EventData("show_preferences")

    // Default Dialer change
    object PREF_DEFAULT_DIALER : EventData("pref_default_dialer")

    // SMS Verification Code
    object SMS_VERIFICATION_START : EventData("sms_verification_start")
    object SMS_VERIFICATION_CANCEL : EventData("sms_verification_cancel")

    /**
     * code is a non-null String, unlike the Int code of PURCHASES_ERROR.
     */
    data class SMS_NUMBER_VERIFICATION_ERROR(
        val code: String
    ) : EventData("sms_number_verification_error")

    object SMS_VERIFICATION_CODE : EventData("sms_verification_code")

    object NUMBER_VERIFICATION_SMS_RETRY : EventData("number_verification_sms_retry")
    object NUMBER_VERIFICATION_CANCELED : EventData("number_verification_canceled")
    object NUMBER_VERIFICATION_SEND : EventData("number_verification_send")
    object NUMBER_VERIFICATION_SUCCESS : EventData("number_verification_success")
    object NUMBER_VERIFICATION_FAILED : EventData("number_verification_failed")
    /**
     * A separate object from NUMBER_VERIFICATION_SUCCESS, so a when can treat an already verified
     * number apart from a fresh verification.
     */
    object NUMBER_ALREADY_VERIFIED : EventData("number_already_verified")

    //Logout event
    object LOGOUT : EventData("logout")

    //Delete account event
    object DELETE_ACCOUNT : EventData("delete_account")

    // Delete Call
    object DELETE_CALL : EventData("delete_call")

    /**
     * A parameterless object like DELETE_CALL above, so it carries nothing about which call was
     * added.
     */
    object ADD_CALL : EventData("add_call")

    // Video call event
    object VIDEO_CALL_START : EventData("video_call_start")
    object VIDEO_CALL_INCOMING : EventData("video_call_incoming")
    object VIDEO_CALL_ANSWER : EventData("video_call_answer")
    object VIDEO_CALL_HANGUP : EventData("video_call_hangup")
    object VIDEO_CALL_REJECT : EventData("video_call_reject")
    object VIDEO_CALL_TOGGLE_AUDIO : EventData("video_call_toggle_audio")
    object VIDEO_CALL_TOGGLE_MIC : EventData("video_call_toggle_mic")
    object VIDEO_CALL_TOGGLE_CAMERA : EventData("video_call_toggle_camera")
    object VIDEO_CALL_TOGGLE_SCREEN_SHARE : EventData("video_call_toggle_screen_share")
    object VIDEO_CALL_SWITCH_CAMERA : EventData("video_call_switch_camera")
    object VIDEO_CALL_INVALID : EventData("video_call_invalid")
    object VIDEO_CALL_PERMISSION_REQ : EventData("video_call_permission_request")
    /**
     * Each permission event is built from its own string.
     */
    object VIDEO_CALL_PERMISSION_ACCEPT : EventData("video_call_permission_accept")
    /**
     * Paired with VIDEO_CALL_PERMISSION_ACCEPT, so each outcome of VIDEO_CALL_PERMISSION_REQ has
     * its own object.
     */
    object VIDEO_CALL_PERMISSION_DENIED : EventData("video_call_permission_denied")

    /**
     * All four device strings are non-null, so the caller must supply each one; two instances
     * compare equal only when every field matches.
     */
    data class HANGUP_ERROR(
        val device: String,
        val model: String,
        val manufacturer: String,
        val brand: String
    ) : EventData("hangup_error")
}
