package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.os.Build;

/**
 * What the soft player can count on here: whether its native libraries loaded, and the CPU they
 * are built for.
 */
public class InternalConfig {
	public static boolean isSoFileOk = false;
	public static boolean allSupport = false;
	public static String cpuarch = Build.CPU_ABI;
}
