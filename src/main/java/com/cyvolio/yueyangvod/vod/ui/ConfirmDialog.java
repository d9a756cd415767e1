/*
 * Two-button confirmation dialog built on BaseDialog, so it takes part in the same priority
 * stacking. initUI inflates dialog_confirm_dialog, caches the title, content, buttons and an
 * optional "delete file" checkbox, and installs defaults: both buttons dismiss, the title comes
 * from a string resource, and tapping outside does not cancel. Callers then override text,
 * colours, visibility and listeners through the setters. The checkbox state is mirrored into
 * isSelecetDelete for callers to read after confirmation. Key presses can also be reported to a
 * caller-supplied listener.
 */
package com.cyvolio.yueyangvod.vod.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.downloadlib.android.XLLog;
import com.cyvolio.yueyangvod.R;

public class ConfirmDialog extends BaseDialog {
    private TextView mTitle;
    private TextView mContent;
    private TextView mLeftBtn;
    private TextView mRightBtn;
    protected LinearLayout rootLayout;
    private LinearLayout containerLayout;
    private Context mContext;
    private CheckBox cbIsDeleteFile;
    /**
     * Called from onKeyDown with the key code passed in the which argument; null means no key
     * reporting.
     */
    private OnClickListener mkeydownListener = null;
    /**
     * Kept in step with the checkbox by its change listener; it starts false, matching the
     * unchecked box.
     */
    private boolean isSelecetDelete = false;

    public ConfirmDialog(Context context) {
        this(context, R.style.SimpleDialog);
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        initUI();

    }

    public ConfirmDialog(Context context, boolean cancelable,
                            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
        initUI();
    }

