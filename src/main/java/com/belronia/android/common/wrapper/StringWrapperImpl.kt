/*
 * Resolves resource strings through the context and fills link placeholders with values fetched
 * from remoteUseCase by key. The getString overloads pass straight to Context.getString. termsText
 * and pleaseGoto rebuild their text on every read, replacing placeholders before parsing the
 * result as legacy-mode HTML.
 */
package com.belronia.android.common.wrapper

import android.content.Context

import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat

import com.belronia.android.R
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase

import java.util.concurrent.TimeUnit

import kotlin.text.Regex

class StringWrapperImpl(private val context: Context, private val remoteUseCase: FirebaseRemoteUseCase) : StringWrapper {

    override fun getString(@StringRes resId: Int): String {
        return context.getString(resId)
    }

    override fun getString(@StringRes resId: Int, arg: String): String {
        return context.getString(resId, arg)
    }

    override fun getString(@StringRes resId: Int, arg: Int): String {
        return context.getString(resId, arg)
    }

    override fun getString(@StringRes resId: Int, arg: Long): String {
        return context.getString(resId, arg)
    }


    override val privacyPolicy: String
        get() = remoteUseCase.getString("url_privacy_policy")

    /**
     * Each replacement adds its own double quotes, so the placeholder should stand unquoted in the
     * resource text.
     */
    override val termsText: CharSequence
        get() = HtmlCompat.fromHtml(
            context.getString(R.string.subscribe_terms)
                .replace(Regex.fromLiteral("PRIVACY_POLICY"), "\"" + remoteUseCase.getString("url_privacy_policy") + "\"")
                .replace(Regex.fromLiteral("HTTPS_WWW"), "\"" + remoteUseCase.getString("https_www") + "\"")
            , HtmlCompat.FROM_HTML_MODE_LEGACY
        )

    /**
     * A day or more shows whole days and anything less shows whole minutes, both truncated:
     * 90,000,000 ms gives 1 day and 3,599,999 ms gives 59 minutes. Zero or a negative value yields
     * the bare "0".
     */
    override fun timeLeft(timeLeftMs: Long): String {
        return if (timeLeftMs > 0) {
            if (timeLeftMs >= TimeUnit.DAYS.toMillis(1)) {
                context.getString(R.string.days_left, TimeUnit.MILLISECONDS.toDays(timeLeftMs))
            } else {
                context.getString(R.string.minutes_left, TimeUnit.MILLISECONDS.toMinutes(timeLeftMs))
            }
        } else {
            "0"
        }
    }

    /**
     * Uses the same quoting as termsText, for the HTTPS_WEB placeholder.
     */
    override val pleaseGoto: CharSequence
        get() = HtmlCompat.fromHtml(
            context.getString(R.string.please_goto)
                .replace(Regex.fromLiteral("HTTPS_WEB"), "\"" + remoteUseCase.getString("https_web") + "\"")
            , HtmlCompat.FROM_HTML_MODE_LEGACY
        )
}
