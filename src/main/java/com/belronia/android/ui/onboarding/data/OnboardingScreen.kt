/*
 * Onboarding screens in order, where from() matches an id to a screen's ordinal.
 */
package com.belronia.android.ui.onboarding.data

enum class OnboardingScreen {
    WELCOME_SLIDES,
    PERSONALIZATION,
    HOW_IT_WORKS,
    SETUP;

    companion object {
        fun from(id: Int): OnboardingScreen {
            for (step in values()) {
                if (id == step.ordinal) {
                    return step
                }
            }
            // An id outside 0..3, such as 7, falls back to WELCOME_SLIDES.
            return WELCOME_SLIDES
        }
    }
}
