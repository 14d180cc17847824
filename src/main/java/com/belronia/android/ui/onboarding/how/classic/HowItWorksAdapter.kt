/*
 * Supplies how-it-works pages to a pager: the listener gives the page count, and each position
 * gets a new HowItWorksFragment for that index.
 */
package com.belronia.android.ui.onboarding.how.classic

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class HowItWorksAdapter(fm: FragmentManager, private val listener: Listener) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return listener.getItemCount()
    }

    override fun getItem(position: Int): Fragment {
        return HowItWorksFragment.newInstance(position)
    }

    interface Listener {
        fun getItemCount(): Int
    }
}
