/*
 * A dialog with title, tips, version tips and content texts, plus a bottom text that works as its
 * only button. Construction inflates the layout and installs a default listener that just
 * dismisses. setButtonClickListener replaces that listener by storing it as the bottom view's tag
 * and reading it back on each click, always passing this dialog and which 0. The text setters
 * ignore null.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class FirmwareUpgradeTipDialog extends BaseDialog {

    private TextView titleView;
    private TextView tipsView;
    private TextView versionTipsView;
    private TextView contentView;
    private TextView bottomView;

    private Context context = null;
    /**
     * The constructor body runs after the field initializers, so this is still null when
     * initView() runs from the constructor.
     */
    private DialogInterface.OnClickListener buttonListener = null;

    public FirmwareUpgradeTipDialog(Context context) {
        super(context, R.style.dc_bt_dialog);
        this.context = context;
        setLevel(3);
        initView();
    }

    private void initView() {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_fireware_upgrade_tip, null);
        titleView = (TextView) layout.findViewById(R.id.dlg_title);
        tipsView = (TextView) layout.findViewById(R.id.dlg_tips);
        versionTipsView = (TextView) layout.findViewById(R.id.dlg_version_tips);
        contentView = (TextView) layout.findViewById(R.id.dlg_content);
        bottomView = (TextView) layout.findViewById(R.id.dlg_bottom_text);

        // This is always true during construction, so every new dialog dismisses on a bottom click
        // until a caller sets another listener.
        if (buttonListener == null) {
            setButtonClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    /**
     * A null listener is ignored and the previous one stays. It needs bottomView, which initView()
     * assigns, so it works only after construction finishes. The constructor meets this by calling
     * initView() first.
     */
    public void setButtonClickListener(DialogInterface.OnClickListener listener) {

        if (listener != null) {
            buttonListener = listener;
            bottomView.setTag(listener);
            bottomView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    DialogInterface.OnClickListener lis = (DialogInterface.OnClickListener) view.getTag();
                    // which is always 0, so a listener cannot tell this click apart from any other
                    // button by that argument.
                    lis.onClick(FirmwareUpgradeTipDialog.this, 0);
                }
            });
        }
    }

    public void setTitleText(String text) {
        if (text != null) {
            titleView.setText(text);
        }
    }

    public void setTipsText(String text) {
        if (text != null) {
            tipsView.setText(text);
        }
    }

    public void setVersionTipsText(String text) {
        if (text != null) {
            versionTipsView.setText(text);
        }
    }

    /**
     * Returns the context given to the constructor, not the dialog's own themed context from
     * getContext().
     */
    public Context getOwnerContext() {
        return context;
    }

    public void setContentText(String text) {
        if (text != null) {
            contentView.setText(text);
        }
    }

    public void setBottomText(String text) {
        if (text != null) {
            bottomView.setText(text);
        }
    }
}
