/*
 * Shows a centered dialog where the user edits a saved word, which it keeps in AppConfig under
 * "prefs_alias_word". show() fills the field from that preference, or from a string resource when
 * none is saved and default text is enabled, and then asks DialogHandler to raise the soft
 * keyboard 300 ms later. Confirm dismisses, saves the raw text, records a first-set timestamp once
 * and then calls ResultListener.onConfirm. Cancel dismisses and calls onCancel. The checkbox
 * writes its state to a separate preference each time it changes.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.XLLog;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CloudAssistWordDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = CloudAssistWordDialog.class.getSimpleName();

    /**
     * The layout is built right in the constructor, so the getters return live views as soon as
     * the dialog exists.
     */
    public CloudAssistWordDialog(Activity activity) {
        super(activity, R.style.BaseDialog);
        initView();
    }

    /**
     * May stay null; both click paths check it before calling it.
     */
    private ResultListener listener;

    private EditText inputEdit;
    private ImageButton clearButton;
    private TextView cancelView;
    private CheckBox checkBox;
    private InputMethodManager inputMethodManager;
    /**
     * Each dialog has its own handler, and dismiss() clears whatever it has pending for this
     * dialog.
     */
    private DialogHandler handler = new DialogHandler(this);

    /**
     * Only show() reads this, so it must be set before show() to take effect.
     */
    private boolean useDefaultText;

    public interface ResultListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * Holds the dialog only through a WeakReference, so a delayed message does not keep a
     * discarded dialog reachable; once the dialog has been collected the message is ignored.
     */
    private static class DialogHandler extends Handler {
        private WeakReference<CloudAssistWordDialog> dialogRef;

        private DialogHandler(CloudAssistWordDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CloudAssistWordDialog dialog = dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case MSG_SHOW_INPUT:
                        dialog.showKeyboard();
                        break;

                }
            }
        }
    }

    /**
     * The message code for the delayed request to raise the keyboard.
     */
    public final static int MSG_SHOW_INPUT = 11;

    private void initView() {
        setContentView(R.layout.dialog_cloud_assist_word);
        // Only the cancel and confirm buttons close the dialog; a tap outside it does nothing.
        setCanceledOnTouchOutside(false);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // A full-width, content-height window centered on the screen.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        cancelView = (TextView) findViewById(R.id.text_cancel);
        cancelView.setOnClickListener(this);
        findViewById(R.id.text_confirm).setOnClickListener(this);

        clearButton = (ImageButton) findViewById(R.id.btn_clear_text);
        clearButton.setOnClickListener(this);

        inputEdit = (EditText) findViewById(R.id.edit_input);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds at least one character, so
                // it also hides itself after a clear-button click.
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XLLog.d(TAG, "selected = " + isChecked);
                // The preference is written on every toggle, not only on confirm, so it keeps its
                // value even if the user then cancels.
                AppConfig.getInstance().putBoolean2("prefs_alias_not_show_dialog", isChecked);
            }
        });
    }

    private void showKeyboard() {
        // The field takes focus before the keyboard is requested so the soft input attaches to it.
        inputEdit.requestFocus();
        inputMethodManager.showSoftInput(inputEdit, 0);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void setUseDefaultText(boolean userDefaultText) {
        this.useDefaultText = userDefaultText;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public void dismiss() {
        // Pending keyboard requests are removed so a message still queued from show() cannot focus
        // the field after the dialog has closed.
        super.dismiss();
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
    }

    public TextView getCancelView() {
        return cancelView;
    }

    public String getInputText() {
        // Trimmed, unlike the value that confirm stores, which keeps surrounding spaces.
        return inputEdit.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear_text:
                inputEdit.setText("");
                break;
            case R.id.text_cancel:
                // The dialog is dismissed before the listener is told, so the listener sees it
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.text_confirm:
                dismiss();
                // The word is saved before onConfirm runs, so the listener can read the new value
                // from AppConfig.
                AppConfig.getInstance().putString2("prefs_alias_word",inputEdit.getText().toString());
                /** 记录，如果没有记录，则是第一次设置*/
                long weekOfYear = AppConfig.getInstance().getLong2("prefs_alias_week_of_year",0);
                // 0 is the default for a missing key, so the current time in milliseconds is
                // written only on the first confirm and later confirms leave it alone.
                if (weekOfYear == 0) {
                    AppConfig.getInstance().putLong2("prefs_alias_week_of_year", new Date().getTime());
                }

                if (listener != null) {
                    listener.onConfirm();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        String text = AppConfig.getInstance().getString2("prefs_alias_word", "");
        // An empty saved word with useDefaultText true gives the resource text; with it false the
        // field keeps whatever it already held.
        if (StringUtils.isEmpty(text) && useDefaultText) {
            text = getContext().getString(R.string.thunder_download);
        }

        if (!StringUtils.isEmpty(text)) {
            inputEdit.setText(text);
            clearButton.setVisibility(View.VISIBLE);
            // The cursor move is posted to the view's queue, so it runs after the text just set
            // has been applied, and the cursor lands at the end.
            inputEdit.post(new Runnable() {
                @Override
                public void run() {
                    inputEdit.setSelection(inputEdit.getText().length());
                }
            });
        }

        // Any pending request is dropped first, so calling show() again schedules just one
        // keyboard request.
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
        handler.sendEmptyMessageDelayed(MSG_SHOW_INPUT,300);
    }
}
