/*
 * Screen for picking local files and sending them to the current device as upload tasks. onCreate
 * puts one picker fragment into R.id.content based on the select type, and that fragment reports
 * its choices back through updateSelection. updateSelection stores selectedFiles, compares their
 * total size with the device's free space, and enables or disables Done. Done checks the network,
 * whether the device is online and whether it has partitions, then opens the tag screen. The
 * upload starts only when the tag screen returns with clickUploadBtn set. uploadFiles then builds
 * the tasks on a worker thread, using remoteDir or a default folder for each file type and the
 * tagNames and tagIds that setTags stored.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.z;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest.MyResponse.MyTagInfo;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTagManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.snackbar.SnackBarManager;
import com.welnora.minecloud.manager.snackbar.SnackBarMessage;
import com.welnora.minecloud.ui.fragment.selectFile.ReceiveFileFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileAllFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileBaseFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileDocFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileMusicFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFilePhotoFragment;
import com.welnora.minecloud.ui.fragment.selectFile.SelectFileVideoFragment;
import com.welnora.minecloud.ui.tag.CreateTagActivity;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.NetworkUtil;
import com.welnora.minecloud.util.TabCursorHelper;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.SelectFileCallback;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 添加文件到玩客云
 *
 */
public class FileSelectActivity extends BaseActivity implements View.OnClickListener, SelectFileCallback {
    /**
     * 选择类型
     */
    public static final String EXTRA_SELECT_TYPE = "SELECT_TYPE";
    /**
     * 选择桶
     */
    public static final String EXTRA_SELECT_BUCKET = "SELECT_BUCKET";
    /**
     * 上传目录
     */
    public static final String EXTRA_REMOTE_DIR = "REMOTE_DIR";

    /**
     * These codes tell results apart in onActivityResult; a result with any other code goes to the
     * content fragment.
     */
    private static final int REQUEST_CODE_REMOTE_DIR = 4097;
    private static final int REQUEST_CODE_TAGS = 4098;

    private final String TAG = FileSelectActivity.class.getSimpleName();
    private String selectBucketId;
    /**
     * Null or empty means no folder was chosen, and resolveUploadDir then picks a default folder
     * on the device for each file type.
     */
    private String remoteDir;           //远程目录
    private List<MyTagInfo> tagList;    //标签列表
    /**
     * tagNames and tagIds are parallel lists rebuilt by setTags, so one index refers to one tag in
     * both; every upload task gets both lists.
     */
    private List<String> tagNames;
    private List<String> tagIds;

    private FragmentManager fragmentManager;
    /**
     * Set once in onCreate; onClick and onActivityResult use it without a null check.
     */
    private SelectFileBaseFragment contentFragment;
    private TextView btnBack;
    private TextView tvTitle;
    private TextView tvSelectTitle;
    private TextView tvRightTitle;
    private TextView tvSelectRemoteDir;
    private TextView tvAddTag;
    private TextView tvDone;
    private RelativeLayout rlUploadStateBar;
    private TabLayout tabsUploadStateBar;//上传状态Tab栏
    private View viewpagerCursor;//Tab游标
    private TextView tvSelectRemoteCapacity;
    private TextView tvSelectFileSize;
    private View llUploadBottomBar;

    /**
     * 返回动画
     */
    @Override
    public void finish() {
        // Type 21 skips the slide-out, which matches startForResult skipping the slide-in for that
        // type.
        if (selectType != 21) {
            finishWithAnimation();
        } else {
            super.finish();
        }
    }

