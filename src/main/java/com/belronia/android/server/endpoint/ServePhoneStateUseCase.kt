/*
 * Reactive contract for reporting a blocked number or a phone state change to the server, with
 * each call yielding a single Status.
 */
package com.belronia.android.server.endpoint

import com.belronia.android.call.detect.data.BlockData
import com.belronia.android.call.detect.data.StateData
import com.belronia.android.server.endpoint.data.Status

import io.reactivex.rxjava3.core.Single

interface ServePhoneStateUseCase {
    fun declareBlockRx(data: BlockData): Single<Status>

    fun declarePhoneStateRx(data: StateData): Single<Status>
}
