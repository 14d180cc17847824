/*
 * Runs subscription work on RxJava's io pool and delivers results on the Android main thread,
 * returning the library's shared schedulers on each read.
 */
package com.belronia.android.common.support

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

class SchedulerPlanImpl : SchedulerPlan {

    override val subscribeWith: Scheduler
        get() = Schedulers.io()

    override val observeWith: Scheduler
        get() = AndroidSchedulers.mainThread()

}
