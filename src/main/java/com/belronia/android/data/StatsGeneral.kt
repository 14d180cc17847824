/*
 * Immutable call outcome counts; greeting has no public getter.
 */
package com.belronia.android.data

data class StatsGeneral(val calls: Int, val screen: Int, val hold: Int, val hangup: Int, val blocked: Int, val spam: Int, private val greeting: Int, val voicemails: Int)
