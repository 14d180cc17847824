/*
 * Singleton function object returning a new SchedulerPlanImpl from each invoke.
 */
package com.belronia.android.di

import com.belronia.android.common.support.SchedulerPlanImpl

internal object SchedulerPlanProvider : () -> SchedulerPlanImpl {

    override fun invoke() = SchedulerPlanImpl()
}
