/*
 * A modal progress dialog with an optional message and a progress bar. setProgress maps cur/total
 * onto a fixed 0 to 10000 scale for finer steps than a percent.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class ProcessDialog extends BaseDialog {

    private TextView messageView;
    private ProgressBar progressBar;

    public ProcessDialog(Context context) {
        super(context, R.style.ProgressDialogOptions);
        setContentView(R.layout.dialog_process);
        messageView = (TextView) findViewById(R.id.tv_tips);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress_dialog);
    }

    /**
     * For example, cur 250 and total 1000 give 0.25 × 10000 = 2500. With total 0 the double
     * division gives Infinity, which the cast turns into Integer.MAX_VALUE, or NaN when cur is
     * also 0, which becomes 0.
     */
    public void setProgress(long cur, long total) {
        progressBar.setMax(10000);
        progressBar.setProgress((int) ((1.0 * cur / total) * 10000));
    }

    public void setMessageText(String text) {
        // Null or empty text hides the message view instead of showing a blank line.
        if (TextUtils.isEmpty(text)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(text);
        }
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }
}
