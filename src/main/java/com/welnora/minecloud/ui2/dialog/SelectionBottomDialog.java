/*
 * Keeps a small, non-dimming bottom strip on screen while the user picks files; the caller pushes
 * the count in through updateCount. A tap asks the provider for the current selection at that
 * moment and opens a FileHandleDialog, or shows a hint when nothing is selected. The handleEnabled
 * flag is passed through to that dialog unchanged.
 */
package com.welnora.minecloud.ui2.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.util.ToastUtil2;

import java.util.List;

/**
 * 悬浮小窗，显示选中的文件个数
 */
public class SelectionBottomDialog extends BaseDialog implements View.OnClickListener {
    private TextView numText;
    private BaseActivity activity;
    private SelectedFilesProvider provider;
    private boolean handleEnabled;

    public SelectionBottomDialog(BaseActivity activity) {
        super(activity, R.style.BottomShowDialog);
        this.activity = activity;
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_bottom_float);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Non-focusable, so touches outside the strip still reach the list behind and
            // selection can go on while it shows.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
            params.gravity |= Gravity.CENTER_HORIZONTAL;
            window.setAttributes(params);
            // The transparent background and the cleared dim flag let only the layout's own
            // content show over the page.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        findViewById(R.id.root_layout).setOnClickListener(this);

        numText = (TextView) findViewById(R.id.text_num);
    }

    public void setProvider(SelectedFilesProvider provider) {
        this.provider = provider;
    }

    public void setHandleEnabled(boolean enabled) {
        this.handleEnabled = enabled;
    }

    public void updateCount(int count) {
        // A count of 0 disables the text view, which only changes its state-based look; the
        // formatted count is still shown.
        numText.setEnabled(count > 0);
        numText.setText(getContext().getString(R.string.bottom_text_num, count));
    }

    @Override
    public void onClick(View v) {
        // Without a provider a tap does nothing. The file list comes from the provider, not from
        // the last number passed to updateCount.
        if (provider != null) {
            List<DiskFile> files = provider.getSelectedFiles();
            if (files != null && files.size() > 0) {
                FileHandleDialog dialog = new FileHandleDialog(activity);
                dialog.setSelectedFiles(files, handleEnabled);
                dialog.show();
            } else {
                ToastUtil2.show(R.string.please_select_file);
            }
        }
    }

    public interface SelectedFilesProvider {
        List<DiskFile> getSelectedFiles();
    }
}
