/*
 * Presents four stacked text buttons whose texts and click handlers the caller sets one by one. By
 * default only the fourth button has a handler, and that handler dismisses the dialog.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class VerticalButtonDialog extends BaseDialog {

	private TextView firstButton;
	private TextView thirdButton;
	private TextView fourthButton;
	private TextView secondButton;
	private View.OnClickListener firstListener;
	private View.OnClickListener secondListener;
	private View.OnClickListener thirdListener;
	private View.OnClickListener fourthListener;
	private Context context;

	public VerticalButtonDialog(Context context) {
		this(context, R.style.SimpleDialog);
	}

	public VerticalButtonDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		initView();
	}

	public VerticalButtonDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		initView();
	}

	/**
	 * The layout is set as content before the fourth button's handler is attached. The other three
	 * buttons have no handler until their setters run.
	 */
	private void initView() {
		View dlytView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirm_vertical, null);
		firstButton = (TextView) dlytView.findViewById(R.id.dlg_one_btn);
		secondButton = (TextView) dlytView.findViewById(R.id.dlg_two_btn);
		thirdButton = (TextView) dlytView.findViewById(R.id.dlg_three_btn);
		fourthButton = (TextView) dlytView.findViewById(R.id.dlg_four_btn);
		setContentView(dlytView);
		fourthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

	}

	/**
	 * The given handler does not dismiss the dialog by itself; it must call dismiss if the dialog
	 * should close.
	 */
	public void setFirstClickListener(View.OnClickListener listener) {
		firstButton.setOnClickListener(listener);
	}

	public void setFirstText(String word) {
		firstButton.setText(word);
	}

	public void setSecondClickListener(View.OnClickListener listener) {
		secondButton.setOnClickListener(listener);
	}

	public void setSecondText(String word) {
		secondButton.setText(word);
	}

	public void setThirdClickListener(View.OnClickListener listener) {
		thirdButton.setOnClickListener(listener);
	}

	public void setThirdText(String word) {
		thirdButton.setText(word);
	}

	/**
	 * Replaces the default dismiss handler, so the new listener must close the dialog itself.
	 */
	public void setFourthClickListener(View.OnClickListener listener) {
		fourthButton.setOnClickListener(listener);
	}

	public void setFourthText(String word) {
		fourthButton.setText(word);
	}

}