    /**
     * Always plays the bottom slide-out whatever the type; submitUploadTasks calls this directly
     * and so bypasses the check in finish.
     */
    private void finishWithAnimation() {
        super.finish();
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    // 选择文件
    List<File> selectedFiles;
    // 文件选择类型
    private int selectType;
    // 是否可以弹出空间不足提示
    private boolean canShowNoSpaceTip = true;
    // 选中的文件的数量
    private int selectSize;

    /**
     * Uses request code 0, so the caller's onActivityResult must tell this result apart some other
     * way.
     */
    public static void start2(Activity context, int selectType, String selectBucketId, String uploadDir) {
        startForResult(context, selectType, selectBucketId, uploadDir, 0);
    }

    public static void startForResult(Activity context, int selectType, String selectBucketId, String uploadDir, int requestCode) {
        Intent target = new Intent(context, FileSelectActivity.class);
        target.putExtra(EXTRA_SELECT_TYPE, selectType);
        target.putExtra(EXTRA_SELECT_BUCKET, selectBucketId);
        target.putExtra(EXTRA_REMOTE_DIR, uploadDir);
        // The slide-in has to be set right after the activity is started, because that is the
        // transition it applies to.
        context.startActivityForResult(target, requestCode);
        // 选择图片(21)时不使用底部进入动画
        if (selectType != 21)
            context.overridePendingTransition(R.anim.activity_bottom_in, 0);//第一个参数为Activity启动时进入动画，第二个参数为Activity关闭时退出动画
    }

    /**
     * 处理返回
     */
    @Override
    public void onBackPressed() {
        // The fragment gets the back press first; if it returns true, for example to leave a
        // sub-level, the activity stays open.
        if (contentFragment != null && contentFragment.onBackPressed())
            return;
        super.onBackPressed();
    }

    /**
     * 获取远程路径列表中的某条记录
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored, so the folder and tags keep their earlier
        // values.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_REMOTE_DIR) {
                // If the "selectedDir" extra is missing, remoteDir becomes null, the placeholder
                // text shows and the default folders apply again.
                remoteDir = data.getStringExtra("selectedDir");
                tvSelectRemoteDir.setText(getRemoteDirText());
            } else if (requestCode == REQUEST_CODE_TAGS) {
                try {
                    // Any exception from reading the tags or from the upload is printed and
                    // swallowed, and the screen stays open.
                    setTags((List<MyTagInfo>) data.getSerializableExtra("tags"));
                    // Tags are applied first, so the upload below already uses the new tagNames
                    // and tagIds.
                    if (data.getBooleanExtra("clickUploadBtn", false)) {
                        uploadSelectedFiles();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other request code is passed on, but only for RESULT_OK results that carry
                // data.
                contentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);

        Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;
        if (bundle == null) {
            XLLog.g(TAG, "getIntent() == null || getIntent().getExtras() == null");
            // selectType is still 0 here, so finish plays the slide-out animation.
            finish();
            return;
        }
        // A missing extra reads as 0, which falls to the default all-files fragment; type 25 also
        // gets that fragment.
        selectType = bundle.getInt(EXTRA_SELECT_TYPE);
        selectBucketId = bundle.getString(EXTRA_SELECT_BUCKET);
        remoteDir = bundle.getString(EXTRA_REMOTE_DIR);
        XLLog.c(TAG, "onCreate mType : " + selectType + " , mBucketId : " + selectBucketId);

        // Views must exist before the fragment is added, because initViews calls updateSelection
        // and fragment callbacks write to these views.
        initViews();

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        switch (selectType) {
            case 21:
                contentFragment = SelectFilePhotoFragment.newInstance(selectBucketId);
                break;
            case 22:
                contentFragment = SelectFileVideoFragment.newInstance(selectBucketId);
                break;
            case 23:
                contentFragment = SelectFileDocFragment.newInstance();
                break;
            case 24:
                contentFragment = SelectFileMusicFragment.newInstance();
                break;
            case 31:
                contentFragment = ReceiveFileFragment.newInstance();
                break;
            default:
                contentFragment = SelectFileAllFragment.newInstance();
                break;
        }
        ft.replace(R.id.content, contentFragment);

        ft.commit();
    }

    private void initViews() {
        btnBack = ButterKnife.findById(activity, R.id.btn_back);
        tvTitle = ButterKnife.findById(activity, R.id.tv_title);
        tvSelectTitle = ButterKnife.findById(activity, R.id.tv_select_title);
        tvRightTitle = ButterKnife.findById(activity, R.id.tv_right_title);
        tvSelectRemoteDir = ButterKnife.findById(activity, R.id.tv_select_remote_dir);
        tvAddTag = ButterKnife.findById(activity, R.id.tv_add_tag);
        tvDone = ButterKnife.findById(activity, R.id.tv_done);
        tvSelectRemoteCapacity = ButterKnife.findById(activity, R.id.tv_select_remote_capacity);
        tvSelectFileSize = ButterKnife.findById(activity, R.id.tv_select_file_size);
        llUploadBottomBar = ButterKnife.findById(activity, R.id.ll_upload_bottom_bar);

        btnBack.setOnClickListener(this);
        tvRightTitle.setOnClickListener(this);
        tvSelectRemoteDir.setOnClickListener(this);
        tvDone.setOnClickListener(this);
        tvAddTag.setOnClickListener(this);

        tvTitle.setText(getPageTitle());
        tvSelectTitle.setText("已选择0个");
        tvRightTitle.setText(getString(R.string.cloud_all_select));

        tvSelectRemoteDir.setText(getRemoteDirText());


        rlUploadStateBar = ButterKnife.findById(activity, R.id.rl_upload_state_bar);
        tabsUploadStateBar = ButterKnife.findById(activity, R.id.tabs_upload_state_bar);
        viewpagerCursor = ButterKnife.findById(activity, R.id.viewpager_cursor);
        // The upload-state tab bar is shown only for photos (21) and videos (22).
        switch (selectType) {
            case 21:
            case 22:
                rlUploadStateBar.setVisibility(View.VISIBLE);
                // Tab index 0 is the not-uploaded tab and index 1 is the all tab; updateTabCounts
                // relies on these two positions.
                TabLayout.Tab tab0 = tabsUploadStateBar.b();
                tab0.a("未上传");
                TabLayout.Tab tab1 = tabsUploadStateBar.b();
                tab1.a("全部");

                tabsUploadStateBar.a(tab0, true);
                tabsUploadStateBar.a(tab1, false);

                tabsUploadStateBar.a(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void a(TabLayout.Tab tab) {
                        // Moves the cursor to the tab's position, based on 2 tabs, and gives that
                        // same position to the fragment only once the fragment is attached.
                        TabCursorHelper.moveCursor(activity, viewpagerCursor, 2,
                                tab.d(), 0f);
                        if (contentFragment != null && contentFragment.isAdded()) {
                            contentFragment.onPageSelected(tab.d());
                        }
                    }

                    @Override
                    public void b(TabLayout.Tab tab) {
                    }

                    @Override
                    public void c(TabLayout.Tab tab) {
                    }
                });
                tabsUploadStateBar.a(0, 0f, true);
                viewpagerCursor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // A left edge of 0 means the cursor has not been placed yet, so it is
                        // moved again to the currently selected tab after layout.
                        if (left == 0) {
                            TabCursorHelper.moveCursor(activity, viewpagerCursor, 2,
                                    tabsUploadStateBar.getSelectedTabPosition(), 0f);
                        }
                    }
                });
                break;
            default:
                rlUploadStateBar.setVisibility(View.GONE);
                break;
        }


        // Sets the empty starting state: 0 selected, Done disabled, page title shown, and free
        // space displayed.
        updateSelection(null, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_right_title:
                contentFragment.refreshSelection();
                break;
            case R.id.tv_select_remote_dir:
                // The chosen folder comes back in onActivityResult under REQUEST_CODE_REMOTE_DIR.
                SelectRemoteDirActivity.start(activity, 0, "", "", REQUEST_CODE_REMOTE_DIR);
                break;
            case R.id.tv_add_tag:
                openCreateTag();
                break;
            case R.id.tv_done:
                // The checks run in order: network, then device online, then partitions. The first
                // one that fails shows its toast and stops.
                if (!NetworkUtil.isNetworkAvailable(AppApplication.getInstance())){
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_no_net));
                }
                else if (!UrlConstantsDevice.isDeviceOnline()){
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_device_offline));
                }else {
                    // The spinner is hidden inside the callback whatever the result, so it cannot
                    // stay on screen after the reply.
                    showLoading();
                    DevGetPartitionsRequest.requestPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
                        @Override
                        public void onPartitionsResult(int errCode, List<DiskPartition> partitionList) {
                            hideLoading();
                            // A disk is required: errCode 0 with an empty or null list still shows
                            // the no-disk toast.
                            if (errCode == 0 && partitionList != null && partitionList.size() > 0) {
                                // Done does not upload by itself; the upload happens only when the
                                // tag screen returns clickUploadBtn.
                                openCreateTag();
                            } else {
                                ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_device_no_disk));
                            }
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开创建标识界面
     */
    final void openCreateTag() {
        // Passes the current tagList, which is null until setTags runs, so the tag screen can
        // start from the earlier choice.
        CreateTagActivity.startForResult(activity, tagList, REQUEST_CODE_TAGS);
    }

    /**
     * 无二次提醒，直接上传
     */
    private void uploadSelectedFiles() {
        // A null or empty selection shows a toast and submits nothing.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            submitUploadTasks(selectedFiles);
        } else {
            ToastUtil2.show("请选择要上传的文件");
        }
    }



