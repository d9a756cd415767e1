package com.cyvolio.yueyangvod.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for connectivity changes; tells its listener on every change so the listener can
 * read the LAN state again.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

	private NetChangeListener mListener;

	public void setListener(NetChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener != null) {
			mListener.updateIsLan();
		}
	}

	public interface NetChangeListener {
		void updateIsLan();
	}
}
