/*
 * Offers a row of file types as icon-over-text buttons in a themed dialog and reports the tapped
 * position through OnTypeSelectedListener. The static showFileTypes helpers create the dialog,
 * fill it with setItems, attach the listeners, allow an outside tap to cancel, and show it.
 * Picking an item or tapping either blank view dismisses the dialog.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.ScreenUtils2;

public class FileTypeDialog extends BaseDialog implements View.OnClickListener {
	public interface OnTypeSelectedListener {
		void onTypeSelected(int index);
	}

	private OnTypeSelectedListener listener;
	private LinearLayout itemContainer;

	public static void showFileTypes(Context context, String[] types, int[] icons, OnTypeSelectedListener listener) {
		FileTypeDialog dialog = new FileTypeDialog(context);
		dialog.setItems(types, icons);
		dialog.setOnTypeSelectedListener(listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/**
	 * This is the same as the three-argument form plus a dismiss listener. That listener also
	 * fires after a type is picked, because picking calls dismiss.
	 */
	public static void showFileTypes(Context context, String[] types, int[] icons, OnTypeSelectedListener listener ,DialogInterface.OnDismissListener dismissListener) {
		FileTypeDialog dialog = new FileTypeDialog(context);
		dialog.setItems(types, icons);
		dialog.setOnTypeSelectedListener(listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(dismissListener);

		dialog.show();
	}
	public FileTypeDialog(Context context) {
		this(context, R.style.dialog_file_classify);
	}

	public FileTypeDialog(Context context, int theme) {
		super(context, theme);

		setContentView(R.layout.dialog_cloud_file_type);
		itemContainer = (LinearLayout) findViewById(R.id.ll_file_types);
		findViewById(R.id.view_blank_1).setOnClickListener(this);
		findViewById(R.id.view_blank_2).setOnClickListener(this);
	}

	public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Null arrays or a length mismatch leave the current items untouched. Otherwise existing items
	 * are removed first, so calling this twice does not stack rows.
	 */
	public void setItems(String[] types, int[] icons) {
		if (types != null && icons != null && types.length == icons.length) {
			itemContainer.removeAllViews();

			// Weight 1 on every item splits the container's spare space evenly among them; one
			// params object is shared by all the items.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (int i = 0; i < types.length; i++) {
				TextView item = new TextView(getContext());
				item.setGravity(Gravity.CENTER);
				item.setText(types[i]);
				Drawable drawable = getContext().getResources().getDrawable(icons[i]);
				int size = ScreenUtils2.dipToPixels(getContext(), 22.0F);
				// setCompoundDrawables draws using the drawable's own bounds, which start empty,
				// so they are set to a 22dp square first.
				drawable.setBounds(0, 0, ScreenUtils2.dipToPixels(getContext(), 22.0F), size);
				item.setCompoundDrawables(null, drawable, null, null);
				item.setPadding(0, ScreenUtils2.dipToPixels(getContext(), 18.0F), 0,
						ScreenUtils2.dipToPixels(getContext(), 8.0F));

				// Copies the loop index into a final local so each click handler reports its own
				// position; for example, the third item reports 2.
				final int index = i;
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onTypeSelected(index);
						}
						dismiss();
					}
				});
				itemContainer.addView(item, params);
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Both blank views close the dialog without calling the type listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_blank_1:
			case R.id.view_blank_2:
				dismiss();
				break;
		}
	}

	@Override
	public void show() {
		super.show();
	}
}
