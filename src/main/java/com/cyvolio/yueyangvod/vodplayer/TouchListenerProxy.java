/*
 * Works as a small state machine over one touch sequence. ACTION_DOWN clears the drag type and
 * records the start point. The first ACTION_MOVE past the touch slop fixes the type and calls
 * onTouchMoveStart, and later moves go to the matching move callback. ACTION_UP or ACTION_CANCEL
 * ends the drag with onTouchMoveUp. Taps are found alongside this by a GestureDetector that is fed
 * every event.
 */
package com.cyvolio.yueyangvod.vodplayer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Receives the touches of the player layout and hands them on as player gestures: a tap, a
 * double tap, or a drag that is a seek (horizontal), a brightness change (vertical, left half)
 * or a volume change (vertical, right half). Each move reports the current point, then the
 * point of the move before.
 */
public class TouchListenerProxy implements View.OnTouchListener {

	public enum TouchOperateType {
		touch_moveHorizontal,
		touch_moveVerticalLeft,
		touch_moveVerticalRight
	}

	public interface ProxyTouchListener {
		void onTouchSingleTap();

		void onTouchDoubleTap();

		void onTouchMoveStart(TouchOperateType touchType);

		void onTouchMoveHorizontal(float curX, float curY, float lastX, float lastY);

		void onTouchMoveVerticalLeft(float curX, float curY, float lastX, float lastY);

		void onTouchMoveVerticalRight(float curX, float curY, float lastX, float lastY);

		void onTouchMoveUp(TouchOperateType touchType);
	}

	private ProxyTouchListener mDispatcherTouchListener;
	private GestureDetector mGestureDetector;
	private TouchOperateType mTouchType;
	private float mDownX, mDownY, mLastX, mLastY;

	public void setDispatcherTouchListener(ProxyTouchListener listener) {
		mDispatcherTouchListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no listener the touch is not consumed, so the view's other handling sees it.
		if (mDispatcherTouchListener == null) {
			return false;
		}
		// The detector is made on the first touch because it needs the view's context, which the
		// proxy only gets here.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					mDispatcherTouchListener.onTouchSingleTap();
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					mDispatcherTouchListener.onTouchDoubleTap();
					return true;
				}
			});
		}
		mGestureDetector.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mTouchType = null;
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// The type is chosen once per touch, from the distance to the down point. For example,
			// a down at x=100 on an 800-wide view that then moves farther down than sideways is a
			// left vertical drag, since 100 < 400.
			if (mTouchType == null) {
				float dx = Math.abs(x - mDownX);
				float dy = Math.abs(y - mDownY);
				// Below the touch slop nothing is reported and mLastX/mLastY keep the down point,
				// so the first reported move spans from the down point.
				if (Math.max(dx, dy) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
					break;
				}
				if (dx > dy) {
					mTouchType = TouchOperateType.touch_moveHorizontal;
				} else if (mDownX < v.getWidth() / 2) {
					mTouchType = TouchOperateType.touch_moveVerticalLeft;
				} else {
					mTouchType = TouchOperateType.touch_moveVerticalRight;
				}
				mDispatcherTouchListener.onTouchMoveStart(mTouchType);
			}
			if (mTouchType == TouchOperateType.touch_moveHorizontal) {
				mDispatcherTouchListener.onTouchMoveHorizontal(x, y, mLastX, mLastY);
			} else if (mTouchType == TouchOperateType.touch_moveVerticalLeft) {
				mDispatcherTouchListener.onTouchMoveVerticalLeft(x, y, mLastX, mLastY);
			} else {
				mDispatcherTouchListener.onTouchMoveVerticalRight(x, y, mLastX, mLastY);
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A tap without a drag sends no onTouchMoveUp.
			if (mTouchType != null) {
				mDispatcherTouchListener.onTouchMoveUp(mTouchType);
				mTouchType = null;
			}
			break;
		default:
			break;
		}
		// Consuming every event keeps the rest of the same touch coming to this listener.
		return true;
	}
}
