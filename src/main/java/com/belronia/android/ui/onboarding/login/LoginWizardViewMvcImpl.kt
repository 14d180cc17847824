/*
 * Binds the login wizard layout: it finds the get-started button and the header and feedback
 * icons, forwards each tap to every registered listener, and opens the circle menu as soon as it
 * is constructed.
 */
package com.belronia.android.ui.onboarding.login

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.belronia.android.R
import com.belronia.android.call.ui.ramotion.CircleMenuView
import com.belronia.libs.recover.common.observable.ObservableViewMvcImpl

class LoginWizardViewMvcImpl(
        override val rootView: ViewGroup) : ObservableViewMvcImpl<LoginWizardViewMvc.Listener>(), LoginWizardViewMvc {
    /**
     * Views are looked up once, at construction, from rootView.
     */
    private val getStartedButton: TextView = findViewById(R.id.welcome_get_started)
    private val belroNiaIcon: ImageView = findViewById(R.id.headerIcon)
    private val feedbackIcon: ImageView = findViewById(R.id.feedback)

    override fun loginButtonEnable(enable: Boolean) {
        getStartedButton.isEnabled = enable
    }

    init {
        getStartedButton.text = context.getString(R.string.get_started)
        // Each tap goes to all listeners registered at that moment; with none registered, the tap
        // does nothing.
        getStartedButton.setOnClickListener {
            for (listener in listeners) {
                listener.onLoginClicked()
            }
        }
        belroNiaIcon.setOnClickListener {
            for (listener in listeners) {
                listener.onDeveloperClicked()
            }
        }
        feedbackIcon.setOnClickListener {
            for (listener in listeners) {
                listener.onFeedbackClicked()
            }
        }
    }

    init {
        // The cast requires circle_menu to be a CircleMenuView; the menu is opened when the view
        // is built.
        val circleMenu = findViewById<View>(R.id.circle_menu) as CircleMenuView
        circleMenu.open(true)
    }
}
