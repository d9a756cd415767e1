/*
 * Edits a device name, with input checks at three points. An input filter drops any inserted text
 * whose first character is not a CJK ideograph, ASCII letter, digit or underscore. A text watcher
 * trims typing that pushes the weighted length past 16. The right button runs network, emptiness
 * and length checks before calling its listener. Both button listeners are stored as view tags and
 * read back on click; neither button closes the dialog itself.
 */
package com.welnora.minecloud.ui2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welnora.minecloud.R;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;

public class DeviceNameDialog extends Dialog {
    private TextView titleText;
    private TextView messageText;
    public EditText deviceNameEdit;
    private TextView leftButton;
    private TextView rightButton;
    private String pendingName;
    private Context context;

    public DeviceNameDialog(Context context) {
        this(context, R.style.SimpleDialog);
    }

    public DeviceNameDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflated with no parent, so the layout's root layout parameters are not applied until
        // setContentView.
        View customView = LayoutInflater.from(context).inflate(R.layout.dlg_upadate_devicename, null);
        titleText = (TextView) customView.findViewById(R.id.dlg_title);
        messageText = (TextView) customView.findViewById(R.id.dlg_message);
        deviceNameEdit = (EditText) customView.findViewById(R.id.dlg_device_name);
        leftButton = (TextView) customView.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) customView.findViewById(R.id.dlg_right_btn);
        customView.setFocusable(true);
        customView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete icon clears the whole field; the watcher skips empty text because its
                // length is not above 1.
                deviceNameEdit.setText("");
            }
        });
        initFilters();
        setContentView(customView);
    }

    private void initFilters() {
        deviceNameEdit.setFilters(new InputFilter[]{new InputFilter() {

            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int dstart, int dend) {
                // Only the first character of the inserted text is checked, and a failing
                // insertion is dropped whole: pasting "a!" is kept, "!a" is rejected. A deletion
                // passes empty source text, which fails the check and returns "", the same empty
                // replacement, so deleting still works.
                if (!DeviceNameDialog.this.isFirstCharValid(charSequence.toString()))
                    return "";
                return charSequence;
            }
        }});
        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private CharSequence lastText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    selectionStart = deviceNameEdit.getSelectionStart();
                    selectionEnd = deviceNameEdit.getSelectionEnd();
                    // A single character is never trimmed, even a two-weight ideograph.
                    if (editable.length() > 1) {
                        if (!DeviceNameDialog.this.isLengthValid(editable.toString())) {
                            // Deletes from one before the cursor to the selection end, which is
                            // the character just typed when the cursor follows it. setText then
                            // runs this watcher again, so trimming repeats until the text fits.
                            editable.delete(selectionStart - 1, selectionEnd);
                            int tempSelection = selectionStart;
                            deviceNameEdit.setText(editable);
                            deviceNameEdit.setSelection(tempSelection);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the delete or the cursor move is printed and ignored,
                    // leaving the text as it stands.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Weighted length: characters above 0x4DFF and below 0x9FA6, the basic CJK ideograph block,
     * count 2 and all others count 1, with a limit of 16. For example, 8 ideographs weigh 16 and
     * pass; 7 ideographs plus 3 letters weigh 17 and fail. Empty text also fails.
     */
    private boolean isLengthValid(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            char temp = s.charAt(i);
            if ((temp > 0x4DFF) && (temp < 0x9FA6)) {
                length += 2;
            } else {
                length += 1;
            }
        }
        if (length > 16) {
            return false;
        }
        return true;
    }

    private boolean isFirstCharValid(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        // The break after the first character means only position 0 is ever tested.
        for (int i = 0; i < s.length(); i++) {
            char temp = s.charAt(i);
            if ((temp > 0x4DFF) && (temp < 0x9FA6)) {
                return true;
            } else if (temp >= '0' && temp <= '9') {
                return true;
            } else if (temp >= 'A' && temp <= 'Z') {
                return true;
            } else if (temp == '_') {
                return true;
            } else if (temp >= 'a' && temp <= 'z') {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * The listener is stored as the button's tag and called with this dialog and which = 0. It
     * must be set before the button is tapped.
     */
    public void setLeftButtonListener(final OnClickListener listener) {
        leftButton.setTag(listener);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DialogInterface.OnClickListener) leftButton.getTag()).onClick(DeviceNameDialog.this, 0);
            }
        });
    }

    public void setDeviceName(String name) {
        deviceNameEdit.setText(name);
    }

    public void setRightButtonListener(final OnClickListener listener) {
        rightButton.setTag(listener);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: no network shows a tip, empty text shows a toast, then
                // overweight text shows a length error. Only when all pass is the stored listener
                // called.
                if (!WirelessUtils.isActiveNetworkConnected(context)) {
                    ToastUtil2.show(R.string.tips_no_net);
                } else {
                    if (TextUtils.isEmpty(deviceNameEdit.getText())) {
                        Toast.makeText(context, R.string.device_name_cannot_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        String name = deviceNameEdit.getText().toString();
                        if (!isLengthValid(name)) {
                            ToastUtil2.show(R.string.device_name_error_length);
                        } else {
                            ((DialogInterface.OnClickListener) rightButton.getTag()).onClick(DeviceNameDialog.this, 0);
                        }
                    }
                }
            }
        });
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setMessage(String message) {
        // Each call also makes the message view visible.
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(message);
    }

    public void setLeftButtonText(String text) {
        leftButton.setText(text);
    }

    public void setRightButtonText(String text) {
        rightButton.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // Resizing keeps the edit field above the soft keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Moving the cursor to the end and then selecting everything means the first keystroke
        // replaces the whole current name.
        deviceNameEdit.setSelection(deviceNameEdit.getText().length());//将光标移至文字末尾
        deviceNameEdit.selectAll();
    }
}
