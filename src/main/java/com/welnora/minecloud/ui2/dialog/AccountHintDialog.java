package com.welnora.minecloud.ui2.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

/**
 * A one-time hint over the remote download list: a note that tasks can be sped up, placed at
 * topOffset pixels under the top of the screen. A tap anywhere closes it.
 */
public class AccountHintDialog extends BaseDialog {

    public AccountHintDialog(Activity activity, int topOffset) {
        super(activity, R.style.BaseDialog);
        FrameLayout root = new FrameLayout(activity);
        TextView hint = new TextView(activity);
        hint.setText(R.string.cloud_add_list_acc_hint);
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(activity.getResources().getColor(R.color.common_blue));
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.horizontal_divider_line_margin);
        hint.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = topOffset;
        root.addView(hint, params);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(root);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
