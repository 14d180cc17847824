/*
 * Turns a hangup mode into a localized message by picking a string resource and formatting the
 * user's name into it. The one-argument method reads the stored gender and the user's name, then
 * hands off to the three-argument method, which holds all of the selection logic. For six modes,
 * the gender picks a male, female or other variant. Decline and block each use a single resource,
 * and a null mode gives null.
 */
package com.belronia.android.storage

import android.content.Context
import com.belronia.android.R
import com.belronia.android.storage.pref.UserInfoUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

class HangupTextUseCaseImpl(
    private val context: Context,
    private val preferenceUseCase: PreferenceUseCase,
    private val userInfoUseCase: UserInfoUseCase
) : HangupTextUseCase {

    override fun getHangupText(mode: HangupTextUseCase.HangupMode?): String? {
        // The "M" argument is the default handed to the preference lookup; whatever string comes
        // back is matched case-insensitively below.
        val gender = preferenceUseCase.getSharedPreference("user_gender", "M")
        // Username is passed on unchanged and becomes the format argument of the chosen resource.
        return getHangupText(mode, userInfoUseCase.getUserName(), gender)
    }

    /**
     * Resolves the text in two steps: the mode picks the message family, then the gender picks the
     * variant within it; each getString call substitutes username as the format argument.
     */
    override fun getHangupText(
        mode: HangupTextUseCase.HangupMode?,
        username: String?,
        gender: String?
    ): String? {
       return when (mode) {
            HangupTextUseCase.HangupMode.CALL_BACK -> {
                // The gender check ignores case and tolerates null: "m" selects hangup_call_back,
                // "F" selects hangup_call_back_f, and null or "X" falls to hangup_call_back_other;
                // the five branches below repeat this split.
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_call_back,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_call_back_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_call_back_other,
                        username
                    )
                }
            }
            HangupTextUseCase.HangupMode.TEXT_ME -> {
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_text_me,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_text_me_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_text_me_other,
                        username
                    )
                }
            }
            HangupTextUseCase.HangupMode.EATING -> {
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_eating,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_eating_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_eating_other,
                        username
                    )
                }
            }
            HangupTextUseCase.HangupMode.EXERCISE -> {
                // The resources for this mode use the "exercising" name, not "exercise".
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_exercising,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_exercising_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_exercising_other,
                        username
                    )
                }
            }
            HangupTextUseCase.HangupMode.MEETING -> {
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_meeting,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_meeting_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_meeting_other,
                        username
                    )
                }
            }
            HangupTextUseCase.HangupMode.WORKING -> {
                when {
                    "M".equals(gender, true) -> context.getString(
                        R.string.hangup_working,
                        username
                    )
                    "F".equals(gender, true) -> context.getString(
                        R.string.hangup_working_f,
                        username
                    )
                    else -> context.getString(
                        R.string.hangup_working_other,
                        username
                    )
                }
            }
            // Decline and block ignore gender; decline still formats in the username, while block
            // uses its resource with no argument.
            HangupTextUseCase.HangupMode.DECLINE -> {
                context.getString(R.string.hangup_decline, username)
            }
            HangupTextUseCase.HangupMode.BLOCK -> {
                context.getString(R.string.hangup_block)
            }
           else -> {
               // Reached only when mode is null, since every enum entry has its own branch above;
               // callers must handle the null result.
               null
           }
       }
    }
}
