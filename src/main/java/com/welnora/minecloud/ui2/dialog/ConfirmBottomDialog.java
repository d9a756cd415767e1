/*
 * A cancelable, full-width bottom dialog with a title, an optional file-name line and confirm and
 * cancel buttons. Every tap closes it, and only the confirm button reports back through
 * ConfirmListener.
 */
package com.welnora.minecloud.ui2.dialog;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;

public class ConfirmBottomDialog extends BaseDialog implements View.OnClickListener{
    private ConfirmListener listener;
    private TextView titleText;
    private TextView fileNameText;

    public ConfirmBottomDialog(BaseActivity activity) {
        super(activity, R.style.BottomShowDialog);
        initView();
    }

    /**
     * Delegates to the one-argument constructor first so the views exist before they are filled. A
     * null or empty file name hides that line entirely, while the title is always set.
     */
    public ConfirmBottomDialog(BaseActivity activity, String title, String fileEntityName) {
        this(activity);
        titleText.setText(title);
        if (!TextUtils.isEmpty(fileEntityName)) {
            fileNameText.setText(fileEntityName);
            fileNameText.setVisibility(View.VISIBLE);
        } else {
            fileNameText.setVisibility(View.GONE);
        }
    }

    private void initView() {
        setContentView(R.layout.dialog_bottom_show);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // All three views share this class's onClick, so tapping the extra area behaves like
        // cancel.
        findViewById(R.id.extra_layout).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.text_title);
        fileNameText = (TextView) findViewById(R.id.text_file_name);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the listener runs, so onConfirm sees it already dismissed. With
        // no listener set, confirm just closes it.
        dismiss();
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called once per confirm tap, after the dialog has been dismissed.
     */
    public interface ConfirmListener {
        void onConfirm();
    }
}
