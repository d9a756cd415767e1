/*
 * Prompts for one line of text in a dialog with a title, an optional message, a clear icon and
 * confirm and cancel buttons. The constructors inflate and bind the views. showWithInput then
 * fills them, installs a confirm handler that compares the entry with the initial value, and shows
 * the dialog. The keyboard is shown on entry and hidden on each button path that closes the
 * dialog.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.KeyboardUtils;

public class EditTextDialog extends BaseDialog {
	private TextView titleView;
	private TextView messageView;
	private EditText inputEdit;
	private TextView confirmButton;
	private TextView cancelButton;


	public EditTextDialog(Context context, int maxLength) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.dialog_edit_text);
		initViews(context);
		// Replaces any input filters from the layout with a length cap, so at most maxLength
		// characters can be typed or pasted.
		inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
	}

	public EditTextDialog(Context context) {
		super(context, R.style.BaseDialog);
		setContentView(R.layout.dialog_edit_text);
		initViews(context);
	}

	private void initViews(Context context) {
		titleView = (TextView) ButterKnife.findById(this, R.id.dlg_title);
		messageView = (TextView) ButterKnife.findById(this, R.id.dlg_message);
		inputEdit = (EditText) ButterKnife.findById(this, R.id.dlg_edit_name);
		confirmButton = (TextView) ButterKnife.findById(this, R.id.dlg_right_btn);
		cancelButton = (TextView) ButterKnife.findById(this, R.id.dlg_left_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboardFor(inputEdit, context);
				dismiss();
			}
		});
		// The clear icon empties the field but leaves the dialog open.
		ButterKnife.findById(this, R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputEdit.setText("");
			}
		});
	}

	public BaseDialog showWithInput(String titleString, String initVal, String inputHint, String mgs,
			final InputConfirmListener listener) {
		titleView.setText(titleString);
		final String temp = initVal;
		inputEdit.setText(temp);
		inputEdit.setHint(inputHint);
		// Puts the cursor after the initial text, so typing appends to it.
		inputEdit.setSelection(inputEdit.getText().length());
		KeyboardUtils.showKeyboard(inputEdit, getContext());
		messageView.setVisibility(TextUtils.isEmpty(mgs) ? View.GONE : View.VISIBLE);
		messageView.setText(mgs);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String input = inputEdit.getText().toString();
				// Empty input leaves the dialog open with no callback. When the value has changed,
				// the listener runs before the keyboard is hidden and the dialog is dismissed.
				if (!TextUtils.isEmpty(input)) {
					// an unchanged value just closes the dialog
					if (TextUtils.equals(input, temp)) {
						KeyboardUtils.hideKeyboardFor(inputEdit, getContext());
						dismiss();
					} else {
						if (listener != null) {
							listener.onInputConfirmed(input);
						}
						KeyboardUtils.hideKeyboardFor(inputEdit, getContext());
						dismiss();
					}
				}
			}
		});

		show();
		return this;
	}

	public EditText getInputEdit() {
		return inputEdit;
	}

	public interface InputConfirmListener {
		void onInputConfirmed(String input);
	}
}