    /**
     * 上传文件
     */
    private void uploadFiles(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return;
        }
        // Runs on a worker thread and reads tagNames, tagIds and remoteDir from there when it
        // runs, not when it is started.
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Every task in this batch is tagged with the same timestamp.
                long uploadTime = System.currentTimeMillis();
                // Example: 30 files go in one addTasks call with a list of 30; 51 files go in 51
                // calls, each with a one-item list and the flag true.
                if (files.size() <= 50) {//当一次性上传的数量大于50个时，分开加入任务队列
                    List<UploadTaskInfo> uploadTasks = new LinkedList<UploadTaskInfo>();
                    for (File file : files) {
                        UploadTaskInfo info = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getCurrentDeviceId(), file.getAbsolutePath(), resolveUploadDir(file));
                        // Files for which createUploadTask returns null are skipped and get no
                        // tags.
                        if (info != null) {
                            uploadTasks.add(info);
                            UploadTagManager.getInstance().addTags(info.getTaskId(), tagNames, tagIds, uploadTime);
                        }
                    }
                    UploadManager.getInstance().addTasks(uploadTasks);
                } else {
                    for (File file : files) {
                        UploadTaskInfo info = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getCurrentDeviceId(), file.getAbsolutePath(), resolveUploadDir(file));
                        if (info != null) {
                            List<UploadTaskInfo> uploadTasks = new LinkedList<UploadTaskInfo>();
                            uploadTasks.add(info);
                            UploadManager.getInstance().addTasks(uploadTasks, true);
                            UploadTagManager.getInstance().addTags(info.getTaskId(), tagNames, tagIds, uploadTime);
                        }
                    }
                }
            }
        });
        uploadThread.start();
    }

    /**
     * 根据当前目录以及文件类型来确定上传的实际目录，如果没有远程目录，则推荐上传路径或者根路径。
     */
    private String resolveUploadDir(File file) {
        // Returns null when there is no file or no current device.
        String uploadDir = null;
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (file != null && device != null) {
            // A chosen remote folder overrides file type for every file.
            if (TextUtils.isEmpty(remoteDir)) {
                int fileType = FileTypeUtil2.getFileType(file.getName());
                // 按文件类型选择设备上的默认目录
                switch (fileType) {
                    case 2:
                        uploadDir = device.getDefaultDir(2);
                        break;
                    case 3:
                        uploadDir = device.getDefaultDir(4);
                        break;
                    case 4:
                        uploadDir = device.getDefaultDir(3);
                        break;
                    case 5:
                        uploadDir = device.getDefaultDir(1);
                        break;
                    default:
                        uploadDir = device.getDefaultDir(0);
                        break;
                }
            } else {
                uploadDir = remoteDir;
            }
        }
        return uploadDir;
    }


    /**
     * 标签
     */
    private  void setTags(List<MyTagInfo> tagList) {
        this.tagList = tagList;
        // New lists on every call drop earlier tags. A null tagList leaves both lists empty and
        // restores the default label.
        tagNames = new ArrayList<>();
        tagIds = new ArrayList<>();
        if (tagList != null) {
            for (MyTagInfo t : tagList) {
                tagNames.add(t.name);
                tagIds.add(String.valueOf(t.tagid));
            }
            // Example: three tags give the label "3个标签".
            tvAddTag.setText(String.format("%d个标签", tagList.size()));
        } else {
            tvAddTag.setText("打个标签");
        }
    }


    @z
    private String getPageTitle() {
        String title;
        // Uses the same type numbers as onCreate. Type 25 and unknown types get the generic
        // select-file title.
        switch (selectType) {
            case 21:
                title = "选择图片";
                break;
            case 22:
                title = "选择视频";
                break;
            case 23:
                title = "选择文档";
                break;
            case 24:
                title = "选择音乐";
                break;
            case 31:
                title = "添加到玩客云";
                break;
            default:
                title = getString(R.string.cloud_select_file);
                break;
        }
        return title;
    }

    @z
    private String getRemoteDirText() {
        // Example: remoteDir "/photos" shows "上传到：/photos".
        return TextUtils.isEmpty(remoteDir) ? "上传到：[未选择目录]" : "上传到：" + remoteDir;
    }
    @Override
    public void updateTabCounts(int unupload, int nouse, int total) {
        try {
            tabsUploadStateBar.a(0).a(String.format("未上传(%d)", unupload));
            tabsUploadStateBar.a(1).a(String.format("全部(%d)", total));
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

    public void submitUploadTasks(List<File> select) {
        // Returns as soon as the worker thread starts, so the message below is posted before the
        // tasks are queued.
        uploadFiles(select);
        SnackBarMessage message = new SnackBarMessage("已添加上传任务", "点击查看进度",
                new SnackBarMessage.ActionClickListener() {
                    @Override
                    public void onActionClick(View v, SnackBarManager.SnackBarListener listener) {
                        // Uses the listener's activity, not this one, because this activity has
                        // already finished by the time the action is tapped.
                        TaskListActivity.launch(listener.getActivity(), 0);
                    }
                });
        message.gravity = Gravity.CENTER;
        // The message goes out on the default EventBus instead of being shown here.
        EventBus.getDefault().post(message);
        MainActivity.start(activity);
        // Opens MainActivity, then closes this screen with the slide-out for every type.
        finishWithAnimation();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void updateSelection(List<File> mSelectFile, int totalSize) {
        // The fragment's list is stored as given, and null counts as zero selected.
        selectedFiles = mSelectFile;
        selectSize = selectedFiles != null ? selectedFiles.size() : 0;
        XLLog.e(TAG, "setSelectFile mSelectSize : " + selectSize);
        tvDone.setText("选好了 (" + selectSize + ")");
        tvSelectRemoteCapacity.setText(getString(R.string.rest_capacity, FileSizeUtil.formatSize(DeviceManager.getInstance().getAvailableSpace(false),2)));
        // Both texts are reset to gray first, so a red warning from an earlier over-capacity
        // selection does not stay.
        tvSelectRemoteCapacity.setTextColor(getResources().getColor(R.color.fm_bar_text_color_gray));
        tvSelectFileSize.setTextColor(getResources().getColor(R.color.fm_bar_text_color_gray));
        if (selectSize > 0) {
            long sizeOfFiles = 0;
            if (selectedFiles != null) {
                for (File f : selectedFiles) {
                    // Adds up File.length(); a file that no longer exists adds 0.
                    sizeOfFiles += f.length();
                }
            }

            tvSelectFileSize.setText("，本次上传" + FileSizeUtil.formatSize(sizeOfFiles, 2));
            // Example: 3 GB selected with 2 GB free disables Done, turns both texts red and shows
            // the toast once. Later updates that still exceed free space show no toast until a
            // selection fits again.
            if (sizeOfFiles > DeviceManager.getInstance().getAvailableSpace(false)) {
                tvDone.setEnabled(false);
                tvSelectRemoteCapacity.setTextColor(0xFFFF0000);
                tvSelectFileSize.setTextColor(0xFFFF0000);
                if (canShowNoSpaceTip) {
                    canShowNoSpaceTip = false;
                    ToastUtil2.showLong("玩客云可用空间不足");
                }
            } else {
                tvDone.setEnabled(true);
                canShowNoSpaceTip = true;
            }


            // Example: type 22 with 3 of 10 selected shows "已选择3项，共10项". Type 25 leaves out the
            // total, and type 31 keeps the page title.
            switch (selectType) {
                case 31:
                    tvSelectTitle.setText(getPageTitle());
                    break;
                case 21:
                    tvSelectTitle.setText(String.format("已选择%1$d张，共%2$d张", selectSize, totalSize));
                    break;
                case 25:
                    tvSelectTitle.setText(String.format("已选择%1$d项", selectSize));
                    break;
                default:
                    tvSelectTitle.setText(String.format("已选择%1$d项，共%2$d项", selectSize, totalSize));
                    break;
            }
        } else {
            tvSelectFileSize.setText("");
            // canShowNoSpaceTip is not reset here, so clearing the selection after an overflow
            // keeps the toast suppressed.
            tvDone.setEnabled(false);
            tvSelectTitle.setText(getPageTitle());
        }
        // The bottom bar is hidden only for type 25 when the fragment reports no files at all.
        if (totalSize == 0 && selectType == 25) {
            llUploadBottomBar.setVisibility(View.GONE);
        } else {
            llUploadBottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRightTitle(String right) {
        // Lets the fragment replace the select-all label, for example after it changes the
        // selection.
        tvRightTitle.setText(right);
    }

    @Override
    public void setSelectTitle(String title) {
        tvSelectTitle.setText(title);
    }

}
