/*
 * Shows the navigator's page stack as a horizontal list of directory names, root first, and lets a
 * tap pop back to that directory. The bar slides in once the stack holds at least two pages and
 * slides out below that, driven by refresh or updateVisibility after the stack changes. When
 * DebugMenuManager.showCrumbs is off, the list is hidden and navigator and recyclerView stay null,
 * so updateVisibility returns at once.
 */
package com.welnora.minecloud.ui.storage.fmgr.page.crumbs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.DebugMenuManager;

/**
 * 面包屑列表
 */
public class CrumbsBar {

	private Activity activity;

	private CrumbNavigator navigator;

	private RecyclerView recyclerView;

	private View barView;

	private ValueAnimator showAnimator, hideAnimator;

	private static final long ANIMATION_DURATION = 200;

	/**
	 * Tracks which animation ran last, so neither animator starts twice in a row.
	 */
	private boolean visible;

	public CrumbsBar(Activity activity, CrumbNavigator navigator, RecyclerView recyclerView, View barView) {
		this.activity = activity;
		if (DebugMenuManager.showCrumbs) {
			this.navigator = navigator;
			this.recyclerView = recyclerView;
			this.barView = barView;
			setupRecyclerView();
			setupAnimators();
		} else {
			recyclerView.setVisibility(View.GONE);
		}
	}

	private void setupRecyclerView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(new RecyclerView.Adapter<CrumbViewHolder>() {

			@Override
			public CrumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return createHolder(parent, viewType);
			}

			@Override
			public void onBindViewHolder(CrumbViewHolder holder, final int position) {
				bindHolder(holder, position);
			}

			@Override
			public int getItemCount() {
				// One item per stack entry, index 0 being the bottom page; 0 when there is no
				// navigator or stack.
				return navigator != null ? (navigator.getStack() != null ? navigator.getStack().size() : 0) : 0;
			}
		});
	}

	private CrumbViewHolder createHolder(ViewGroup parent, int viewType) {
		return new CrumbViewHolder(View.inflate(activity, R.layout.item_fm_crumbs_info, null));
	}

	private void bindHolder(CrumbViewHolder holder, final int position) {
		if (navigator != null && navigator.getStack() != null && navigator.getStack().size() > position) {
			String name = navigator.getStack().get(position).getDirName();
			holder.titleView.setText(name);
			if (position % 2 == 0) {
				holder.itemView.setBackgroundResource(R.drawable.bg_black_border);
			} else {
				holder.itemView.setBackgroundResource(R.drawable.bg_black_border);
			}
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the value bound when the row was drawn; refresh rebinds the rows
					// after the pops.
					if (navigator != null && navigator.getStack() != null && navigator.getStack().size() > position) {
						// 回退到所点击的目录
						for (int i = 0, j = navigator.getStack().size() - 1 - position; i < j; i++) {
							// For example, stack size 4 and a tap on position 1 give 4 - 1 - 1 = 2
							// pops, leaving the tapped directory on top; tapping the top entry
							// pops nothing.
							navigator.popDirectory();
						}
						refresh();
					}
				}
			});
		}
	}

	/**
	 * Show moves barView's translationY from 0 to the bar height, and as it starts it makes the
	 * list visible and pads the bar's bottom by that height. Hide runs the same range backwards
	 * and resets padding and list visibility only when it ends, so the list stays drawn while
	 * sliding.
	 */
	private void setupAnimators() {
		final Context context = AppApplication.getInstance();
		showAnimator = ValueAnimator.ofFloat(0,
				context.getResources().getDimensionPixelOffset(R.dimen.fm_crumbs_bar_height));
		showAnimator.setTarget(barView);
		showAnimator.setDuration(ANIMATION_DURATION);
		showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				barView.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
		showAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				recyclerView.setVisibility(View.VISIBLE);
				barView.setPadding(0, 0, 0,
						context.getResources().getDimensionPixelOffset(R.dimen.fm_crumbs_bar_height));
			}
		});
		hideAnimator = ValueAnimator.ofFloat(
				context.getResources().getDimensionPixelOffset(R.dimen.fm_crumbs_bar_height), 0);
		hideAnimator.setTarget(barView);
		hideAnimator.setDuration(ANIMATION_DURATION);
		hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				barView.setTranslationY((Float) animation.getAnimatedValue());
			}
		});
		hideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				barView.setPadding(0, 0, 0, 0);
				// INVISIBLE keeps the list's layout space, unlike the GONE used when crumbs are
				// off.
				recyclerView.setVisibility(View.INVISIBLE);
			}
		});
	}

	public void refresh() {
		updateVisibility(false);
	}

	/**
	 * Notifies the adapter first so getItemCount reflects the current stack, and forceHide hides
	 * the bar whatever the count. For example, going from one page to two starts the show
	 * animation, and popping back to one starts the hide.
	 */
	public void updateVisibility(boolean forceHide) {
		if (navigator == null || recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			return;
		}
		adapter.notifyDataSetChanged();
		if (adapter.getItemCount() >= 2 && !forceHide) {
			if (!visible) {
				visible = true;
				showAnimator.start();
			}
		} else {
			if (visible) {
				visible = false;
				hideAnimator.start();
			}
		}
	}

	class CrumbViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		public CrumbViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.tv_crumbs_item_title);
		}
	}
}
