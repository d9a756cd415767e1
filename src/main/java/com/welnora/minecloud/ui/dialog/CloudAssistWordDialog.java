/*
 * Shows a dialog where the user types a short word (at most 10 characters), which is saved to the
 * AppConfig key prefs_alias_word on confirm. show() prefills the field from that key, or from a
 * string resource when nothing is saved and setUseDefaultText(true) was called. It then posts a
 * delayed message to a WordKeyboardHandler, which focuses the field and raises the soft keyboard;
 * dismiss() drops that message if it is still pending. A checkbox writes its state to
 * prefs_alias_not_show_dialog as soon as it changes. The WordDialogListener hears about cancel and
 * confirm only after the dialog has been closed.
 */
package com.welnora.minecloud.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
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
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CloudAssistWordDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = CloudAssistWordDialog.class.getSimpleName();
    private WordDialogListener listener;
    private EditText inputEdit;
    private InputMethodManager inputMethodManager;
    private ImageButton clearButton;
    private CheckBox noShowCheckBox;
    private TextView cancelView;
    private boolean useDefaultText;
    /**
     * Created together with the dialog and holds it only weakly, so a message still queued does
     * not keep a closed dialog reachable.
     */
    private WordKeyboardHandler handler = new WordKeyboardHandler(this);

    /**
     * Uses the Looper of the thread that created it, as Handler's no-argument constructor does; it
     * acts only on MSG_SHOW_INPUT and ignores every other code.
     */
    private static class WordKeyboardHandler extends Handler {
        private WeakReference<CloudAssistWordDialog> dialogRef;

        private WordKeyboardHandler(CloudAssistWordDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Null once the dialog has been garbage-collected, in which case the message is simply
            // dropped.
            CloudAssistWordDialog dialog = dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case MSG_SHOW_INPUT:
                        dialog.showInput();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public static interface WordDialogListener {
        void onCancel();

        void onConfirm();
    }

    /**
     * Message code for the delayed focus-and-keyboard request that show() posts.
     */
    public static final int MSG_SHOW_INPUT = 11;

    public CloudAssistWordDialog(BaseActivity context) {
        super(context, R.style.BaseDialog);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_cloud_assist_word);
        // Taps outside the dialog do not close it, so only the buttons or the back key end it.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretches the window to full width and content height, centered on screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        cancelView = (TextView) findViewById(R.id.text_cancel);
        cancelView.setOnClickListener(this);
        findViewById(R.id.text_confirm).setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.btn_clear_text);
        clearButton.setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.edit_input);
        // Caps input at 10 characters; longer typed or pasted text is cut by the filter.
        inputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear button visible only while the field has text, including after
                // setText from show() or from the clear button.
                if (s.toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        noShowCheckBox = (CheckBox) findViewById(R.id.checkbox);
        noShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                XLLog.d(TAG, "selected = " + isChecked);
                // Persists the checkbox state on every toggle, whether or not the user later
                // confirms or cancels.
                AppConfig.getInstance().putBoolean("prefs_alias_not_show_dialog", isChecked);
            }
        });
    }

    /**
     * Runs from the handler 300 ms after show(), once the window is up, so the focus and keyboard
     * request land on a visible field.
     */
    private void showInput() {
        inputEdit.requestFocus();
        inputMethodManager.showSoftInput(inputEdit, 0);
    }

    public void setListener(WordDialogListener listener) {
        this.listener = listener;
    }

    public void setUseDefaultText(boolean use) {
        this.useDefaultText = use;
    }

    public CheckBox getCheckBox() {
        return noShowCheckBox;
    }

    public TextView getCancelView() {
        return cancelView;
    }

    public String getInputText() {
        // Returns the text with surrounding whitespace removed, while the value saved on confirm
        // is the raw, untrimmed text.
        return inputEdit.getText().toString().trim();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Removes any pending keyboard request so the handler does not focus a field in a closed
        // dialog.
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel and confirm both dismiss first, so the listener always runs with the dialog
        // already closed.
        switch (v.getId()) {
            case R.id.text_cancel:
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.text_confirm:
                dismiss();
                // Saves the raw field text; an empty field stores an empty string, and show() will
                // then fall back to the default text if that is enabled.
                AppConfig.getInstance().putString("prefs_alias_word", inputEdit.getText().toString());
                // The timestamp key is written only while it still holds 0, so it records the
                // first confirm time in milliseconds and later confirms leave it unchanged.
                if (AppConfig.getInstance().getLong("prefs_alias_week_of_year", 0L) == 0L) {//第一次
                    AppConfig.getInstance().putLong("prefs_alias_week_of_year", new Date().getTime());
                }
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            case R.id.btn_clear_text:
                // Clearing the field also hides the clear button, through the text watcher.
                inputEdit.setText("");
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        String lastWord = AppConfig.getInstance().getString("prefs_alias_word", "");
        // Example: with nothing saved and useDefaultText true, the resource string is shown; with
        // nothing saved and it false, the field keeps whatever it already held.
        if (StringUtil.isEmpty(lastWord) && useDefaultText) {
            lastWord = getContext().getString(R.string.thunder_download);
        }
        if (!StringUtil.isEmpty(lastWord)) {
            inputEdit.setText(lastWord);
            clearButton.setVisibility(View.VISIBLE);
            // Puts the cursor after the last character so that typing appends to the word.
            inputEdit.setSelection(lastWord.length());
        }
        // An earlier pending request is removed, so repeated show() calls produce one keyboard
        // request 300 ms after the last call.
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
        handler.sendEmptyMessageDelayed(MSG_SHOW_INPUT, 300);
    }
}
