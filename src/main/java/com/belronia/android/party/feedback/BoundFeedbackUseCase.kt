/*
 * Adds a help-menu entry point to the general feedback operations.
 */
package com.belronia.android.party.feedback

interface BoundFeedbackUseCase : FeedbackUseCase {
  fun showNeedHelp()
}
