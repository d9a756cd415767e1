/*
 * Keeps references to the overlay views now showing (at most one red envelope, at most one
 * egg-smashing view and a stack of barrage views) and routes key events to them. dispatchKeyEvent
 * hands an event to only the first view present, in that priority order, and returns that view's
 * answer. The newest barrage view sits at index 0 and is the one that receives keys.
 */
package com.cyvolio.yueyangvod.common;

import android.view.KeyEvent;
import android.view.View;

import com.cyvolio.yueyangvod.utils.XLLogVod;

import java.util.ArrayList;
import java.util.List;

/**
 * 悬浮窗工具类
 * 1、红包
 * 2、砸蛋
 * 3、弹幕，可多个
 *
 */

public class WindowManagerViewUtil {

	private static final String TAG = WindowManagerViewUtil.class.getSimpleName();
	/**
	 * Created on the first getInstance call and shared afterwards.
	 */
	private static WindowManagerViewUtil mInstance;

	private View redEnvelopeView;//红包
	private View grabEggView; //砸蛋
	private List<View> barrageViews = new ArrayList<>();//多个弹幕

	private WindowManagerViewUtil() {
	}
	/**
	 * 按红包、砸蛋、弹幕的顺序分发按键事件
	 */
	public static boolean dispatchKeyEvent(KeyEvent event) {
		// The first non-null view gets the event even if it returns false; for example, with both
		// a red envelope and an egg view set, the egg view never sees keys.
		if (WindowManagerViewUtil.getInstance().getRedEnvelopeView() != null) {
			return WindowManagerViewUtil.getInstance().getRedEnvelopeView().dispatchKeyEvent(event);
		}

		if (WindowManagerViewUtil.getInstance().getGrabEggView() != null) {
			return WindowManagerViewUtil.getInstance().getGrabEggView().dispatchKeyEvent(event);
		}

		if (WindowManagerViewUtil.getInstance().getBarrageView() != null) {
			return WindowManagerViewUtil.getInstance().getBarrageView().dispatchKeyEvent(event);
		}

		return false;
	}


	public static WindowManagerViewUtil getInstance() {
		if (mInstance == null) {
			mInstance = new WindowManagerViewUtil();
		}
		return mInstance;
	}

	public View getRedEnvelopeView() {
		return redEnvelopeView;
	}

	public void setRedEnvelopeView(View redEnvelopeView) {
		this.redEnvelopeView = redEnvelopeView;
		XLLogVod.d(TAG, "setRedEnvelopeView=" + redEnvelopeView);
	}

	public View getGrabEggView() {
		return grabEggView;
	}

	public void setGrabEggView(View grabEggView) {
		this.grabEggView = grabEggView;
		XLLogVod.d(TAG, "setGrabEggView=" + grabEggView);
	}

	public View getBarrageView() {
		//返回弹幕中第一个View
		if (barrageViews != null && barrageViews.size() > 0)
			return barrageViews.get(0);

		return null;
	}

	public void setBarrageView(View barrageView) {
		if (barrageViews == null) {
			barrageViews = new ArrayList<>();
		}

		// Inserting at index 0 makes the newest view the one getBarrageView returns; adding the
		// same view twice stores it twice.
		barrageViews.add(0, barrageView);
		XLLogVod.d(TAG, "addBarrageView; barrageViews.size()=" + barrageViews.size());
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list change this state.
	 */
	public List<View> getBarrageViews() {
		return barrageViews;
	}

	public void removeBarrageView(View barrageView) {
		if (barrageViews != null) {
			// List.remove drops only the first matching entry and returns false when the view is
			// absent.
			boolean ret = barrageViews.remove(barrageView);
			XLLogVod.d(TAG, "removeBarrageView:" + ret + "; barrageViews.size()=" + barrageViews.size());
		}
	}
}
