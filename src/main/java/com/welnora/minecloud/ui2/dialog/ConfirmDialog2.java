/*
 * Builds a two-button confirmation dialog from an inflated layout, with a title, a content text,
 * an optional check box and left and right buttons. Every constructor runs initView, which wires
 * default dismiss handlers and default styling, so callers override texts, colours, visibility and
 * listeners through the setters before showing it. Button listeners are stored as view tags and
 * looked up at click time. The check box state is mirrored in the checked field.
 * setCanceledOnTouchOutside also decides whether a tap on the root layout dismisses the dialog.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.XLLog;

public class ConfirmDialog2 extends BaseDialog
{
	private Context context;
	protected LinearLayout rootLayout;
	private LinearLayout containerLayout;
	private TextView titleView;
	private TextView contentView;
	private TextView leftButton;
	private TextView rightButton;
	private CheckBox deleteCheckBox;

	private OnClickListener clickListener = null;
	/**
	 * Mirrors the check box state and is set by the box's change listener, so isChecked reflects
	 * the last tap; it starts false.
	 */
	private boolean checked = false;

	public ConfirmDialog2(Context context)
	{
		this(context, R.style.SimpleDialog);
	}

	public ConfirmDialog2(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
		initView();
	}

	public ConfirmDialog2(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		this.context = context;
		initView();
	}

	private void initView()
	{
		View dlytView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_dialog, null);
		rootLayout = (LinearLayout) dlytView.findViewById(R.id.dlg_root);
		containerLayout = (LinearLayout) dlytView.findViewById(R.id.dlg_container);
		// A clickable container consumes taps inside the dialog body, so they never reach the root
		// layout's dismiss listener.
		containerLayout.setClickable(true);
		titleView = (TextView) dlytView.findViewById(R.id.dlg_title);
		contentView = (TextView) dlytView.findViewById(R.id.dlg_content);
		leftButton = (TextView) dlytView.findViewById(R.id.dlg_left_btn);
		rightButton = (TextView) dlytView.findViewById(R.id.dlg_right_btn);
		deleteCheckBox = (CheckBox) dlytView.findViewById(R.id.dlg_delete_file);
		deleteCheckBox.setVisibility(View.GONE);
		deleteCheckBox.setChecked(false);
		// The listener copies the new state into checked. Setting the box to the value it already
		// holds does not fire the listener again, so the inner setChecked call does not recurse.
		deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				XLLog.d("ConfirmDialog", "check=" + isChecked);
				setChecked(isChecked);
				deleteCheckBox.setChecked(isChecked);
			}
		});

		// This is the default for both buttons: close the dialog. Callers replace it through
		// setLeftButtonListener or setRightButtonListener.
		OnClickListener listener = new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		};

		setLeftButtonListener(listener);
		setRightButtonListener(listener);
		setContentView(dlytView);
		// This must run after rootLayout is found, because the override also sets the root's
		// clickability.
		setCanceledOnTouchOutside(false);

		// Default styling is a visible title from a string resource, a 15sp title, 14sp grey
		// content and blue right-button text; any setter called later overrides it.
		setTitleVisibility(View.VISIBLE);
		setTitle(R.string.vod_4g_msg_tip_title);
		setTitleTextSize(15L);
		setContentTextSize(14L);
		setContentTextColor(Color.parseColor("#999999"));

		setRightButtonTextColor(getContext().getResources().getColor(R.color.common_blue));

		rootLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		// The root's clickability decides whether its dismiss listener can fire. Setting the
		// listener made it clickable, so this comes after it; setCanceledOnTouchOutside(true)
		// turns it back on.
		rootLayout.setClickable(false);
	}

	/**
	 * The long is widened to float and applied in scaled pixels, so 15 gives 15sp.
	 */
	public void setTitleTextSize(long textSize)
	{
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	public void setTitleVisibility(int visibility)
	{
		titleView.setVisibility(visibility);
	}

	public void setLeftButtonVisibility(int visibility)
	{
		leftButton.setVisibility(visibility);
	}

	public void setRightButtonVisibility(int visibility)
	{
		rightButton.setVisibility(visibility);
	}

	/**
	 * A null drawable leaves the current right-button background in place.
	 */
	public void setRightButtonBackground(Drawable resId)
	{
		if (resId != null)
		{
			rightButton.setBackgroundDrawable(resId);
		}
	}

	public void setRootBackground(Drawable resId)
	{
		rootLayout.setBackgroundDrawable(resId);
	}

	public void setRootBackgroundColor(int resId)
	{
		rootLayout.setBackgroundColor(resId);
	}

	/**
	 * The id is resolved through the application instance and passed to setTitleText, so that
	 * method's null fallback applies here too.
	 */
	@Override
	public void setTitle(int resId)
	{
		setTitleText(AppApplication.getInstance().getString(resId));
	}

	public void setContentSpannable(SpannableString str)
	{
		if (str != null)
		{
			contentView.setText(str);
		}
	}

	public void setContentSpannable2(SpannableString str)
	{
		if (str != null)
		{
			contentView.setText(str);
		}
	}

	public void setContentRes(int resId)
	{
		setContentText(AppApplication.getInstance().getString(resId));
	}

	/**
	 * A null title shows the R.string.tips text instead of keeping the previous title.
	 */
	public void setTitleText(String title)
	{
		if (title != null)
		{
			titleView.setText(title);
		}
		else
		{
			titleView.setText(R.string.tips);
		}
	}

	/**
	 * Null content keeps the existing text, while an empty string clears it.
	 */
	public void setContentText(String content)
	{
		if (content != null)
		{
			contentView.setText(content);
		}
	}

	public void setContentTextSize(long textSize)
	{
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	/**
	 * add is extra spacing in pixels, and the line-height multiplier stays at 1.0.
	 */
	public void setContentLineSpacing(int add)
	{
		contentView.setLineSpacing(add, 1.0f);
	}

	public void setRightButtonRes(int resId)
	{
		setRightButtonText(AppApplication.getInstance().getString(resId));
	}

	public void setRightButtonText(String text)
	{
		if (text != null)
		{
			rightButton.setText(text);
		}
	}

	public void setLeftButtonRes(int resId)
	{
		setLeftButtonText(AppApplication.getInstance().getString(resId));
	}

	public void setLeftButtonText(String text)
	{
		if (text != null)
		{
			leftButton.setText(text);
		}
	}

	public void setRightButtonTextColor(int color)
	{
		rightButton.setTextColor(color);
	}

	public void setContentTextColor(int color)
	{
		contentView.setTextColor(color);
	}

	public void setRightButtonBackgroundRes(int resId)
	{
		rightButton.setBackgroundResource(resId);
	}

	public void setContentGravity(int gravity)
	{
		contentView.setGravity(gravity);
	}

	/**
	 * This couples two behaviours. With true, a tap on the root area outside the clickable
	 * container dismisses the dialog; with false, the root ignores taps.
	 */
	@Override
	public void setCanceledOnTouchOutside(boolean cancel)
	{
		super.setCanceledOnTouchOutside(cancel);
		rootLayout.setClickable(cancel);
	}

	/**
	 * This listener receives key presses from onKeyDown, not button clicks.
	 */
	public void setDialogClickListener(OnClickListener listener)
	{
		clickListener = listener;
	}

	/**
	 * The listener is kept as the button's tag and fetched on each click, so calling this again
	 * swaps the handler. It is called with which set to 0, the same as the right button, so one
	 * shared listener cannot tell the buttons apart by that value.
	 */
	public void setLeftButtonListener(OnClickListener listener)
	{
		leftButton.setTag(listener);
		leftButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnClickListener listener = (OnClickListener) leftButton.getTag();
				listener.onClick(ConfirmDialog2.this, 0);
			}
		});
	}

	public void setRightButtonListener(OnClickListener listener)
	{
		rightButton.setTag(listener);
		rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnClickListener listener = (OnClickListener) rightButton.getTag();
				listener.onClick(ConfirmDialog2.this, 0);
			}
		});
	}

	/**
	 * This runs for every key, Back included, before the default handling. The super call still
	 * follows, so normal key behaviour is kept.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// the key code is passed on as the "which" argument
		if (clickListener != null)
		{
			clickListener.onClick(ConfirmDialog2.this, keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	public TextView getTitleView()
	{
		return titleView;
	}

	/**
	 * Hiding uses GONE, so the box takes no layout space.
	 */
	public void setDeleteCheckVisible(boolean visible)
	{
		if (visible)
		{
			deleteCheckBox.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteCheckBox.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the mirrored field, which is not reset when the box is hidden.
	 */
	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public TextView getContentView()
	{
		return contentView;
	}

	public TextView getLeftButton()
	{
		return leftButton;
	}

	public TextView getRightButton()
	{
		return rightButton;
	}

	public CheckBox getDeleteCheckBox()
	{
		return deleteCheckBox;
	}
}
