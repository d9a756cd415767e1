package com.cyvolio.yueyangvod.utils.broadcast;

import android.content.Intent;

/**
 * Told of every connectivity change broadcast (ConnectivityManager.CONNECTIVITY_ACTION).
 */
public interface NetworkStateListener {
	void onNetworkStateChange(Intent intent);
}
