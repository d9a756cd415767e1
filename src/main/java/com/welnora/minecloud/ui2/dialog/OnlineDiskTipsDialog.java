/*
 * Shows a one-time tip about disk settings that neither Back nor an outside tap can dismiss, so
 * the user must pick one of its two buttons. Either button clears the stored tip flag, and only
 * the first also opens the disk settings screen. showIfNeeded decides whether the tip appears.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.ui.devmgr.diskset.DiskSettingActivity;
import com.welnora.minecloud.util.VersionUtils;

public class OnlineDiskTipsDialog extends BaseDialog
{

	public OnlineDiskTipsDialog(Context context)
	{
		super(context, R.style.dc_bt_dialog);
		initView();
	}

	private void initView()
	{
		View dlytView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_disk_setting_online_tips, null);
		dlytView.findViewById(R.id.dlg_bottom_text_1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissAndOpenSettings(true);
			}
		});
		dlytView.findViewById(R.id.dlg_bottom_text_2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismissAndOpenSettings(false);
			}
		});
		setContentView(dlytView);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	private void dismissAndOpenSettings(boolean openSetting)
	{
		dismiss();
		AppConfig.getInstance().setDiskSetOnlineTip(false);
		if (openSetting)
		{
			DiskSettingActivity.start(getContext());
		}
	}

	/**
	 * Returns true only when it showed the dialog. That requires a current device whose version
	 * gives a non-negative compareVersion result against the minimum string, a stored flag that is
	 * still set, and an app version name equal to the given string exactly.
	 */
	public static boolean showIfNeeded(Context context)
	{
		ZQBDevice currentDevice = DeviceManager.getInstance().getCurrentDevice();
		if (null == currentDevice || VersionUtils.compareVersion(currentDevice.getVersion(), "1.0.309") < 0)
		{
			return false;
		}

		if(AppConfig.getInstance().isDiskSetOnlineTip() && "1.4.10".equals(AppApplication.getVersionName())){
			new OnlineDiskTipsDialog(context).show();
			return true;
		}
		return false;
	}

}
