/*
 * Shows a delete confirmation whose title, tip and optional check hint are picked by type from
 * three parallel string arrays. The cancel button only dismisses the dialog. Callers attach their
 * own handler to okButton and read checkBox through the public fields.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class DeleteConfirmDialog extends BaseDialog {
	/**
	 * Type values are indexes into del_dlg_titles, del_dlg_tips and del_dlg_check_tips; a type
	 * past the end of any of these arrays throws ArrayIndexOutOfBoundsException in the
	 * constructor.
	 */
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;
	public static final int TYPE_7 = 7;

	public TextView titleView;
	public TextView tipInfoView;
	public TextView checkTipView;
	public CheckBox checkBox;
	public TextView okButton;

	public DeleteConfirmDialog(Context context, int type) {
		super(context, R.style.BaseDialog);

		setContentView(R.layout.dialog_cloud_delete_confirm);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		bindType(type);
	}

	private void bindType(int type) {
		titleView = (TextView) findViewById(R.id.tv_dialog_title);
		tipInfoView = (TextView) findViewById(R.id.tv_tip_info);
		checkTipView = (TextView) findViewById(R.id.tv_check_tip);
		checkBox = (CheckBox) findViewById(R.id.cb_check);
		okButton = (TextView) findViewById(R.id.btn_ok);

		titleView.setText(getContext().getResources().getStringArray(R.array.del_dlg_titles)[type]);
		tipInfoView.setText(getContext().getResources().getStringArray(R.array.del_dlg_tips)[type]);
		// An empty check tip for the type hides the whole check row, so that type shows no check
		// box.
		String checkTip = getContext().getResources().getStringArray(R.array.del_dlg_check_tips)[type];
		checkTipView.setText(checkTip);
		if (TextUtils.isEmpty(checkTip)) {
			findViewById(R.id.ll_check).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_check).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the title and replaces the type's tip text. A null or empty tip keeps the text from
	 * the array, but the title is still hidden.
	 */
	public void setTipInfo(String tipInfo) {
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(tipInfo) && tipInfoView != null) {
			tipInfoView.setText(tipInfo);
		}
	}
}
