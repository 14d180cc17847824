/*
 * Builds one page of the how-it-works pager. It reads the section number from its arguments,
 * allocates a page view and lets the hosting HowItWorksActivity's controller fill it through
 * setup. Section 0 is the welcome page, and section n shows the controller's action n-1.
 */
package com.belronia.android.ui.onboarding.how.classic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.belronia.android.ui.base.BaseFragment

class HowItWorksFragment : BaseFragment() {
    companion object {
        /**
         * Stores the section number under section_number, the same key that onCreateView reads.
         */
        fun newInstance(sectionNumber: Int): HowItWorksFragment {
            val fragment = HowItWorksFragment()
            val args = Bundle()
            args.putInt("section_number", sectionNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentActivity = activity as? HowItWorksActivity
        return if (fragmentActivity != null) {
            val controller = fragmentActivity.controller
            var sectionNumber = 0
            // Without arguments the page falls back to section 0, the welcome page.
            if (arguments != null) {
                sectionNumber = arguments!!.getInt("section_number")
            }
            val viewMvc: HowItWorksFragmentViewMvc = viewMvcFactory.allocHowItWorksFragmentViewMvc(container)
            controller.setup(sectionNumber, viewMvc)
            viewMvc.rootView
        } else {
            container
        }
    }
}
