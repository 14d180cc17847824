package com.belronia.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import timber.log.Timber;

/**
 * Watches the platform's Bluetooth headset profile and the audio manager's SCO state, and calls
 * the matching callback when a headset connects or disconnects and when SCO audio comes up or
 * goes down. start() begins watching (a headset already connected is reported at once), stop()
 * ends it.
 */
public class BluetoothHeadsetUtils {

    private final Context context;
    private BluetoothHeadset headset;
    private boolean started;

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) {
                return;
            }
            if (!started) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                }
                return;
            }
            headset = (BluetoothHeadset) proxy;
            try {
                if (!headset.getConnectedDevices().isEmpty()) {
                    onHeadsetConnected();
                }
            } catch (SecurityException e) {
                Timber.w(e, "No permission to read the connected headsets");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            }
        }
    };

    public BluetoothHeadsetUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Starting twice is ignored. Without a Bluetooth adapter nothing is watched.
     */
    public void start() {
        if (started) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Headset receiver was not registered");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;
    }

    public void onHeadsetConnected() {
    }

    public void onHeadsetDisconnected() {
    }

    public void onScoAudioConnected() {
    }

    public void onScoAudioDisconnected() {
    }
}
