package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

/**
 * One-time hint over the remote download list: a dimmed full-screen layer whose hint card sits
 * hintTop pixels below the top of the content, under the first task row. A tap anywhere closes it.
 */
public class AccountHintDialog extends BaseDialog {

    public AccountHintDialog(Context context, int hintTop) {
        super(context, R.style.FullScreenHintDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_account_hint, null);
        View hintView = contentView.findViewById(R.id.layout_hint);
        ((ViewGroup.MarginLayoutParams) hintView.getLayoutParams()).topMargin = hintTop;
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(contentView);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
