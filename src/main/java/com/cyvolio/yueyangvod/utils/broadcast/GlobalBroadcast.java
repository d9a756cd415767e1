/*
 * Keeps a map from each listener to the receiver made for it. The two register overloads wrap the
 * listener in a receiver for one action and pass it to register, which records it and registers it
 * on the Application taken from VodManager. unregisterBroadcastListener takes the receiver out of
 * the map and unregisters it. The map is guarded by its own lock, while the system calls run
 * outside it.
 */
package com.cyvolio.yueyangvod.utils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cyvolio.yueyangvod.common.VodManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers system broadcasts on the host app's Application for listeners that have no context
 * of their own: one receiver per listener, removed again on unregister.
 */
public class GlobalBroadcast {

	private static final Map<Object, BroadcastReceiver> mReceivers = new HashMap<Object, BroadcastReceiver>();

	public static void registerBroadcastListener(final NetworkStateListener listener) {
		register(listener, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onNetworkStateChange(intent);
			}
		}, ConnectivityManager.CONNECTIVITY_ACTION);
	}

	public static void registerBroadcastListener(final BatteryListener listener) {
		register(listener, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				listener.onBatteryChange(intent);
			}
		}, Intent.ACTION_BATTERY_CHANGED);
	}

	public static void unregisterBroadcastListener(Object listener) {
		BroadcastReceiver receiver;
		synchronized (mReceivers) {
			// An unknown or already removed listener yields null here, and nothing is
			// unregistered.
			receiver = mReceivers.remove(listener);
		}
		if (receiver != null) {
			getContext().unregisterReceiver(receiver);
		}
	}

	private static void register(Object listener, BroadcastReceiver receiver, String action) {
		synchronized (mReceivers) {
			// A listener already in the map is ignored even for the other action, so an object
			// that implements both listener types gets only the broadcast it registered for first.
			if (mReceivers.containsKey(listener)) {
				return;
			}
			mReceivers.put(listener, receiver);
		}
		getContext().registerReceiver(receiver, new IntentFilter(action));
	}

	private static Context getContext() {
		return VodManager.getInstance().getAppDataListener().getApplication();
	}
}
