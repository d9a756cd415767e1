package com.welnora.minecloud.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.ui.dialog.OneButtonDialog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.transmitList.TransmitListener;
import com.welnora.minecloud.util.transmitList.TransmitMenuDialog;

import java.util.Arrays;

/**
 * Base for transfer list pages. The host activity must be a BaseActivity that also implements
 * TransmitListener.
 */
public class TransmitBaseFragment extends BaseFragment implements View.OnClickListener {
    protected BaseActivity baseActivity;
    protected TransmitMenuDialog menuDialog;
    protected TransmitListener transmitListener;
    protected static final String[] MENU_ITEMS = {"打开文件", "删除任务"};

    protected void showTaskMenu(String title, final OnMenuItemSelectedListener listener) {
        // One dialog is created lazily and reused. The subtitle and click listener are replaced on
        // every call, so only the latest listener is notified.
        if (menuDialog == null) {
            menuDialog = new TransmitMenuDialog(baseActivity, Arrays.asList(MENU_ITEMS), "操作菜单");
        }
        menuDialog.setSubTitle("任务：" + title);
        menuDialog.setOnItemClickListener(new TransmitMenuDialog.MenuItemClickListener() {
            @Override
            public void onItemClick(TransmitMenuDialog dialog, String text, Object obj) {
                if (listener != null) {
                    // The selected item is matched by its text against MENU_ITEMS: index 0 opens
                    // the file, index 1 deletes the task. Any other text selects nothing.
                    if (MENU_ITEMS[0].equals(text)) {
                        listener.onItemSelected(0);
                    } else if (MENU_ITEMS[1].equals(text)) {
                        listener.onItemSelected(1);
                    }
                }
                // The dialog is dismissed after every click, even when the listener is null.
                menuDialog.dismiss();
            }
        });
        menuDialog.show();
    }

    /**
     * Empty hooks for subclasses that support edit mode and selection.
     */
    public void onEditModeEnter() {}

    public void onSelectAll() {}

    public void onEditModeExit() {}

    public void onSelectionModeChanged(boolean isAllChecker) {}

    public void onDataRefresh() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These casts throw ClassCastException if the host does not meet the class contract. Until
        // this runs, baseActivity is null, and showTaskMenu and checkNetworkAllowed depend on it.
        baseActivity = (BaseActivity) this.getActivity();
        transmitListener = (TransmitListener) this.getActivity();
    }

    /**
     * check network environment
     *
     * @return whether the transfer is allowed
     */
    protected boolean checkNetworkAllowed() {
        // 判断是否有网络
        if (!NetworkUtil.isNetworkAvailable((Context) baseActivity)) {
            // No network is checked first, so the no-network toast wins over the Wi-Fi-only
            // warning. The method returns true only with network, and either Wi-Fi-only is off or
            // the phone is on Wi-Fi.
            ToastUtil2.show(getString(R.string.tips_no_net));
        } else if (AppConfig.getInstance().isWifiOnly() && !NetworkUtil.isWifi(baseActivity)) {
            // 开启了4G流量下不传输，且当前不是wifi的情况下，认为4G流量下
            showMobileDataWarning();
        } else { // 允许传输
            return true;
        }
        return false;
    }

    protected void showMobileDataWarning() {
        OneButtonDialog dlg = new OneButtonDialog(baseActivity);
        dlg.setMessage(getString(R.string.tips_create_task_in_4g));
        dlg.setButtonText("我知道了");
        dlg.setOnButtonClickListener(new DialogInterface.OnClickListener() {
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
