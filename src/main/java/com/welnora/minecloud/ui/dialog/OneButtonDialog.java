/*
 * Shows a dialog with an optional icon, a text message and a single bottom button. The layout is
 * inflated in the constructor, where a default button handler that dismisses the dialog is
 * installed. setOnButtonClickListener replaces that handler by storing the listener in the
 * button's view tag and calling it with this dialog and 0 on each tap. The setters ignore null
 * arguments, so earlier values stay in place.
 */
package com.welnora.minecloud.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppBaseDialog;

/**
 * 只有一个按钮OK的Dialog对话框
 *
 */

public class OneButtonDialog extends AppBaseDialog {

    public static final String TAG = "XLOneButtonDialog";
    private TextView bottomTextView;
    private ImageView iconView;
    private TextView contentView;
    /**
     * The last listener passed in; the one actually called is the one stored in the button's tag.
     */
    private android.content.DialogInterface.OnClickListener clickListener = null;

    private Context context;

    public OneButtonDialog(Context context) {
        super(context, R.style.dc_bt_dialog);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated without a parent, then set as the whole content view.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_one_button, null);

        iconView = (ImageView) view.findViewById(R.id.dlg_icon);
        contentView = (TextView) view.findViewById(R.id.dlg_content);
        setCanceledOnTouchOutside(false);
        bottomTextView = (TextView) view.findViewById(R.id.dlg_bottom_text);

        // clickListener is still null at this point in construction, so the default dismissing
        // listener is installed every time.
        if (clickListener == null) {
            setOnButtonClickListener(new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        setContentView(view);
    }

    public void setBottomTextColor(int color){
        bottomTextView.setTextColor(color);
    }

    public void setOnButtonClickListener(
            android.content.DialogInterface.OnClickListener listener) {
        // A null listener is ignored, and the previous one stays in place.
        if (listener != null) {
            this.clickListener = listener;
            bottomTextView.setTag(listener);
            // The wrapper reads the listener back from the view tag, so each call swaps which
            // listener runs; the which argument passed to it is always 0.
            bottomTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((android.content.DialogInterface.OnClickListener) v.getTag()).onClick(OneButtonDialog.this, 0);
                }
            });
        }
    }

    public void setIcon(Drawable d) {
        // A null drawable leaves the icon's visibility and image unchanged.
        if (d != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(d);
        }
    }

    public void setContent(String content) {
        // A null content leaves the current message text unchanged.
        if (content != null) {
            contentView.setText(content);
        }
    }

    public void setContentGravity(int gravity){
        contentView.setGravity(gravity);
    }
    public void setBottomText(String text) {
        // A null text keeps the button's current label.
        if (text != null) {
            bottomTextView.setText(text);
        }
    }

}