    /**
     * rootLayout must be assigned before setCanceledOnTouchOutside runs, because the override
     * below touches it. The setters after setContentView replace any earlier defaults.
     */
    private void initUI() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_confirm_dialog, null);

        rootLayout = (LinearLayout) view.findViewById(R.id.dlg_root);

        containerLayout = (LinearLayout) view.findViewById(R.id.dlg_container);
        containerLayout.setClickable(true);
        mTitle = (TextView) view.findViewById(R.id.dlg_title);
        mContent = (TextView) view.findViewById(R.id.dlg_content);
        mLeftBtn = (TextView) view.findViewById(R.id.dlg_left_btn);
        mRightBtn = (TextView) view.findViewById(R.id.dlg_right_btn);

        cbIsDeleteFile = (CheckBox) view.findViewById(R.id.dlg_delete_file);
        cbIsDeleteFile.setVisibility(View.GONE);
        cbIsDeleteFile.setChecked(false);
        cbIsDeleteFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                XLLog.d("ConfirmDialog", "check=" + isChecked);
                setSelecetDelete(isChecked);
                // Setting the same checked state again does not re-fire this listener, since
                // CompoundButton only notifies on an actual change.
                cbIsDeleteFile.setChecked(isChecked);
            }
        });

        // Default behaviour for both buttons is to dismiss; callers replace it through
        // setLeftBtnListener or setRightBtnListener.
        setLeftBtnListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        setRightBtnListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        setContentView(view);
        setCanceledOnTouchOutside(false);
        setTitleVisibility(View.VISIBLE);
        // Goes through the int override, which resolves the resource and then applies the null
        // fallback in setTitle(String).
        setTitle(R.string.vod_4g_msg_tip_title);
        setTitleTextSize(15);
        setContentTextSize(14);
        setContentTextColor(Color.parseColor("#999999"));

        setRightBtnTextColor(getContext().getResources().getColor(R.color.common_blue));

        // Taps on the root layout dismiss the dialog once setCanceledOnTouchOutside(true) makes it
        // clickable. Setting the listener makes it clickable, so it is turned off afterwards.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootLayout.setClickable(false);
    }

    public CheckBox getCbIsDeleteFile() {
        return cbIsDeleteFile;
    }

    public TextView getContentTextView() {
        return mContent;
    }

    public TextView getLeftBtn() {
        return mLeftBtn;
    }

    public TextView getRightBtn() {
        return mRightBtn;
    }

    public TextView getTitleTextView() {
        return mTitle;
    }

    public boolean isSelecetDelete() {
        return isSelecetDelete;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mkeydownListener != null) {
            // The key code arrives as the which argument. The event then continues to the default
            // handling, so for example the back key still cancels the dialog.
            mkeydownListener.onClick(ConfirmDialog.this, keyCode);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置Dialog的背景颜色
     */
    public void setBackgroundColor(int color) {
        rootLayout.setBackgroundColor(color);
    }

    public void setBackgroundDrawable(Drawable drawable) {
        rootLayout.setBackgroundDrawable(drawable);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        // The root layout's clickability follows this flag, which turns its dismiss-on-tap
        // listener on or off together with the platform's outside-touch cancel.
        super.setCanceledOnTouchOutside(cancel);
        rootLayout.setClickable(cancel);
    }

    public void setContent(int resId) {

        // Resolves the string through the constructor's context and then uses the String overload,
        // which ignores null.
        setContent(mContext.getResources().getString(resId));
    }

    public void setContent(SpannableString text) {
        if (text == null) {
            return;
        }
        mContent.setText(text);
    }

    public void setContent(String text) {
        // A null text leaves the current content unchanged rather than clearing it.
        if (text == null) {
            return;
        }
        mContent.setText(text);
    }

    public void setContentGravity(int gravity) {
        mContent.setGravity(gravity);
    }

    /**
     * 设置内容文字的行距
     */
    public void setContentLineSpacing(int spacing) {
        mContent.setLineSpacing(spacing, 1.0f);
    }

    public void setContentTextColor(int textColor) {
        mContent.setTextColor(textColor);
    }

    public void setContentTextSize(long sp) {
        // The long is widened to float and read as scale-independent pixels, so 14 means 14sp.
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setDeleteVisible(boolean flag) {
        if (flag) {
            cbIsDeleteFile.setVisibility(View.VISIBLE);
        } else {
            cbIsDeleteFile.setVisibility(View.GONE);
        }

    }

    public void setKeyDownListener(OnClickListener listener) {
        mkeydownListener = listener;
    }

    public void setLeftBtnListener(final OnClickListener listener) {
        // The listener is stored in the button's tag and read back at click time; the button
        // always passes 0 as which.
        mLeftBtn.setTag(listener);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnClickListener) mLeftBtn.getTag()).onClick(
                        ConfirmDialog.this, 0);
            }
        });
    }

    public void setLeftBtnStr(int resId) {
        setLeftBtnStr(mContext.getResources().getString(resId));
    }

    public void setLeftBtnStr(String text) {
        if (text == null) {
            return;
        }
        mLeftBtn.setText(text);
    }

    public void setLeftBtnVisible(int visibility) {
        mLeftBtn.setVisibility(visibility);
    }

    public void setRightBtnBackground(int resId) {
        mRightBtn.setBackgroundResource(resId);
    }

    public void setRightBtnBackground(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        mRightBtn.setBackgroundDrawable(drawable);
    }

    public void setRightBtnListener(final OnClickListener listener) {
        // Same scheme as the left button: the listener lives in the view tag, and which is always
        // 0.
        mRightBtn.setTag(listener);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnClickListener) mRightBtn.getTag()).onClick(
                        ConfirmDialog.this, 0);
            }
        });
    }

    public void setRightBtnStr(int resId) {
        setRightBtnStr(mContext.getResources().getString(resId));
    }

    public void setRightBtnStr(String text) {
        if (text == null) {
            return;
        }
        mRightBtn.setText(text);
    }

    public void setRightBtnTextColor(int textColor) {
        mRightBtn.setTextColor(textColor);
    }

    public void setRightBtnVisible(int visibility) {
        mRightBtn.setVisibility(visibility);
    }

    /**
     * Also set by the checkbox's change listener, so a direct call can make the flag differ from
     * what the box shows.
     */
    public void setSelecetDelete(boolean isSelecetDelete) {
        this.isSelecetDelete = isSelecetDelete;
    }

    public void setSpanContent(SpannableString content) {
        if (content == null) {
            return;
        }
        mContent.setText(content);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(mContext.getResources().getString(resId));
    }

    public void setTitle(String title) {
        // A null title falls back to the R.string.tips text instead of leaving the old title.
        if (title != null) {
            mTitle.setText(title);
        } else {
            mTitle.setText(R.string.tips);
        }
    }

    public void setTitleTextSize(long sp) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setTitleVisibility(int visibility) {
        mTitle.setVisibility(visibility);
    }

}
