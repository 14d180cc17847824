/*
 * Routes posting, registering and unregistering through the default EventBus instance, which is
 * shared across the process.
 */
package com.belronia.libs.recover.event

import org.greenrobot.eventbus.EventBus

class EventController {
    fun post(event: Any) {
        EventBus.getDefault().post(event)
    }

    fun register(subscriber: Any) {
        EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        EventBus.getDefault().unregister(subscriber)
    }
}
