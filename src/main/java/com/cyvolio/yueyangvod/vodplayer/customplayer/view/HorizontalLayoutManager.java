/*
 * A LinearLayoutManager that moves D-pad focus between stacked horizontal lists. When the normal
 * focus search inside the list finds nothing, UP goes to the selected item of the list set by
 * setNextFocusUpView, or to that list as a whole. DOWN goes to the list set by
 * setNextFocusDownView. Any other direction keeps focus on the current view. Neighbour lists must
 * be registered through the setters; while they are null, UP and DOWN at the edge also keep focus
 * in place.
 */
package com.cyvolio.yueyangvod.vodplayer.customplayer.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.yueyangvod.utils.XLLogVod;
import com.cyvolio.yueyangvod.vod.ui.VodAdapter;

public class HorizontalLayoutManager extends LinearLayoutManager {
	private static final String TAG = HorizontalLayoutManager.class.getSimpleName();
	
	/**
	 * Focus targets for UP and DOWN when the search fails. Null means there is no neighbour in
	 * that direction.
	 */
	private HorizontalRecyclerView mNextUpView;
	private HorizontalRecyclerView mNextDownView;


	@Override
	public View onFocusSearchFailed(View focused, int focusDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
		View nextFocus = super.onFocusSearchFailed(focused, focusDirection, recycler, state);
		XLLogVod.i(TAG, "onFocusSearchFailed nextFocus : " + nextFocus
				+ " , focusDirection : " + focusDirection
				+ " , mNextUpView : " + (mNextUpView != null ? mNextUpView.getId() : null)
				+ " , mNextDownView : " + (mNextDownView != null ? mNextDownView.getId() : null));

		// The custom routing applies only when the default search returned nothing. A non-null
		// result from super is returned unchanged.
		if(nextFocus == null){

			XLLogVod.v(TAG, "onFocusSearchFailed direction == View.FOCUS_UP : " + (focusDirection == View.FOCUS_UP)
					+ " , mNextUpView != null : " + (mNextUpView != null));
			if(focusDirection == View.FOCUS_UP && mNextUpView != null) {
				XLLogVod.i(TAG, "onFocusSearchFailed return mNextUpView");
				RecyclerView.Adapter adapter = mNextUpView.getAdapter();
				// instanceof already rejects null. The selected-item lookup is only possible when
				// the up list is backed by a VodAdapter; any other adapter falls back to the whole
				// list.
				if (adapter != null && adapter instanceof VodAdapter) {
					int selectPos = ((VodAdapter) adapter).getSelectPos();
					XLLogVod.d(TAG, "onFocusSearchFailed return mNextUpView selectedPos : " + selectPos);
					// findViewByPosition takes an adapter position. If that item has no laid-out
					// child, focus falls back to the up list as a whole.
					RecyclerView.LayoutManager upLayout = mNextUpView.getLayoutManager();
					if (selectPos >= 0 && upLayout != null) {
						nextFocus = upLayout.findViewByPosition(selectPos);
					} else {
						nextFocus = null;
					}

					if (nextFocus != null) {
						return nextFocus;
					}
				}

				return mNextUpView;
			}

			XLLogVod.v(TAG, "onFocusSearchFailed direction == View.FOCUS_DOWN : " + (focusDirection == View.FOCUS_DOWN)
					+ " , mNextDownView != null : " + (mNextDownView != null));
			if(focusDirection == View.FOCUS_DOWN && mNextDownView != null){
				XLLogVod.i(TAG, "onFocusSearchFailed return mNextDownView");
				return mNextDownView;
			}

			XLLogVod.d(TAG, "onFocusSearchFailed return focused");
			// Returning the focused view keeps focus where it is, instead of letting it leave the
			// list. This covers LEFT or RIGHT past the end, and UP or DOWN with no neighbour.
			return focused;
		}
		XLLogVod.d(TAG, "onFocusSearchFailed return nextFocus");
		return nextFocus;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Only delegates to LinearLayoutManager; no extra layout behaviour is added.
		super.onLayoutChildren(recycler, state);
	}

	public HorizontalLayoutManager(Context context) {
		super(context);
	}

	public HorizontalLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public HorizontalLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	public void setNextFocusUpView(HorizontalRecyclerView view) {
		XLLogVod.v(TAG, "setNextFocusUpView upView : " + (view != null));
		mNextUpView = view;
	}

	public void setNextFocusDownView(HorizontalRecyclerView view) {
		XLLogVod.v(TAG, "setNextFocusDownView downView : " + (view != null));
		mNextDownView = view;
	}

}
