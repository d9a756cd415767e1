/*
 * A single-button dialog with a title, content text and a button. showForceUpdate builds one with
 * the SimpleDialog theme, fills the texts, wires the button and shows it. setCancelable(false)
 * there, together with setCanceledOnTouchOutside(false) in initView(), means neither back nor an
 * outside touch closes it. The button does not dismiss by itself; the listener must do so if
 * wanted.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

/**
 * 包含 标题、提示语和 一个 按钮
 */
public class ForceUpdateDialog extends BaseDialog {
    private TextView titleView;
    private TextView contentView;
    private TextView buttonView;

    private Context context = null;

    public ForceUpdateDialog(Context context) {

        this(context, R.style.SimpleDialog);
    }

    public ForceUpdateDialog(Context context, int theme) {

        super(context, theme);
        // context must be assigned before initView(), which reads it to resolve the button
        // color. Reversing the order would pass a null context there.
        this.context = context;
        setLevel(3);
        initView();
    }

    /**
     * Unlike the themed constructor, this one skips setLevel(3), and cancelability comes from the
     * caller.
     */
    public ForceUpdateDialog(Context context, boolean cancelable, OnCancelListener listener) {

        super(context, cancelable, listener);
        this.context = context;
        initView();
    }

    /**
     * title null falls back to the tips string. content and buttonText null keep the layout's
     * texts. A null listener leaves a button that does nothing.
     */
    public static void showForceUpdate(Context context, String title, String content, String buttonText, DialogInterface.OnClickListener listener) {

        ForceUpdateDialog dialog = new ForceUpdateDialog(context);
        dialog.setTitleText(title);
        dialog.setContentText(content);
        dialog.setButtonText(buttonText);
        dialog.setButtonClickListener(listener);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void initView() {
        // Inflation uses the dialog's own context from getContext(), while the button color below
        // uses the stored context field.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_force_update, null);
        titleView = (TextView) layout.findViewById(R.id.dlg_title);
        contentView = (TextView) layout.findViewById(R.id.dlg_content);
        buttonView = (TextView) layout.findViewById(R.id.dlg_btn);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
        // setTitle sets the window title, not titleView; titleView's text comes from the layout or
        // from setTitleText.
        setTitle(R.string.vod_4g_msg_tip_title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#333333"));
        contentView.setTextSize(14);
        contentView.setTextColor(Color.parseColor("#666666"));
        buttonView.setTextColor(ContextCompat.getColor(context, R.color.common_blue));
    }

    /**
     * The listener receives this dialog and which 0. Passing null removes the click handler, so
     * taps on the button then do nothing.
     */
    public void setButtonClickListener(final android.content.DialogInterface.OnClickListener listener) {
        if (listener != null) {
            buttonView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    listener.onClick(ForceUpdateDialog.this, 0);
                }
            });
        } else {
            buttonView.setOnClickListener(null);
        }
    }

    /**
     * Unlike the other setters, null does not keep the current text; it replaces it with
     * R.string.tips.
     */
    public void setTitleText(String text) {
        if (text != null) {
            titleView.setText(text);
        } else {
            titleView.setText(R.string.tips);
        }
    }

    public void setContentText(String text) {

        if (text != null) {
            contentView.setText(text);
        }
    }

    public void setButtonText(String text) {

        if (text != null) {
            buttonView.setText(text);
        }
    }
}
