/*
 * Drives the how-it-works screen: drawer flag, back handling, page count and per-page view setup.
 */
package com.belronia.android.ui.onboarding.how.classic

interface HowItWorksController {

    fun setFromDrawer(fromDrawer: Boolean)

    fun onBackPressed()

    fun getItemCount(): Int

    fun setup(index: Int, viewMvc: HowItWorksFragmentViewMvc)
}
