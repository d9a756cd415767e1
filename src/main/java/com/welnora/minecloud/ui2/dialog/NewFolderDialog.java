/*
 * A dialog for typing a folder name and asking the device to create it under a parent path. The
 * constructor wires cancel, a clear button and a text watcher that shows the clear button only
 * while text is present. showWithParent stores the parent, shows the keyboard and wires the create
 * button, but it does not call show(). On a valid name it sends DevMkDirRequest, shows loading on
 * the activity and dismisses at once. The callback later hides loading and passes the result and
 * path to the listener.
 */
package com.welnora.minecloud.ui2.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.util.KeyboardUtils;
import com.welnora.minecloud.util.ToastUtil2;

public class NewFolderDialog extends BaseDialog {
    private BaseActivity activity;
    /**
     * This is set by showWithParent and read when create is tapped, so the last call decides the
     * target.
     */
    private String parentPath;
    private EditText nameEdit;
    private OnFolderCreatedListener listener;

    public NewFolderDialog(BaseActivity activity, OnFolderCreatedListener listener) {
        super(activity, R.style.BaseDialog);
        setContentView(R.layout.dialog_cloud_new_folder);
        this.activity = activity;
        this.listener = listener;
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboardFor(nameEdit, NewFolderDialog.this.activity);
                dismiss();
            }
        });

        this.nameEdit = (EditText) findViewById(R.id.et_edit_folder_name);

        // The clear button's starting visibility comes from the layout. The watcher below changes
        // it only after the text changes.
        final View clearButton = findViewById(R.id.iv_clear_edit_text);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameEdit.setText("");
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text cleared by the button or by typing hides the clear button again.
                if (s != null && s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Each call replaces the create button's click listener, so only the newest parent path is
     * used.
     */
    public void showWithParent(final String parentPath) {
        this.parentPath = parentPath;

        // Puts the cursor after any preset name, such as the one clearInput() sets.
        if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
            nameEdit.setSelection(nameEdit.getText().toString().length());
        }
        KeyboardUtils.showKeyboard(nameEdit, activity);
        findViewById(R.id.btn_create_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEdit.getText().toString();
                if (isValidFileName(name)) {
                    // For example, parentPath "/data" and the name "photos" give "/data/photos".
                    // The name is used untrimmed.
                    final String path = NewFolderDialog.this.parentPath + "/" + name;
                    activity.showLoading(activity.getString(R.string.creat_folder_now), true);
                    DevMkDirRequest.makeDir(path, new DevMkDirRequest.MkDirCallback() {
                        @Override
                        public void onResult(int errCode, String errMsg) {
                            activity.dismissLoading();
                            if (listener != null) {
                                listener.onFolderCreated(errCode, errMsg, path);
                            }
                        }
                    });
                    // The dialog closes before the device answers. The callback touches only the
                    // activity and the listener, not the dialog's views.
                    KeyboardUtils.hideKeyboardFor(nameEdit, activity);
                    dismiss();
                }
            }
        });
    }

    /**
     * A name passes only if it is non-null and not blank after trimming, has no char below 32 and
     * none of the listed chars, has fewer than 260 bytes, and does not start or end with a dot.
     * Each rejection shows a toast with the reason. For example, "a?b" fails at '?', ".cache" and
     * "." fail the dot rule, and "   " fails as blank.
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName != null && !TextUtils.isEmpty(fileName.trim())) {
            char[] invalidChars = new char[]{'/', '\\', ':', '*', '?', '"', '<', '>', '|', '＼'};
            boolean isOK = true;
            char[] chars = fileName.toCharArray();
            int i = 0;

            while (i < chars.length) {
                char ch = chars[i];
                // Control characters such as tab (9) or newline (10) are rejected with the same
                // toast as the listed chars.
                if (ch < 32) {
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.file_name_string) + "：/\\\\:*?\\\"<>|");
                    return false;
                } else {
                    char[] candidates = invalidChars;
                    int count = invalidChars.length;

                    for (int j = 0; j < count; ++j) {
                        char c = candidates[j];
                        if (c == chars[i]) {
                            ToastUtil2.show(AppApplication.getInstance().getString(R.string.file_name_string) + "：/\\\\:*?\\\"<>|");
                            return false;
                        }
                    }

                    ++i;
                }
            }

            // getBytes() uses the default charset, which is UTF-8 on Android, so a CJK char counts
            // as 3 bytes. 86 such chars make 258 bytes and pass, while 87 make 261 and fail.
            if (fileName.getBytes().length >= 260) {
                ToastUtil2.show(R.string.file_name_long);
                return false;
            } else if (!fileName.endsWith(".") && !fileName.startsWith(".")) {
                return isOK;
            } else {
                ToastUtil2.show(AppApplication.getInstance().getString(R.string.file_name_error));
                return false;
            }
        } else {
            ToastUtil2.show(R.string.file_name_null);
            return false;
        }
    }

    /**
     * Presets the name to the new_folder string. Calling it before showWithParent lets that method
     * place the cursor after the preset.
     */
    public void clearInput() {
        //初始化编辑框
        nameEdit.setText(R.string.new_folder);
    }

    public interface OnFolderCreatedListener {
        void onFolderCreated(int errCode, String errMsg, String path);
    }
}
