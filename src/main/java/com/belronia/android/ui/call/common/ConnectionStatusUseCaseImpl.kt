/*
 * Shows a blinking signal icon in the activity's connection status image while the connection is
 * weak, and hides it when the signal is good. listen looks up the image, resets the cached levels
 * and subscribes to telephony signal-strength callbacks and Wi-Fi RSSI broadcasts. Both sources
 * feed refreshConnectionStatus, which uses the Wi-Fi level whenever Wi-Fi is enabled and the
 * cellular level otherwise. The image field also acts as the active flag: cancel unsubscribes and
 * clears it, after which updates are ignored.
 */
package com.belronia.android.ui.call.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.belronia.android.R
import com.belronia.libs.recover.common.wrapper.LifecycleLazy
import timber.log.Timber

class ConnectionStatusUseCaseImpl(
    private val activity: AppCompatActivity
) : ConnectionStatusUseCase {

    /**
     * Passes each signal-strength update into refreshConnectionStatus.
     */
    private val connectionStateListener = object : PhoneStateListener() {
        override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
            super.onSignalStrengthsChanged(signalStrength)
            refreshConnectionStatus(signalStrength)
        }
    }

    /**
     * RSSI broadcasts carry no cellular reading, so null is passed; the Wi-Fi path ignores it and
     * the cellular path turns it into level -1.
     */
    private val wifiConnectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshConnectionStatus(null)
        }
    }

    private var image: ImageView? = null

    /**
     * -1 means nothing has been drawn yet for that source; each path resets the other's level, so
     * switching sources redraws unless the new level is also -1.
     */
    private var currentSignalLevel = -1
    private var currentWifiLevel = -1

    private fun hideConnectionStatus() {
        image?.apply {
            clearAnimation()
            visibility = View.INVISIBLE
        }
    }

    private fun refreshConnectionStatus(signalStrength: SignalStrength?) {
        // Null after cancel, or when listen found no image, so the update is dropped.
        val image = this.image ?: return
        val context = image.context

        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?

        if (wifiManager != null && wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            // Buckets RSSI into 0..4. For example, level 2 draws the two-bar icon in the medium
            // colour, while 3 or 4 hide the indicator.
            val level = WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)

            if (level != currentWifiLevel) {
                when (level) {
                    0 -> setConnectionStatus(R.drawable.ic_signal_wifi_0_bar, context.getColor(R.color.signal_weak))
                    1 -> setConnectionStatus(R.drawable.ic_signal_wifi_1_bar, context.getColor(R.color.signal_weak))
                    2 -> setConnectionStatus(R.drawable.ic_signal_wifi_2_bar, context.getColor(R.color.signal_medium))
                    3 -> hideConnectionStatus()
                    4 -> hideConnectionStatus()
                    else -> setConnectionStatus(R.drawable.ic_signal_wifi_off, context.getColor(R.color.signal_weak))
                }
            }

            // Recorded even when unchanged; clearing the cellular level makes the next cellular
            // reading redraw.
            currentWifiLevel = level
            currentSignalLevel = -1
            return
        }

        // A null reading, which comes from the Wi-Fi receiver while Wi-Fi is off, becomes -1. That
        // falls to the else branch and shows the Wi-Fi-off icon if the last cellular level
        // differed.
        val level = signalStrength?.level ?: -1

        if (level != currentSignalLevel) {
            when (level) {
                0 -> setConnectionStatus(R.drawable.ic_signal_cellular_0_bar, context.getColor(R.color.signal_weak))
                1 -> setConnectionStatus(R.drawable.ic_signal_cellular_1_bar, context.getColor(R.color.signal_weak))
                2 -> setConnectionStatus(R.drawable.ic_signal_cellular_2_bar, context.getColor(R.color.signal_medium))
                3 -> hideConnectionStatus()
                4 -> hideConnectionStatus()
                else -> setConnectionStatus(R.drawable.ic_signal_wifi_off, context.getColor(R.color.signal_weak))
            }
        }

        currentSignalLevel = level
        currentWifiLevel = -1
    }

    /**
     * A null resource leaves the image untouched; otherwise the icon is tinted, shown and its
     * blink restarted from the beginning.
     */
    private fun setConnectionStatus(@DrawableRes drawableRes: Int?, @ColorInt color: Int) {
        if (drawableRes == null) {
            return
        }

        image?.apply {
            setImageResource(drawableRes)
            setColorFilter(color)

            visibility = View.VISIBLE

            clearAnimation()
            blink()
        }
    }

    /**
     * Unsubscribes through the image's context, the same context listen used to subscribe.
     */
    override fun cancel() {
        image?.let {
            val telephonyManager = it.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            telephonyManager?.listen(connectionStateListener, PhoneStateListener.LISTEN_NONE)

            it.context.unregisterReceiver(wifiConnectionReceiver)
        }

        image = null
    }

    override fun listen() {
        this.image = LifecycleLazy(this.activity.lifecycle) {
            this.activity.findViewById<ImageView>(R.id.connectionStatusImage)
        }.value

        val image = this.image

        if (image == null) {
            Timber.e("ConnectionStatus: Invalid image")
            return
        }

        // Starts hidden and becomes visible only when a weak level is drawn.
        image.visibility = View.INVISIBLE

        // Reset so the first reading after listen counts as a change and is drawn, unless that
        // reading is itself -1.
        currentSignalLevel = -1
        currentWifiLevel = -1

        val telephonyManager = this.image!!.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        telephonyManager?.listen(
            connectionStateListener,
            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or
                PhoneStateListener.LISTEN_DATA_CONNECTION_STATE or
                PhoneStateListener.LISTEN_CALL_STATE or
                PhoneStateListener.LISTEN_SERVICE_STATE
        )

        this.image!!.context.registerReceiver(
            this.wifiConnectionReceiver,
            IntentFilter(WifiManager.RSSI_CHANGED_ACTION)
        )
    }
}
