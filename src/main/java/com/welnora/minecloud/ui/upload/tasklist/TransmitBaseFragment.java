/*
 * Shared base for transfer list pages. In onActivityCreated it caches the host activity both as
 * BaseActivity and as TransitListener. It offers a reusable two-item task menu that reports the
 * chosen index to a callback, and a gate that allows transfers only when a network is up and the
 * Wi-Fi-only setting permits. Subclasses override the empty selection and visibility hooks.
 */
package com.welnora.minecloud.ui.upload.tasklist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui2.dialog.OneButtonDialog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.NetworkUtils;
import com.welnora.minecloud.util.transmitList.FileEditDialog;
import com.welnora.minecloud.util.transmitList.TransitListener;

import java.util.Arrays;

/**
 * Base for transfer list pages. The host activity must be a BaseActivity that also implements
 * TransitListener.
 */
public class TransmitBaseFragment extends BaseFragment implements View.OnClickListener {
    protected BaseActivity baseActivity;
    protected FileEditDialog menuDialog;
    protected TransitListener transmitListener;
    protected static final String[] MENU_ITEMS = {"打开文件", "删除任务"};

    /**
     * The dialog is created on first use and then reused. Each call resets the title and listener,
     * so the latest listener replaces earlier ones. Items are matched by their text: "open" maps
     * to index 0 and "delete" to index 1. The dialog is dismissed even when the listener is null.
     */
    protected void showTaskMenu(String title, final OnMenuItemSelectedListener listener) {
        if (menuDialog == null) {
            menuDialog = new FileEditDialog(baseActivity, Arrays.asList(MENU_ITEMS), "操作菜单");
        }
        menuDialog.setTitle("任务：" + title);
        menuDialog.setListener(new FileEditDialog.OnEditItemClickListener() {
            @Override
            public void onItemClick(FileEditDialog dialog, String text, Object obj) {
                if (listener != null) {
                    if (MENU_ITEMS[0].equals(text)) {
                        listener.onItemSelected(0);
                    } else if (MENU_ITEMS[1].equals(text)) {
                        listener.onItemSelected(1);
                    }
                }
                menuDialog.dismiss();
            }
        });
        menuDialog.show();
    }

    /**
     * Empty hooks for subclasses that support edit mode and selection: pause, clear, delete and
     * resume the selected tasks, and the page being shown or hidden.
     */
    public void pauseSelected() {}

    public void clearSelected() {}

    public void deleteSelected() {}

    public void setVisible(boolean visible) {}

    public void resumeSelected() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both casts throw ClassCastException if the host lacks either type. baseActivity is null
        // until this runs, so showTaskMenu and checkNetworkAllowed must not be called earlier.
        baseActivity = (BaseActivity) this.getActivity();
        transmitListener = (TransitListener) this.getActivity();
    }

    /**
     * check network environment
     *
     * @return whether the transfer is allowed
     */
    protected boolean checkNetworkAllowed() {
        // 判断是否有网络
        if (!NetworkUtils.isAnyNetworkConnected((Context) baseActivity)) {
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else if (AppConfig.getInstance().isTaskOnlyWifi() && !NetworkUtils.isWifiConnected(baseActivity)) {
            // 开启了4G流量下不传输，且当前不是wifi的情况下，认为4G流量下
            showMobileDataWarning();
        } else { // 允许传输
            // Example: on mobile data with Wi-Fi-only off, the flow reaches this line and returns
            // true. With Wi-Fi-only on, the warning dialog shows and false is returned; with no
            // network at all, only the toast shows.
            return true;
        }
        return false;
    }

    protected void showMobileDataWarning() {
        // A new dialog is built on each call; its single button only dismisses it.
        OneButtonDialog dlg = new OneButtonDialog(baseActivity);
        dlg.setContent(getString(R.string.tips_create_task_in_4g));
        dlg.setBottomText("我知道了");
        dlg.setOnBottomClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dlg.show();
    }

    @Override
    public void onClick(View v) {

    }

    public interface OnMenuItemSelectedListener {
        void onItemSelected(int index);
    }
}
