/*
 * Singleton function object supplying a new EventController on every invoke.
 */
package com.belronia.android.di

import com.belronia.libs.recover.event.EventController

internal object EventControllerProvider : () -> EventController {

    override fun invoke() = EventController()
}
