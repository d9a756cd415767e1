/*
 * A progress-style dialog with three text areas, title, tips and content, inflated from one
 * layout. It cannot be closed by touching outside it. Callers construct it, fill the texts through
 * the setters and show it; nothing here updates the texts on its own.
 */
package com.welnora.minecloud.ui2.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseDialog;

public class FirmwareUpgradeProgressDialog extends BaseDialog {

    private TextView titleView;
    private TextView tipsView;
    private TextView contentView;

    private Context context = null;

    /**
     * The context is stored before initView() because the inflater there is built from this field.
     */
    public FirmwareUpgradeProgressDialog(Context context) {
        super(context, R.style.dc_bt_dialog);
        this.context = context;
        setLevel(3);
        initView();
    }

    private void initView() {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_fireware_upgrade_progress, null);
        titleView = (TextView) layout.findViewById(R.id.dlg_title);
        tipsView = (TextView) layout.findViewById(R.id.dlg_tips);
        contentView = (TextView) layout.findViewById(R.id.dlg_content);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }

    /**
     * A null text leaves the current text in place, while an empty string clears it; setTipsText
     * and setContentText follow the same rule.
     */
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

    public void setContentText(String text) {
        if (text != null) {
            contentView.setText(text);
        }
    }
}
