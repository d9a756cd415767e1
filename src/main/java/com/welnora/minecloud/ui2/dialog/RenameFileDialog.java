/*
 * Lets the user rename one file or folder on the device. bindFile fills the input with the current
 * base name and installs the OK handler. That handler validates the typed name, rebuilds the full
 * path by replacing only its last segment, and sends a rename request. The dialog closes as soon
 * as the request is sent. The loading indicator stays on the host activity until the request's
 * callback clears it and passes the result code, message and both paths to the listener. OK does
 * nothing until bindFile has been called.
 */
package com.welnora.minecloud.ui2.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fmgr.DevRenameFileRequest;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.KeyboardUtils;

import java.io.File;

/**
 * 重命名文件
 */
public class RenameFileDialog extends BaseDialog {

    /**
     * Host activity, used for keyboard handling and for the loading indicator, which has to stay
     * up after this dialog is dismissed.
     */
    private BaseActivity activity;

    private EditText nameInput;
    private View clearButton;

    private DiskFile currentFile; // 当前等待重命名的文件
    private OnRenameListener listener;

    public interface OnRenameListener {

        /**
         * oldPath and newPath are the full paths that were sent in the rename request.
         */
        void onRenamed(int resultCode, String resultMsg, String oldPath, String newPath);
    }

    public RenameFileDialog(BaseActivity activity, OnRenameListener listener) {
        super(activity, R.style.BaseDialog);
        setContentView(R.layout.dialog_cloud_rename_file);
        this.activity = activity;
        this.listener = listener;

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboardFor(nameInput, RenameFileDialog.this.activity);
                dismiss();
            }
        });

        nameInput = (EditText) findViewById(R.id.et_edit_name);
        clearButton = findViewById(R.id.iv_delete);
        // Shows the clear button only while the input has text. The setText calls in bindFile and
        // in the clear button both fire this watcher, so the button also follows programmatic
        // changes.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(nameInput.getText())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });
    }

    private String getLastSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        }

        return path;
    }

    /**
     * Swaps the final segment of path and ignores trailing slashes. For example,
     * "/mnt/sda1/docs/a.txt" with "b.txt" gives "/mnt/sda1/docs/b.txt", and "/mnt/sda1/docs/" with
     * "new" gives "/mnt/sda1/new". A path with no slash is replaced entirely, and an empty or null
     * path gives an empty string.
     */
    private String replaceLastSegment(final String path, String newSegment) {
        String modifiedPath = path;
        if (TextUtils.isEmpty(modifiedPath)) {
            return "";
        }
        while (modifiedPath.endsWith("/")) {
            modifiedPath = modifiedPath.substring(0, modifiedPath.length() - 1);
        }

        if (modifiedPath.contains("/")) {
            return modifiedPath.substring(0, modifiedPath.lastIndexOf("/") + 1) + newSegment;
        }

        return newSegment;
    }

    /**
     * Folders are edited by their full name and files by their name without the extension. The
     * extension is held in suffix and appended unchanged on OK. Each call replaces the OK handler,
     * which captures this call's baseName and suffix.
     */
    public void bindFile(final DiskFile file) {
        currentFile = file;
        File f = new File(file.getPath());
        final String suffix = file.isDirectory() ? "" : FileUtils.getFileExtensionOf(f);
        final String baseName = file.isDirectory() ? file.getName() : FileUtils.getFileNameWithoutExtension(f);
        nameInput.setText(baseName);
        // Puts the cursor after the prefilled name.
        nameInput.setSelection(nameInput.getText().length());
        KeyboardUtils.showKeyboard(nameInput, activity);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputName = nameInput.getText().toString();

                // An invalid name does nothing, so the dialog stays open for correction. An
                // unchanged base name closes the dialog without contacting the device.
                if (NewFolderDialog.isValidFileName(inputName)) {
                    if (inputName.equals(baseName)) {
                        KeyboardUtils.hideKeyboardFor(nameInput, activity);
                        dismiss();
                    } else {
                        String newPath;
                        final String oldPath = currentFile.getPath();
                        newPath = replaceLastSegment(oldPath, inputName + suffix);

                        // Shown on the activity because the dialog is dismissed below, before the
                        // request answers. The callback is what clears it.
                        activity.showLoading(activity.getString(R.string.rfd_renaming), true);
                        final String finalNewPath = newPath;

                        DevRenameFileRequest.renameFile(oldPath, newPath, new DevRenameFileRequest.RenameCallback() {
                            @Override
                            public void onResult(int resultCode, String resultMsg) {
                                activity.dismissLoading();
                                if (listener != null) {
                                    listener.onRenamed(resultCode, resultMsg, oldPath, finalNewPath);
                                }
                            }
                        });

                        KeyboardUtils.hideKeyboardFor(nameInput, activity);
                        dismiss();
                    }
                }
            }
        });
    }
}
