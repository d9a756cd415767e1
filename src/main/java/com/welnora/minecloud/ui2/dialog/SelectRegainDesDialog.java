/*
 * Runs the step where the user picks a destination for retrieving cloud-storage paths and then
 * submits the request, in a dialog at the bottom of the screen tied to a BaseActivity. On creation
 * it reads a saved destination and shows it once the device confirms its details. setPaths stores
 * the paths to retrieve. Tapping the destination closes the dialog and opens
 * SelectRegainPathActivity with those paths. The regain button checks that a destination is set,
 * sends a CloudStorageDownloadRequest and, on success, opens the task list and finishes the
 * activity after a delay.
 */
package com.welnora.minecloud.ui2.dialog;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseDialog;
import com.welnora.minecloud.device.protocol.fmgr.DevFileDetailRequest;
import com.welnora.minecloud.net.RequestCallbacks;
import com.welnora.minecloud.net.RequestException;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDownloadRequest;
import com.welnora.minecloud.net.cloudstorage.CloudStorageDownloadResponse;
import com.welnora.minecloud.net.cloudstorage.CloudStorageReadDirResponse;
import com.welnora.minecloud.ui.cstorage.list.CloudStorageTaskListActivity;
import com.welnora.minecloud.ui.cstorage.regain.SelectRegainPathActivity;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import java.util.ArrayList;
import java.util.List;

public class SelectRegainDesDialog extends BaseDialog implements View.OnClickListener {

    private TextView desText;
    private Button regainButton;
    private TextView selectDesTextView;
    /**
     * Filled only by setPaths; both the download request and the path selection screen use it.
     */
    private ArrayList<String> pathList = new ArrayList<>();
    /**
     * The host activity; its loading indicator, string resources, task-list start and finish() are
     * all used here.
     */
    private BaseActivity activity;

    private static final String TAG = SelectRegainDesDialog.class.getSimpleName();

    /**
     * @param context BaseActivity like context
     */
    public SelectRegainDesDialog(BaseActivity context) {
        super(context, R.style.BottomShowDialog);
        activity = context;
        XLLog.d(TAG, activity.getClass().getSimpleName());
        initView();
    }

    private void fetchDescription(final String des) {
        // An empty saved destination skips the lookup, leaving the destination text empty until
        // one is chosen.
        if (!TextUtils.isEmpty(des)) {
            DevFileDetailRequest.fetchDetail(des, new DevFileDetailRequest.DetailCallback() {
                @Override
                public void onResult(int code, String msg, DevFileDetailRequest.MyResponse response) {
                    // The text and the activity's loading indicator are updated only for code 0
                    // with a response; otherwise the callback changes nothing.
                    if (activity != null && code == 0 && response != null) {
                        XLLog.d(TAG, "code = " + code + "， msg = " + msg);
                        activity.dismissLoading();
                        desText.setText(des);
                    }
                }
            });
        }
    }

    private void initView() {
        setContentView(R.layout.dialog_cloud_storage_select_des);
        setCancelable(true);
        // Unlike the centered dialogs, this one can be closed with back or by tapping outside.
        setCanceledOnTouchOutside(true);
        Window dialogWindow = getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }

        selectDesTextView = (TextView) findViewById(R.id.select_des_tv);
        desText = (TextView) findViewById(R.id.select_des);
        regainButton = (Button) findViewById(R.id.btn_regain);

        selectDesTextView.setOnClickListener(this);
        regainButton.setOnClickListener(this);
        // Loads any destination saved earlier under this key, so the dialog can show it without a
        // new selection.
        String des = AppConfig.getInstance().getString2("prefs_cloud_storage_regain_des_once", "");
        fetchDescription(des);
    }

    private void submitRegain() {
        // The destination sent is whatever text the dialog shows at that moment.
        CloudStorageDownloadRequest.sendDownload(pathList, desText.getText().toString(), new RequestCallbacks.SuccessCallback<CloudStorageDownloadResponse>() {
            @Override
            public void onSuccess(CloudStorageDownloadResponse cloudStorageDownloadResponse) {
                selectDesTextView.setVisibility(View.GONE);
                // On success the dialog closes before the delayed navigation runs.
                ToastUtil2.showWithIcon(activity.getString(R.string.regain_suc), R.drawable.icon_toast_happy);
                dismiss();
                openTaskListAndFinish();
            }
        }, new RequestCallbacks.FailureCallback<CloudStorageDownloadResponse>() {
            @Override
            public void onFailure(CloudStorageDownloadResponse cloudStorageDownloadResponse, RequestException e) {
                ToastUtil2.showWithIcon(activity.getResources().getString(R.string.cs_task_fail_tip), R.drawable.icon_toast_cry);
            }
        });
    }

    private void openTaskListAndFinish() {
        // Waits 2000 ms, leaving time for the toast to be seen, then opens the task list on tab 1
        // and finishes the activity.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                CloudStorageTaskListActivity.startWithTab(activity, 1);
                activity.finish();
            }
        }, 2000);
    }

    private boolean checkDescription() {
        String des = desText.getText().toString();
        return false;
    }

    public void setPaths(List<CloudStorageReadDirResponse.CloudStorageReadDirInfo> paths) {
        // A null or empty list is ignored and the earlier paths are kept; otherwise the stored
        // paths are replaced, not added to.
        if (paths != null && paths.size() > 0) {
            pathList.clear();
            for (CloudStorageReadDirResponse.CloudStorageReadDirInfo p : paths) {
                pathList.add(p.getPath());
            }
        }
    }

    public void openPathSelection() {
        SelectRegainPathActivity.start(activity, pathList);
    }

    public void confirmRegain() {
        String des = desText.getText().toString();
        // A missing destination gives a hint toast, and no request is sent.
        if (TextUtils.isEmpty(des)) {
            ToastUtil2.show(R.string.choose_regain_des);
            return;
        }
        submitRegain();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_des_tv:
                // The dialog closes before the path selection screen opens.
                dismiss();
                openPathSelection();
                break;
            case R.id.btn_regain:
                confirmRegain();
                break;
        }
    }

}
