package com.cyvolio.yueyangvod.utils.broadcast;

import android.content.Intent;

/**
 * Told of every battery change broadcast (Intent.ACTION_BATTERY_CHANGED, extras level and scale).
 */
public interface BatteryListener {
	void onBatteryChange(Intent intent);
}
