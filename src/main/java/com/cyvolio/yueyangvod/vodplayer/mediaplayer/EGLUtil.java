package com.cyvolio.yueyangvod.vodplayer.mediaplayer;

import android.view.SurfaceHolder;

/**
 * The surface the soft player's native renderer draws into.
 */
public class EGLUtil {

	private static SurfaceHolder sSurfaceHolder;

	public static void setSurfaceHolder(SurfaceHolder holder) {
		sSurfaceHolder = holder;
	}

	public static SurfaceHolder getSurfaceHolder() {
		return sSurfaceHolder;
	}
}
