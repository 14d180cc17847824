/*
 * Callbacks that a reward ad source sends to its controller; ViewControllerRewardBase relays every
 * one of them except close to its listeners.
 */
package com.belronia.android.feature.internal

interface ViewControllerRewardListener {
    fun onRewardAdClosed()
    fun onRewardAdFailed(message: String)
    fun onRewardAdFailedToShow(message: String)
    fun onUserEarnedReward()
}
