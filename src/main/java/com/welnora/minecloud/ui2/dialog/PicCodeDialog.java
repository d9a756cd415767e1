/*
 * A captcha dialog. showWithKey stores the key, fetches the image through PicCodeApi, shows the
 * keyboard, wires OK and shows the dialog. Tapping the image fetches it again with the same key.
 * OK with non-empty input hides the keyboard, passes the text to the listener and dismisses;
 * otherwise a toast appears and the dialog stays open.
 */
package com.welnora.minecloud.ui2.dialog;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.net.account.PicCodeApi;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.minecloud.util.ToastUtil2;

public class PicCodeDialog extends BaseDialog {
    private BaseActivity activity;
    /**
     * Every fetch reads this field, including the refetches triggered by tapping the image.
     */
    private String captchaKey;
    private OnCodeInputListener listener;
    private EditText inputEdit;
    private ImageView captchaView;

    public PicCodeDialog(BaseActivity activity, OnCodeInputListener listener) {
        super(activity, R.style.BaseDialog);
        setContentView(R.layout.dialog_pic_code);
        this.activity = activity;
        this.listener = listener;
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboardFor(inputEdit, PicCodeDialog.this.activity);
                dismiss();
            }
        });
        inputEdit = (EditText) findViewById(R.id.et_input_text);
        captchaView = (ImageView) findViewById(R.id.iv_pic_code);
        captchaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptchaImage();
            }
        });
    }

    private void loadCaptchaImage() {
        PicCodeApi.fetchPicCode(captchaKey, new PicCodeApi.PicCodeCallback() {
            @Override
            public void onResult(int errCode, String errMsg, Bitmap image) {
                // errCode and errMsg are not checked. A null bitmap just leaves the previous image
                // in place.
                if (captchaView != null && image != null) {
                    captchaView.setImageBitmap(image);
                }
            }
        });
    }

    /**
     * Stores the key before fetching because loadCaptchaImage() reads the field. This method also shows
     * the dialog.
     */
    public void showWithKey(String key) {
        this.captchaKey = key;
        loadCaptchaImage();
        KeyboardUtils.showKeyboard(inputEdit, activity);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = inputEdit.getText().toString();
                // The input is not trimmed, so a code of only spaces counts as non-empty and is
                // passed on.
                if (listener != null && !TextUtils.isEmpty(code)) {
                    KeyboardUtils.hideKeyboardFor(inputEdit, activity);
                    listener.onCodeInput(code);
                    dismiss();
                } else {
                    ToastUtil2.show(R.string.tip_pic_code_empty);
                }
            }
        });
        show();
    }

    public interface OnCodeInputListener {
        void onCodeInput(String code);
    }
}
