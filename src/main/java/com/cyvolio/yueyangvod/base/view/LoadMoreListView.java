/*
 * A ListView with the same load-more rule as the grid: at the bottom, if more data is flagged, no
 * load is running and a listener is set, it flags loading and calls onLoadingMore once. A second
 * listener is told on every scroll event whether the list is at the bottom. That report comes
 * first, before the load-more checks. Clearing the loading flag and setting hasMore are left to
 * the caller.
 */
package com.cyvolio.yueyangvod.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyvolio.yueyangvod.utils.XLLogVod;

/**
 * 支持加载更多的ListView
 */
public class LoadMoreListView extends ListView {

	/**
	 * The listener hears true on each onScroll at the bottom and false on every other one. Calls
	 * repeat on every scroll event, not only when the state changes.
	 */
	public interface OnLMScrollListener {
		void onScrollToBottom(boolean isBottom);
	}

	public interface OnLoadMoreListener {
		void onLoadingMore();
	}

	private static final String TAG = LoadMoreListView.class.getSimpleName();

	/**
	 * This starts false, so loading stays off until setHasMore(true) is called.
	 */
	private boolean mHasMore;
	/**
	 * This becomes true inside onScroll and goes back to false only through setIsLoadingMore.
	 */
	private boolean mIsLoadingMore;
	private OnLoadMoreListener mLoadMoreListener;
	private OnLMScrollListener mLMScrollListener;

	public LoadMoreListView(Context context) {
		super(context);
		// mScrollListener is initialised once super returns, so it is non-null here. Another
		// setOnScrollListener call would replace it.
		setOnScrollListener(mScrollListener);
	}

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(mScrollListener);
	}

	/**
	 * The frame is returned unattached. The caller decides whether to pass it to addFooterView or
	 * elsewhere.
	 */
	public FrameLayout addFullFooterView(View footerView) {
		FrameLayout frameLayout = new FullWidthFixedViewLayout(getContext());
		frameLayout.addView(footerView);
		return frameLayout;
	}

	public boolean hasMore() {
		return mHasMore;
	}

	public boolean isLoadingMore() {
		return mIsLoadingMore;
	}

	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
	}

	public void setIsLoadingMore(boolean isLoadingMore) {
		mIsLoadingMore = isLoadingMore;
	}

	public void setLoadMoreListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void setOnLMScrollListener(OnLMScrollListener listener) {
		mLMScrollListener = listener;
	}

	/**
	 * 滑动监听
	 */
	private OnScrollListener mScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstIndex, int visibleCount, int totalCount) {
			XLLogVod.d(TAG, "firstIndex = " + firstIndex + " visibleCount = " + visibleCount + " totalCount = "
					+ totalCount);
			// Example: 5 + 10 == 15 counts as the bottom. With no rows at all, 0 + 0 == 0 also
			// counts.
			if (firstIndex + visibleCount == totalCount) {
				// 到底部了，看是否需要回调加载更多
				XLLogVod.d(TAG, "\u5230\u5e95\u90e8\u4e86\uff0c\u770b\u662f\u5426\u9700\u8981\u56de\u8c03\u52a0\u8f7d\u66f4\u591a\uff1f");
				// This runs before the load-more checks, so the bottom report is sent even when
				// hasMore is false or a load is running.
				if (mLMScrollListener != null) {
					mLMScrollListener.onScrollToBottom(true);
				}
				if (!hasMore()) {
					XLLogVod.d(TAG, "\u6ca1\u6709\u66f4\u591a\u4e86\uff0c\u4e0d\u9700\u8981\u56de\u8c03");
				} else if (isLoadingMore()) {
					XLLogVod.d(TAG, "\u6b63\u5728\u52a0\u8f7d\u66f4\u591a\u4e86\uff0c\u4e0d\u9700\u8981\u91cd\u590d\u56de\u8c03");
				} else if (null == mLoadMoreListener) {
					XLLogVod.d(TAG, "\u6ca1\u6709\u8bbe\u7f6e\u76d1\u542c\u5668");
				} else {
					// The flag is set first so the scroll events that follow do not call
					// onLoadingMore again.
					setIsLoadingMore(true);
					XLLogVod.d(TAG, "\u56de\u8c03\u52a0\u8f7d\u66f4\u591a");
					mLoadMoreListener.onLoadingMore();
				}
			} else {
				if (mLMScrollListener != null) {
					mLMScrollListener.onScrollToBottom(false);
				}
			}
		}
	};

	public class FullWidthFixedViewLayout extends FrameLayout {

		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// 让这个FrameLayout的左边与列表内容对齐
			int targetLeft = getPaddingLeft() + LoadMoreListView.this.getPaddingLeft();
			// The frame is offset so its left edge equals its padding plus the list's left
			// padding. For example, 0 + 24 laid out at left 10 shifts by 14.
			if (targetLeft != left) {
				offsetLeftAndRight(targetLeft - left);
			}
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The width is the list's measured width minus its left and right padding, keeping the
			// incoming mode. For example, 1080 - 32 - 32 gives 1016. The height spec is unchanged.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(
							LoadMoreListView.this.getMeasuredWidth() - LoadMoreListView.this.getPaddingLeft()
									- LoadMoreListView.this.getPaddingRight(),
							MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
		}
	}
}
