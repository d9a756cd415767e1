package com.cyvolio.yueyangvod.base;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

/**
 * Parent of the module's player screens: every key event goes through dispatchKeyEventCustom,
 * which screens override and call up to for the keys they leave.
 */
public class BaseVodActivity extends FragmentActivity {

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return dispatchKeyEventCustom(event);
	}

	public boolean dispatchKeyEventCustom(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}
}
