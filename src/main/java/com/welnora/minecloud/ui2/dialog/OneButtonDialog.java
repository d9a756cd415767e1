/*
 * Builds a dialog with an optional icon, a text body and one bottom button, all set through
 * setters after construction. initView inflates the layout and installs a bottom-button listener
 * that only dismisses the dialog. Callers can replace it through setOnBottomClickListener. A tap
 * outside never closes the dialog.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class OneButtonDialog extends BaseDialog {

	public static final String TAG = "XLOneButtonDialog";
	private TextView bottomTextView;
	/**
	 * Kept only to get the LayoutInflater in initView.
	 */
	private Context context;
	private ImageView iconView;
	private TextView contentView;
	private DialogInterface.OnClickListener bottomClickListener = null;

	public OneButtonDialog(Context context) {
		super(context, R.style.dc_bt_dialog);
		this.context = context;
		initView();

	}

	private void initView() {
		LayoutInflater inflater=LayoutInflater.from(context);
		View rootView = inflater.inflate(R.layout.dialog_one_button, null);
		
		iconView = (ImageView) rootView.findViewById(R.id.dlg_icon);
		contentView = (TextView) rootView.findViewById(R.id.dlg_content);
		
		setCanceledOnTouchOutside(false);

		bottomTextView = (TextView) rootView.findViewById(R.id.dlg_bottom_text);

		// Field initializers run before the constructor body, so this is still null here and the
		// dismiss-only listener is always installed first.
		if (bottomClickListener == null) {
			setOnBottomClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		setContentView(rootView);
	}

	/**
	 *监听底部按钮点击事件
	 *
	 */
	public void setOnBottomClickListener(DialogInterface.OnClickListener listener) {
		// A null listener is ignored, so the button keeps its previous listener.
		if (listener != null) {
			bottomClickListener = listener;
			// The listener is kept in the view's tag, and the click handler reads it back from
			// there.
			bottomTextView.setTag(listener);
			bottomTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) v.getTag();
					// Always passes 0 as the button index, with this dialog as the
					// DialogInterface.
					listener.onClick(OneButtonDialog.this, 0);
				}
			});
		}
	}

	public void setIcon(Drawable drawable) {
		// A null drawable leaves the icon as it was; this method never hides it.
		if (drawable != null) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageDrawable(drawable);
		}
	}

	public void setContent(String content) {
		if (content != null)
			contentView.setText(content);
	}


	public void setBottomTextColor(int color) {
		bottomTextView.setTextColor(color);
	}

	public void setBottomText(String text) {
		if (text != null)
			bottomTextView.setText(text);
	}
	public void setContentGravity(int gravity){
		contentView.setGravity(gravity);
	}
}
