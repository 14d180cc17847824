/*
 * Declares scheduling of Intents at a wall-clock time or after a delay, keyed by an id, and their
 * cancellation.
 */
package com.belronia.android.server

import android.content.Intent

interface AlarmUseCase {
    fun broadcastAt(type: Intent, timeInMilli: Long, id: Int)
    fun notifyAt(type: Intent, timeInMilli: Long, id: Int)
    fun notifyIn(type: Intent, timeInMilli: Int, id: Int)
    fun notifyInEvenWhileIdle(type: Intent, timeInMilli: Int, id: Int)
    fun cancel(type: Intent, id: Int)
}
