/*
 * Shows a static tips layout in the dc_bt_dialog style; tapping its bottom text closes the dialog.
 * No other view in the layout gets a handler here.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class DiskSettingTipsDialog extends BaseDialog
{

	public DiskSettingTipsDialog(Context context)
	{
		super(context, R.style.dc_bt_dialog);
		initView();
	}

	private void initView()
	{
		View dlytView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disk_setting_tips, null);
		((TextView) dlytView.findViewById(R.id.dlg_bottom_text)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		setContentView(dlytView);
	}

}
