/*
 * Keeps a private list of items behind a ListView adapter. Lists passed to the constructor,
 * setItems or addItems are copied in, and each change calls notifyDataSetChanged; subclasses
 * supply getView.
 */
package com.welnora.minecloud.ui2.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter基类
 * 
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	/**
	 * The list is final and never null, so the null checks below always pass. getItems hands out
	 * this same list, and changes made through it do not refresh the view.
	 */
	protected final List<T> items = new ArrayList<T>();
	protected final Context context;

	public BaseListAdapter(Context context, List<T> items) {
		this.context = context;
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public final void clear() {
		if (items != null) {
			items.clear();
			notifyDataSetChanged();
		}
	}

	public final void setItems(List<T> items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}

	public final List<T> getItems() {
		return items;
	}

	public final void addItems(List<T> items) {
		if (items != null) {

			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including negative ones, give null instead of throwing.
		if (position < 0 || position >= items.size()) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
