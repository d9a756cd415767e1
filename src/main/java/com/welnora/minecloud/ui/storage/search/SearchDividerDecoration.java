/*
 * Spaces and draws dividers between grid items in search results. Each item gets a right gap and a
 * bottom gap the size of the divider drawable, minus the bottom gap on the last row or the right
 * gap on the last column, and onDraw paints the drawable into the gaps under every visible child.
 * getSpanCount, isLastRow and isLastColumn work from the layout manager's span count and
 * orientation.
 */
package com.welnora.minecloud.ui.storage.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.welnora.minecloud.R;

public class SearchDividerDecoration extends RecyclerView.ItemDecoration {
	private Drawable divider;

	public SearchDividerDecoration(Context context) {
		divider = context.getResources().getDrawable(R.drawable.divider_1dp_transparent);
	}

	/**
	 * Reads the span count of grid and staggered grid managers; any other manager gives -1.
	 */
	private int getSpanCount(RecyclerView parent) {
		// 列数
		int spanCount = -1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {

			spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
		}
		return spanCount;
	}

	/**
	 * Vertical grid: positions that end a row, such as 2, 5 and 8 with 3 spans. Horizontal grid:
	 * the trailing partial column, such as pos 9 of 10 with 3 spans. The orientation defaults to
	 * vertical when the manager is neither kind of grid.
	 */
	private boolean isLastColumn(RecyclerView parent, int pos, int spanCount, int childCount) {
		int orientation = 1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			orientation = ((GridLayoutManager) layoutManager).getOrientation();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
		}
		if (orientation == StaggeredGridLayoutManager.VERTICAL) {
			// 如果是最后一列，则不需要绘制右边
			if ((pos + 1) % spanCount == 0) {
				return true;
			}
		} else {
			if (pos >= childCount - childCount % spanCount) {
				// 如果是最后一列，则不需要绘制右边
				return true;
			}
		}
		return false;
	}

	/**
	 * The mirror of isLastColumn. Vertical grid: the trailing row, e.g. pos 9 of 10 with 3
	 * spans. Horizontal grid: positions where pos + 1 is a multiple of spanCount.
	 */
	private boolean isLastRow(RecyclerView parent, int pos, int spanCount, int childCount) {
		int orientation = 1;
		RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
		if (layoutManager instanceof GridLayoutManager) {
			orientation = ((GridLayoutManager) layoutManager).getOrientation();
		} else if (layoutManager instanceof StaggeredGridLayoutManager) {
			orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
		}
		if (orientation == StaggeredGridLayoutManager.VERTICAL) {
			// Size of the trailing row: with 9 items and 3 spans, (8 % 3) + 1 = 3, so positions 6
			// to 8; a full last row is counted whole.
			if (pos >= childCount - ((childCount - 1) % spanCount + 1)) {
				return true;
			}
		} else {
			if ((pos + 1) % spanCount == 0) {
				return true;
			}
		}
		return false;
	}

	public void drawHorizontalDividers(Canvas c, RecyclerView parent) {
		// Only attached child views are drawn, while getItemOffsets counts all adapter items.
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			int left = child.getLeft() - params.leftMargin;
			// Adding the divider width lets the strip also cover the corner where it meets the
			// vertical divider on the right.
			int right = child.getRight() + params.rightMargin + divider.getIntrinsicWidth();
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	public void drawVerticalDividers(Canvas c, RecyclerView parent) {
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			int top = child.getTop() - params.topMargin;
			int bottom = child.getBottom() + params.bottomMargin;
			int left = child.getRight() + params.rightMargin;
			int right = left + divider.getIntrinsicWidth();

			divider.setBounds(left, top, right, bottom);
			divider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		int spanCount = getSpanCount(parent);
		int childCount = parent.getAdapter().getItemCount();
		if (isLastRow(parent, itemPosition, spanCount, childCount)) {
			outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
		} else if (isLastColumn(parent, itemPosition, spanCount, childCount)) {
			outRect.set(0, 0, 0, divider.getIntrinsicHeight());
		} else {
			outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// 画横分割线
		drawHorizontalDividers(c, parent);
		//画竖分割线
		drawVerticalDividers(c, parent);
	}
}
