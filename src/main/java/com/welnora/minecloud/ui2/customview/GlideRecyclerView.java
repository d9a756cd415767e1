/*
 * The constructor chain registers one GlideScrollListener, an inner class that uses this view's
 * context and the skipScrollResume flag. setSkipScrollResumeRequests writes that flag from
 * outside. While the flag is true, the listener still pauses on drag but never resumes, which
 * leaves resuming to a call that clears the flag.
 */
package com.welnora.minecloud.ui2.customview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.welnora.minecloud.util.XLLog;

/**
 * RecyclerView that pauses Glide requests (Glide.with(context).pauseRequests()) while dragging or settling, and
 * resumes them once scrolling goes idle, unless skipScrollResume is set.
 */
public final class GlideRecyclerView extends RecyclerView {

	private static final String TAG = GlideRecyclerView.class.getSimpleName();
	/**
	 * volatile so a write from one thread is seen by the listener's next read; true blocks only
	 * the idle-state resume, not pausing.
	 */
	private volatile boolean skipScrollResume;

	public GlideRecyclerView(Context context) {
		this(context, null);
	}

	public GlideRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollListener();
	}

	private void initScrollListener() {
		GlideScrollListener scrollListener = new GlideScrollListener();
		addOnScrollListener(scrollListener);
	}

	/**
	 * 是否跳过滑动静止后的图片加载恢复. 传入 false 时立即恢复加载.
	 */
	public void setSkipScrollResumeRequests(boolean skip) {
		skipScrollResume = skip;
		// Clearing the flag resumes at once instead of waiting for the next idle state.
		if (!skipScrollResume) {
			Glide.with(getContext()).resumeRequests();
			XLLog.d(TAG, "resumeRequests");
		}
	}

	public class GlideScrollListener extends OnScrollListener {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			switch (newState) {

			case RecyclerView.SCROLL_STATE_IDLE:
				// Any exception from Glide is printed and swallowed, so a scroll-state callback
				// does not pass it on.
				try {
					if (null != getContext()) {
						if (!skipScrollResume) {
							Glide.with(getContext()).resumeRequests();
							XLLog.d(TAG, "resumeRequests");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case RecyclerView.SCROLL_STATE_DRAGGING:
				try {
					if (null != getContext()) {
						Glide.with(getContext()).pauseRequests();
						XLLog.d(TAG, "pauseRequests");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Settling, such as the fling after a release, also pauses, so loading waits until the
			// list stops.
			case RecyclerView.SCROLL_STATE_SETTLING:
				try {
					if (null != getContext()) {
						Glide.with(getContext()).pauseRequests();
						XLLog.d(TAG, "pauseRequests");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

	}
}
