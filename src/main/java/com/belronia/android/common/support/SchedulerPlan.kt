/*
 * Names the scheduler a stream subscribes on and the one it observes on.
 */
package com.belronia.android.common.support

import io.reactivex.rxjava3.core.Scheduler

interface SchedulerPlan {
    val subscribeWith: Scheduler
    val observeWith: Scheduler
}
