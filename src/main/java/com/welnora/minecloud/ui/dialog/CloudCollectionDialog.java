/*
 * Collects a web page title and address from the user and submits them as a new collection item
 * through CloudAddCollectionRequest. show() posts a delayed message that focuses the title field
 * and raises the soft keyboard. The keyboard's Next action moves to the address field, and its
 * Done action runs the same path as the collect button. On collect, both fields are checked for
 * text, the dialog is dismissed, an icon URL is built from the address's scheme and host, and the
 * request is sent. The callback shows a success or failure toast and, when the hosting activity is
 * a CloudAddSearchActivity, marks the item as collected there.
 */
package com.welnora.minecloud.ui.dialog;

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
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.net.BaseCallBack;
import com.welnora.minecloud.net.cloudadd.CloudAddCollectionRequest;
import com.welnora.minecloud.ui.activity.CloudAddSearchActivity;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;

import java.lang.ref.WeakReference;
import java.util.Date;

import okhttp3.Response;

public class CloudCollectionDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = CloudCollectionDialog.class.getSimpleName();
    private EditText titleEdit;
    private InputMethodManager inputMethodManager;
    private ImageButton clearTitleButton;
    private ImageButton clearAddressButton;
    private EditText addressEdit;
    /**
     * Holds the dialog weakly so that queued keyboard messages do not keep a closed dialog
     * reachable.
     */
    private CollectionKeyboardHandler handler = new CollectionKeyboardHandler(this);
    /**
     * Kept as BaseActivity to read strings for the toasts and to reach a CloudAddSearchActivity
     * after a successful add.
     */
    private BaseActivity activity;

    private static class CollectionKeyboardHandler extends Handler {
        private WeakReference<CloudCollectionDialog> dialogRef;

        private CollectionKeyboardHandler(CloudCollectionDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CloudCollectionDialog dialog = dialogRef.get();
            // Once the dialog has been collected, the message is dropped.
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

    private static final int MSG_SHOW_INPUT = 11;

    public CloudCollectionDialog(BaseActivity context) {
        super(context, R.style.BaseDialog);
        activity = context;
        initViews();
    }

    /**
     * Sends the item asynchronously; a failure and an exception both end in the same failure
     * toast, while success passes the same item on to onCollectionAdded.
     */
    private void addCollection(final CloudAddCollectionRequest.CollectionItem item) {
        CloudAddCollectionRequest.addCollection(item, new BaseCallBack() {
            @Override
            public void onFailure(int errorCode, String errorMsg, Response response) {
                XLLog.d(TAG, "add collection" + "  error = " + errorMsg + ", errorCode = " + errorCode);
                showFailToast();
            }

            @Override
            public void onException(Exception e, String exception) {
                XLLog.logException(TAG, "add collection" + "  exception = " + exception);
                showFailToast();
            }

            @Override
            public void onSuccess(String s) {
                XLLog.d(TAG, "add collection success = " + s);
                onCollectionAdded(item);
            }
        });
    }

    private void onCollectionAdded(CloudAddCollectionRequest.CollectionItem item) {
        ToastUtil2.show(activity.getString(R.string.cloud_collection_success), R.drawable.cadd_collect_result);
        // Only a CloudAddSearchActivity host is told about the new item; any other host just sees
        // the toast.
        if (activity instanceof CloudAddSearchActivity) {
            ((CloudAddSearchActivity) activity).markCollected(item);
        }
    }

    private void initViews() {
        setContentView(R.layout.dialog_cloud_collection);
        // Taps outside do not close the dialog; the close button does.
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.text_collection).setOnClickListener(this);

        clearTitleButton = (ImageButton) findViewById(R.id.btn_clear_text);
        clearTitleButton.setOnClickListener(this);
        titleEdit = (EditText) findViewById(R.id.edit_input);
        titleEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the title's clear button only while the title has text.
                if (s.toString().length() > 0) {
                    clearTitleButton.setVisibility(View.VISIBLE);
                } else {
                    clearTitleButton.setVisibility(View.GONE);
                }
            }
        });
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the title moves focus to the address with the cursor at its end;
                // returning false lets the editor's default handling run as well.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    addressEdit.requestFocus();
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
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the address's clear button only while the address has text.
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
                // Done on the address acts like tapping the collect button, including the same
                // empty-field checks.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(findViewById(R.id.text_collection));
                }
                return false;
            }
        });
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Runs from the handler 300 ms after show() and puts the cursor at the end of any prefilled
     * title.
     */
    private void showInput() {
        titleEdit.requestFocus();
        titleEdit.setSelection(titleEdit.getText().toString().length());
        inputMethodManager.showSoftInput(titleEdit, 0);
    }

    private void showFailToast() {
        ToastUtil2.show(activity.getString(R.string.cloud_collection_fail), R.drawable.ic_pageerror);
    }

    /**
     * Prefills both fields, and the clear buttons follow through the text watchers; when it is
     * called before show(), showInput() puts the cursor after the given title.
     */
    public void fillInputs(String title, String address) {
        titleEdit.setText(title);
        addressEdit.setText(address);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancels a pending keyboard request so that it cannot act on a closed dialog.
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btn_clear_text:
                titleEdit.setText("");
                break;
            case R.id.btn_clear_address:
                addressEdit.setText("");
                break;
            case R.id.text_collection:
                // The title is checked first, so if both fields are empty only the title hint
                // shows and the title gets focus.
                String title = titleEdit.getText().toString();
                if (StringUtil.isEmpty(title)) {
                    ToastUtil2.show(R.string.cloud_add_hint_web_title);
                    titleEdit.requestFocus();
                    titleEdit.setSelection(0);
                    return;
                }
                String address = addressEdit.getText().toString();
                if (StringUtil.isEmpty(address)) {
                    addressEdit.requestFocus();
                    addressEdit.setSelection(0);
                    ToastUtil2.show(R.string.cloud_add_hint_web_address);
                    return;
                }
                // The dialog closes before the request is sent, so the result is reported only by
                // toast.
                dismiss();
                try {
                    Uri baseUri = Uri.parse(address);
                    if (baseUri.getScheme() == null) {
                        baseUri = Uri.parse("http://" + address);
                    }
                    String baseUrl = baseUri.getScheme() + "://" + baseUri.getHost() + "/";
                    // The icon is fetched by an external service from the site's root URL, not
                    // from the full address.
                    String iconUrl = "https://icons.better-idea.org/icon?url=" + baseUrl + "&size=32..64..120";
                    XLLog.d(TAG, "link = " + address + "\nicon = " + iconUrl);
                    // The first item value is the current time in milliseconds, and the address is
                    // sent as typed, without any added scheme.
                    addCollection(new CloudAddCollectionRequest.CollectionItem(new Date().getTime(), title, address, iconUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        // Removes an earlier pending request, so repeated show() calls lead to one keyboard
        // request 300 ms after the last call.
        if (handler.hasMessages(MSG_SHOW_INPUT)) {
            handler.removeMessages(MSG_SHOW_INPUT);
        }
        handler.sendEmptyMessageDelayed(MSG_SHOW_INPUT, 300);
    }
}
