/*
 * Shows a drop-down menu anchored near the top right, built from parallel name and icon arrays
 * with an optional per-item enabled filter. showDirMenu builds the list through createMenuView and
 * wraps the caller's listener so that a selection also dismisses the popup. That wrapper is stored
 * in a static field, which the list's click handler reads. Reported positions are indexes into the
 * original arrays, not into the filtered list.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ScreenUtils2;

import java.util.ArrayList;
import java.util.List;

public class DirMenuPopup extends PopupWindow {
	public interface ItemSelectListener {
		void onItemSelected(int position);
	}

	/**
	 * This field is shared by every popup. It holds the wrapper from the latest showDirMenu call
	 * and is cleared when that popup is dismissed.
	 */
	private static ItemSelectListener itemListener;

	public DirMenuPopup(View contentView) {
		super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Returns null when names or icons is null or their lengths differ.
	 */
	private static View createMenuView(final Context context, String[] names, int[] icons, boolean[] enabled) {
		if (names == null || icons == null || names.length != icons.length) {
			return null;
		}

		// without a matching flag array every item is shown
		if (enabled == null || enabled.length != names.length) {
			enabled = new boolean[names.length];
			for (int i = 0; i < names.length; i++) {
				enabled[i] = true;
			}
		}

		final List<String> selectedNames = new ArrayList<String>();
		final List<Integer> selectedIcons = new ArrayList<Integer>();
		// Maps each shown row back to its original index. With enabled set to {true, false, true},
		// rows 0 and 1 hold items 0 and 2, so tapping row 1 reports 2.
		final List<Integer> selectedIndices = new ArrayList<Integer>();
		for (int i = 0; i < names.length; i++) {
			if (enabled[i]) {
				selectedNames.add(names[i]);
				selectedIcons.add(icons[i]);
				selectedIndices.add(i);
			}
		}

		View view = View.inflate(context, R.layout.popup_window_dir_menu, null);
		ListView listView = (ListView) view.findViewById(R.id.lv_popup_window_items);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return selectedNames.size();
			}

			@Override
			public Object getItem(int position) {
				return selectedNames.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			class ViewHolder {
				ImageView icon;
				TextView name;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder mHolder;
				// Reuses a recycled row and its cached ViewHolder instead of inflating and looking
				// up the views again.
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_popup_window_dir_menu, null);
					mHolder = new ViewHolder();
					mHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
					mHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}

				mHolder.icon.setImageResource(selectedIcons.get(position));
				mHolder.name.setText(selectedNames.get(position));
				return convertView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The static field is read at click time, so the tap reaches whichever wrapper is
				// current.
				if (itemListener != null) {
					itemListener.onItemSelected(selectedIndices.get(position));
				}
			}
		});
		return view;
	}

	public static void showDirMenu(Context context, View anchor, String[] names, int[] icons,
								   boolean[] enabled, final ItemSelectListener listener) {
		final DirMenuPopup popup = new DirMenuPopup(createMenuView(context, names, icons, enabled));
		final ItemSelectListener selectListener = new ItemSelectListener() {
			@Override
			public void onItemSelected(int position) {
				listener.onItemSelected(position);
				popup.dismiss();
			}
		};
		itemListener = selectListener;
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears only its own wrapper, so dismissing an older popup after a newer one has
				// opened leaves the newer listener in place.
				if (itemListener == selectListener) itemListener = null;
			}
		});

		// The transparent background works with the focusable and outside-touchable flags so that
		// outside taps and Back dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popup.setAnimationStyle(-1);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// Offsets are measured from the top-right corner: 5dp in from the right edge, and 21dp
		// plus the title bar height down from the top.
		popup.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, ScreenUtils2.dipToPixels(context, 5.0F),
				ScreenUtils2.dipToPixels(context, 21.0F) + (int) anchor.getContext().getResources().getDimension(R.dimen.title_bar_height));
	}
}
