package com.cyvolio.yueyangvod.utils.dialog;

import android.content.Context;
import android.view.View;

import com.cyvolio.yueyangvod.vod.ui.ConfirmDialog;

/**
 * Message dialog with a single bottom button: the confirm dialog without its title and left
 * button. By default the button just dismisses.
 */
public class OneButtonDialog extends ConfirmDialog {

	public OneButtonDialog(Context context) {
		super(context);
		setTitleVisibility(View.GONE);
		setLeftBtnVisible(View.GONE);
	}

	public void setBottomBtnStr(String text) {
		setRightBtnStr(text);
	}

	public void setBottomBtnListener(OnClickListener listener) {
		setRightBtnListener(listener);
	}
}
