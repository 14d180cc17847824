package com.belronia.android.call.detect

import android.Manifest
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.belronia.android.app.BelroNiaApplication
import timber.log.Timber

/**
 * Forwards call forwarding, service state and data connection state changes to the
 * [CAPhoneStateListenerController].
 */
class CAPhoneStateListener : PhoneStateListener() {
	companion object {
		/**
		 * The flag is process-wide. It becomes true only after listen succeeds, so a missing
		 * permission or a failed listen lets a later installIfNeeded try again.
		 */
		private var installed : Boolean = false

		fun installIfNeeded(context: Context) {
			if (!installed) {
				install(context)
			}
		}

		private fun install(context: Context) {
			val application = context.applicationContext as BelroNiaApplication

			if (!application.componentRoot.permissionUseCase.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
				Timber.e("no permission")
				return
			}

			val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

			try {
				val listener = CAPhoneStateListener()
				// These three flags match the three callbacks overridden below. No other telephony
				// events are delivered to this listener.
				telephonyManager.listen(listener,
					PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR or
							PhoneStateListener.LISTEN_SERVICE_STATE or
							PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
				)
				listener.phoneStateListenerController = application.componentRoot.phoneStateListenerController
				
				installed = true

			} catch (e: Exception) {
				// The message may be null, so a fixed text is logged instead.
				Timber.e(e.message ?: "Permission not granted likely for call state")
			}
		}
	}

	/**
	 * Assigned during install. Every callback forwards to it.
	 */
	private lateinit var phoneStateListenerController: CAPhoneStateListenerController

	/**
	 * Called when call forwarding indicator changed
	 * @param cfi true if call is forwarding
	 *
	 */
	override fun onCallForwardingIndicatorChanged(cfi: Boolean) {
		phoneStateListenerController.onCallForwardingIndicatorChanged(cfi)
	}

	/**
	 * Callback invoked when network connection state changes.
	 *
	 * @param state is the new state, one of the following:
	 * <li> [TelephonyManager.DATA_DISCONNECTED]
	 * <li> [TelephonyManager.DATA_CONNECTING]
	 * <li> [TelephonyManager.DATA_CONNECTED]
	 * <li> [TelephonyManager.DATA_SUSPENDED]
	 *
	 */
	override fun onDataConnectionStateChanged(state: Int) {
		phoneStateListenerController.onDataConnectionStateChanged(state)
	}

	/**
	 * Callback invoked when network service state changes.
	 *
	 * @param serviceState the [ServiceState] containing service
	 * state information.
	 */
	override fun onServiceStateChanged(serviceState: ServiceState) {
		phoneStateListenerController.onServiceStateChanged(serviceState)
	}

}
