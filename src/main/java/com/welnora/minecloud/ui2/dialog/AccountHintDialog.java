package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

/**
 * One-time hint over the remote download list: the hint sits topMargin pixels below the top of
 * the window (under the list row it points at). A tap anywhere closes it.
 */
public class AccountHintDialog extends BaseDialog {

    public AccountHintDialog(Context context, int topMargin) {
        super(context, R.style.BaseDialog);
        setContentView(R.layout.dialog_account_hint);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.TOP);
        }
        View hintView = findViewById(R.id.tv_hint);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hintView.getLayoutParams();
        params.topMargin = topMargin;
        hintView.setLayoutParams(params);
        findViewById(R.id.layout_hint_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
