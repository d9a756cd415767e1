package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.net.model.CollectionItem;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CloudCollectionDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = CloudCollectionDialog.class.getSimpleName();
    /**
     * The message code for the delayed title-focus request.
     */
    private static final int MSG_FOCUS_INPUT = 11;

    private EditText titleEdit;
    private EditText addressEdit;
    private ImageButton clearTitleButton;
    private ImageButton clearAddressButton;
    private InputMethodManager inputMethodManager;
    /**
     * May be null; a valid collect still closes the dialog but delivers the item to no one.
     */
    private CollectListener listener;

    private DialogHandler handler = new DialogHandler(this);

    /**
     * The views are found and wired in the constructor, so setTitleAndAddress can be called before
     * show().
     */
    public CloudCollectionDialog(Context context) {
        super(context, R.style.BaseDialog);
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_cloud_collection);
        setCanceledOnTouchOutside(false);

        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(lp);
        }

        // Both the close button and the collect button go through onClick.
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.text_collection).setOnClickListener(this);

        clearTitleButton = (ImageButton) findViewById(R.id.btn_clear_text);
        clearTitleButton.setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.edit_input);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    clearTitleButton.setVisibility(View.VISIBLE);
                } else {
                    clearTitleButton.setVisibility(View.GONE);
                }
            }
        });
        // Returning false lets the editor still run its default action after focus has moved to
        // the address.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    addressEdit.requestFocus();
                    // The cursor goes to the end of any existing address text.
                    addressEdit.setSelection(addressEdit.getText().toString().length());
                }
                return false;
            }
        });

        clearAddressButton = (ImageButton) findViewById(R.id.btn_clear_address);
        clearAddressButton.setOnClickListener(this);
        addressEdit = (EditText) findViewById(R.id.edit_web_address);
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    clearAddressButton.setVisibility(View.VISIBLE);
                } else {
                    clearAddressButton.setVisibility(View.GONE);
                }
            }
        });
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done in the address field goes through the same checks as a tap on the
                    // collect button.
                    onClick(findViewById(R.id.text_collection));
                }
                return false;
            }
        });

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Puts the cursor at the end of the current title before the keyboard opens.
     */
    private void focusTitle() {
        titleEdit.requestFocus();
        titleEdit.setSelection(titleEdit.getText().toString().length());
        inputMethodManager.showSoftInput(titleEdit, 0);
    }

    public void setListener(CollectListener listener) {
        this.listener = listener;
    }

    public void setTitleAndAddress(String title, String address) {
        // The text watchers fire on these calls, so each clear button shows or hides to match the
        // value given.
        titleEdit.setText(title);
        addressEdit.setText(address);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Dropping a pending focus message stops the title from being focused and the keyboard
        // from opening after the dialog has closed.
        if (handler.hasMessages(MSG_FOCUS_INPUT)) {
            handler.removeMessages(MSG_FOCUS_INPUT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear_text:
                titleEdit.setText("");
                break;
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_clear_address:
                addressEdit.setText("");
                break;
            case R.id.text_collection:
                // The title is not trimmed, so a title made only of spaces passes this check
                // unless StringUtils.isEmpty treats it otherwise.
                String title = titleEdit.getText().toString();
                if (StringUtils.isEmpty(title)) {
                    ToastUtil2.show(R.string.cloud_add_hint_web_title);
                    titleEdit.requestFocus();
                    titleEdit.setSelection(0);
                    // Leaves the case early: the dialog stays open and focus goes to the field
                    // that failed.
                    break;
                }

                String link = addressEdit.getText().toString();
                if (StringUtils.isEmpty(link)) {
                    addressEdit.requestFocus();
                    addressEdit.setSelection(0);
                    ToastUtil2.show(R.string.cloud_add_hint_web_address);
                    break;
                }

                // The dialog closes before parsing, so if an exception is thrown below it is
                // already closed and the listener is never called.
                dismiss();
                try {
                    Uri uri = Uri.parse(link);
                    if (uri.getScheme() == null) {
                        uri = Uri.parse("http://" + link);
                    }
                    String iconLink =
                            uri.getScheme() + "://" + uri.getHost() + "/";
                    String icon = "https://icons.better-idea.org/icon?url=" + iconLink + "&size=32..64..120";
                    XLLog.d(TAG, "link = " + link + "\nicon = " + icon);
                    if (listener != null) {
                        listener.onCollect(new CollectionItem(new Date().getTime(), title, link, icon));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        if (handler.hasMessages(MSG_FOCUS_INPUT)) {
            handler.removeMessages(MSG_FOCUS_INPUT);
        }
        // Any earlier request is removed before a new one is queued, so repeated show() calls
        // focus the title once.
        handler.sendEmptyMessageDelayed(MSG_FOCUS_INPUT, 300);
    }

    /**
     * Uses a WeakReference like the other dialogs, so a late message for a collected dialog does
     * nothing.
     */
    private static class DialogHandler extends Handler {
        private WeakReference<CloudCollectionDialog> dialogRef;

        private DialogHandler(CloudCollectionDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final CloudCollectionDialog dialog = dialogRef.get();
            if (dialog != null) {
                switch (msg.what) {
                    case MSG_FOCUS_INPUT:
                        dialog.focusTitle();
                        break;

                }
            }
        }
    }


    public interface CollectListener {
        void onCollect(CollectionItem item);
    }
}
