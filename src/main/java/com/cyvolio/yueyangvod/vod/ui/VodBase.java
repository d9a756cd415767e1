/*
 * Data source contract: item count, view type per position, and holder creation.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;

public abstract class VodBase {
	public abstract VodViewHolder createViewHolder(Context context, int viewType);
	public abstract int getViewType(int position);
	public abstract int getItemCount();
}
