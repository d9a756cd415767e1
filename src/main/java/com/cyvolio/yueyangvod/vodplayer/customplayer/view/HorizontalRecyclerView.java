/*
 * A RecyclerView that can glide a chosen item to its horizontal centre using its own Scroller.
 * smoothToCenter measures where the target child sits and starts a 600 ms Scroller run.
 * computeScroll then reads each Scroller step and applies the difference from the last step
 * through scrollBy. The two methods share mLastx, which holds the previous Scroller x.
 * postInvalidate keeps frames coming until the Scroller finishes.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.cyvolio.yueyangvod.utils.XLLogVod;

public class HorizontalRecyclerView extends RecyclerView {
	private static final String TAG = HorizontalRecyclerView.class.getSimpleName();

	private Scroller mScroller;
	private int mLastx = 0;
	private LinearLayoutManager mLayoutManager;
	/**
	 * The clamped target position. It is stored by smoothToCenter and read only within that call.
	 */
	private int mTargetPos;

	public HorizontalRecyclerView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HorizontalRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context contxt) {
		mScroller = new Scroller(contxt);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller != null && mScroller.computeScrollOffset()) {
			// scrollBy(+d) moves children left by d, so the delta is reversed. For a run from 700
			// toward 400, a step to 650 calls scrollBy(50), and the item's left edge moves from
			// 700 to 650.
			scrollBy(mLastx - mScroller.getCurrX(), 0);
			mLastx = mScroller.getCurrX();
			postInvalidate();
		}
	}

	public void smoothToCenter(int pos) {
		int RV_Widith = getWidth();
		int count = getChildCount();
		// Both casts require a LinearLayoutManager; any other layout manager throws
		// ClassCastException.
		int firstposition = ((LinearLayoutManager) this.getLayoutManager()).findFirstVisibleItemPosition();
		int lastposition = ((LinearLayoutManager) this.getLayoutManager()).findLastVisibleItemPosition();
		int itemCount = this.getLayoutManager().getItemCount();
		XLLogVod.i(TAG, "smoothToCenter count: " + itemCount);
		// Clamps pos into the item range. With 10 items, a pos of 12 becomes 9 and a pos of -3
		// becomes 0.
		mTargetPos = Math.max(0, Math.min(itemCount - 1, pos));
		XLLogVod.i(TAG, "firstposition: " + firstposition + "   lastposition: " + lastposition + "   position: " + pos + "   mTargetPos: " + mTargetPos);
		// A child index is the adapter position minus the first visible position. When the target
		// is not laid out, getChildAt returns null and no scroll starts.
		View targetChild = getChildAt(mTargetPos - firstposition);
		View firstChild = getChildAt(0);
		View lastChild = getChildAt(count - 1);
		XLLogVod.d(TAG, "targetChild : " + (targetChild != null)
				+ " , firstChild : " + (firstChild != null)
				+ " , lastChild : " + (lastChild != null));
		if (targetChild != null && firstChild != null && lastChild != null) {
			int left = targetChild.getLeft();
			int right = targetChild.getRight();
			int imageWidth = targetChild.getWidth();
			// Centre bounds for the item's edges. For a 1000 px list and a 200 px item, left_off
			// is 400 and right_off is 600, so an item with left 700 scrolls by -300.
			int left_off = RV_Widith / 2 - imageWidth / 2;
			int right_off = RV_Widith / 2 + imageWidth / 2;
			// 目标项偏右或偏左时，平滑滚动到居中位置
			if (left > left_off) {
				mLastx = left;
				mScroller.startScroll(left, 0, left_off - left, 0, 600);
				postInvalidate();
			} else if (right < right_off) {
				mLastx = right;
				mScroller.startScroll(right, 0, right_off - right, 0, 600);
				postInvalidate();
			}
		}
	}
}
