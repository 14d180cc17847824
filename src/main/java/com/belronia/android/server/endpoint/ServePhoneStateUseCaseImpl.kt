/*
 * Reports call-state changes and blocked numbers to the server through the BelroNiaClient
 * singleton, building each request as a JSON broadcast and converting the reply to a Status with
 * ServeCommon. The Rx wrappers succeed only on Status.OK and otherwise fail with a StatusThrowable
 * holding the Status. A phone-state broadcast goes out only if the remote "broadcast" flag is on
 * and another listed device was active within 30 days. The device list is cached and refetched
 * when it is empty or when the devices_updated preference is true, and that preference is then
 * reset.
 */
package com.belronia.android.server.endpoint

import android.content.Context
import android.telephony.TelephonyManager

import com.belronia.android.call.detect.data.BlockData
import com.belronia.android.call.detect.data.StateData
import com.belronia.android.data.DeviceItem
import com.belronia.android.server.endpoint.data.Status
import com.belronia.android.server.endpoint.data.StatusThrowable
import com.belronia.android.utils.Utils
import com.belronia.libs.recover.party.firebase.FirebaseRemoteUseCase
import com.belronia.libs.recover.storage.pref.PreferenceUseCase

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter

import java.util.concurrent.TimeUnit

import org.json.JSONObject

import timber.log.Timber

class ServePhoneStateUseCaseImpl(
    private val context: Context,
    private val remoteUseCase: FirebaseRemoteUseCase,
    private val preferenceUseCase: PreferenceUseCase
) : ServeCommon(), ServePhoneStateUseCase {

    /**
     * Cached device list, filled and replaced only inside declarePhoneState and kept for the life
     * of this instance.
     */
    private val currentDevices = ArrayList<DeviceItem>()

    /**
     * Number and name are sent only when non-empty, while action, broadcast and state are always
     * present.
     */
    private fun broadcastPhoneState2(data: StateData): Status {
        val json = JSONObject()
        json.put("action", "broadcast")
        json.put("broadcast", "call")
        if (!data.number.isNullOrEmpty()) {
            json.put("number", data.number)
        }
        if (!data.name.isNullOrEmpty()) {
            json.put("name", data.name)
        }
        json.put("state", map(data.state))
        Timber.d("broadcastPhoneState2($data)")
        return convertStatusResponse(BelroNiaClient.getInstance().broadcast(json))
    }

    /**
     * Only EXTRA_STATE_RINGING becomes "ringing"; offhook, idle and any other string are all sent
     * as "idle".
     */
    private fun map(state: String): String {
        return when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> "ringing"
            else -> "idle"
        }
    }

    /**
     * Any exception while building or sending gives UNKNOWN_ERROR, as does a null reply through
     * convertStatusResponse.
     */
    fun declareBlock(data: BlockData): Status {
        val json = JSONObject()
        try {
            json.put("action", "broadcast")
            json.put("broadcast", "block")
            json.put("number", data.number)
            Timber.d("broadcastBlock($data)")
            return convertStatusResponse(BelroNiaClient.getInstance().broadcast(json))
        } catch (e: Exception) {
            Timber.e(e)
            return Status.UNKNOWN_ERROR
        }
    }

    /**
     * Single.create runs the blocking request on each subscription, on whatever thread subscribes,
     * so every subscribe sends a new broadcast.
     */
    override fun declareBlockRx(data: BlockData): Single<Status> {
        return Single.create<Status> { emitter: SingleEmitter<Status> ->
            val status = declareBlock(data)
            if (status == Status.OK) {
                emitter.onSuccess(status)
            } else {
                emitter.onError(StatusThrowable(status))
            }
        }
    }

    fun declarePhoneState(data: StateData): Status {
        try {
            val broadcast = remoteUseCase.getBoolean("broadcast")
            if (!broadcast) {
                Timber.w("Call broadcast not available")
                return Status.NOT_SUPPORTED
            }
            // Refetches when the cache is empty or the devices_updated preference is true. The
            // flag is cleared only after getDevices returns, so a failed fetch leaves it set for
            // the next call.
            if (currentDevices.isEmpty() || preferenceUseCase.getBooleanSharedPreference("devices_updated", false)) {
                val instance: BelroNiaClient = BelroNiaClient.getInstance()
                val devices: List<DeviceItem> = instance.getDevices()
                currentDevices.clear()
                currentDevices.addAll(devices)
                preferenceUseCase.setSharedPreference("devices_updated", false)
            }
            var active = false
            // At least one other device must have a lastActivity under 30 days old. With a single
            // device, or another device last active 40 days back, active stays false and
            // UNAVAILABLE is returned; 10 days back is enough.
            if (currentDevices.size > 1) {
                val currentDeviceId = Utils.getDeviceId(context)
                for (device in currentDevices) {
                    if (currentDeviceId == device.deviceId) {
                        continue
                    }
                    val time = System.currentTimeMillis() - device.lastActivity
                    if (time < DEVICE_CHECK) {
                        active = true
                        break
                    }
                }
            }
            if (!active) {
                Timber.e("No active devices to broadcast")
                return Status.UNAVAILABLE
            }

            return broadcastPhoneState2(data)
        } catch (e: Exception) {
            // Emulators skip the log but still get UNKNOWN_ERROR.
            if (!Utils.isEmulator()) {
                Timber.e(e)
            }
            return Status.UNKNOWN_ERROR
        }
    }

    override fun declarePhoneStateRx(data: StateData): Single<Status> {
        return Single.create<Status> { emitter: SingleEmitter<Status> ->
            val status = declarePhoneState(data)
            if (status == Status.OK) {
                emitter.onSuccess(status)
            } else {
                emitter.onError(StatusThrowable(status))
            }
        }
    }

    companion object {
        private val DEVICE_CHECK = TimeUnit.DAYS.toMillis(30)
    }
}
