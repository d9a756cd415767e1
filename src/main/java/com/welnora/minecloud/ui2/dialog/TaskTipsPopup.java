/*
 * Pops up an image tip for upload or download tasks just above an anchor view. Tapping the image
 * dismisses the popup and then calls the listener, and a delayed task on the anchor closes the
 * popup if it is still open.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ScreenUtils2;

public class TaskTipsPopup extends PopupWindow {
	public interface TipClickListener {
		void onTipClick();
	}

	public static final int UPLOAD_TIPS = 1;
	public static final int DOWNLOAD_TIPS = 2;

	public TaskTipsPopup(View view) {
		super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static void showTaskTips(Context context, View anchor, int tipsType, TipClickListener listener) {
		View view = View.inflate(context, R.layout.window_create_task_tips, null);
		final TaskTipsPopup popup = new TaskTipsPopup(view);
		ImageView ivImageTip = (ImageView) view.findViewById(R.id.iv_pic_tips);

		// Any other type keeps whatever image the layout sets.
		switch (tipsType) {
		case UPLOAD_TIPS:
			ivImageTip.setImageResource(R.drawable.upload_task_tips);
			break;
		case DOWNLOAD_TIPS:
			ivImageTip.setImageResource(R.drawable.download_task_tips);
			break;
		}

		ivImageTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				listener.onTipClick();
			}
		});

		popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popup.setAnimationStyle(R.style.uploadDialogWindowAnim);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		int[] location = { 0, 0 };
		anchor.getLocationOnScreen(location);
		// The tip is centred on the anchor less fixed dp offsets. For example, with the anchor at
		// (100, 1800), size 200x100, a 120px bottom bar and density 2: x = 100 + 100 - 110 = 90,
		// and y = 1800 + 50 - 60 - 140 = 1650.
		popup.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, location[0] + anchor.getWidth() / 2 - ScreenUtils2.dipToPixels(context, 55.0F),
				((location[1] + anchor.getHeight() / 2 - context.getResources().getDimensionPixelSize(R.dimen.bottom_bar_height) / 2)
						- ScreenUtils2.dipToPixels(context, 70.0F)));

		// hide the tip automatically after five seconds
		anchor.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The popup may already be gone after a tap or an outside touch, so dismiss runs
				// only while it is still showing.
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}
			}
		}, 5000);
	}
}
