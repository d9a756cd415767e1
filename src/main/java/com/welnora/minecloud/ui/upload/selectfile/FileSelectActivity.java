/*
 * Screen where the user picks local files of one kind and queues them for upload to the current
 * device. onCreate reads the select type, bucket and remote directory from the intent, binds the
 * views and loads the matching content fragment; the selection then arrives through setSelectFiles
 * and updateTabCounts. The done button checks the network, the device and its partitions, then
 * opens the tag screen, whose result stores the tags and may call upload. upload checks free
 * space, queues tasks on a worker thread with each file's target directory and disk and partition
 * serials, then returns to the main screen. selectedFiles, remoteDir and the tag lists are shared
 * between the UI thread and that worker.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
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
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.DevGetTagListRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTagManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.manager.snackbar.SnackBarManager;
import com.welnora.minecloud.manager.snackbar.SnackBarMessage;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.storage.fmgr.extpage.SelectRemoteDirActivity;
import com.welnora.minecloud.ui.storage.tag.CreateTagActivity;
import com.welnora.minecloud.ui.upload.tasklist.TaskListActivity;
import com.welnora.minecloud.util.CursorAnimUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.SelectFileCallback;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 文件选择
 */
public class FileSelectActivity extends BaseActivity implements View.OnClickListener, SelectFileCallback {

    /**
     * Request codes kept distinct so onActivityResult can tell the directory picker from the tag
     * screen; any other code is passed on to the content fragment.
     */
    private static final int REQUEST_SELECT_DIR = 0x1001;
    private static final int REQUEST_TAGS = 0x1002;
    /**
     * Intent extra keys written by start and read back in onCreate.
     */
    public static final String EXTRA_SELECT_TYPE = "SELECT_TYPE";
    public static final String EXTRA_SELECT_BUCKET = "SELECT_BUCKET";
    public static final String EXTRA_REMOTE_DIR = "REMOTE_DIR";
    private final String TAG = FileSelectActivity.class.getSimpleName();

    private TextView backButton;

    private TextView titleView;

    private TextView selectTitleView;

    private TextView rightTitleView;

    private TextView remoteDirView;

    private TextView addTagView;

    private TextView doneView;

    private TextView remoteCapacityView;

    private TextView fileSizeView;

    private View bottomBar;

    private RelativeLayout uploadStateBar;

    private TabLayout uploadTabs;

    private View tabCursorView;

    /**
     * Set from the intent; the code maps 21, 22, 23, 24 and 31 to specific fragments and titles,
     * and any other value to the all-files fragment and the generic title.
     */
    private int selectType;

    private String bucketId;

    /**
     * Target directory chosen by the user; when empty, each file's directory comes from its type
     * in resolveDefaultDir. It is also read on the upload worker thread.
     */
    private String remoteDir;

    private FragmentManager fragmentManager;
    private SelectFileBaseFragment contentFragment;
    /**
     * Package-private so UploadConfirmListener can upload the current selection; each
     * setSelectFiles call replaces the whole list.
     */
    List<File> selectedFiles;
    private int selectSize;
    /**
     * tagNames and tagIds are index-aligned copies of tagList built in onTagsLoaded; both stay
     * null until a tag result arrives.
     */
    private List<DevGetTagListRequest.MyResponse.MyTagInfo> tagList;
    private List<String> tagNames;
    private List<String> tagIds;

    /**
     * Returns null when the file or the current device is null. A non-empty remoteDir wins for
     * every file; otherwise the file name's type picks the argument to getDefaultDir. For example,
     * a name that FileTypeUtil reports as TYPE_MUSIC asks for getDefaultDir(4), and unlisted types
     * use 0.
     */
    private String resolveDefaultDir(File file) {
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        String dir = null;

        if (file != null && device != null) {
            if (TextUtils.isEmpty(remoteDir)) {
                String fileName = file.getName();
                int fileType = FileTypeUtil.getFileType(fileName);
                switch (fileType) {
                    case FileTypeUtil.TYPE_VIDEO:
                        dir = device.getDefaultDir(2);
                        break;
                    case FileTypeUtil.TYPE_MUSIC:
                        dir = device.getDefaultDir(4);
                        break;
                    case FileTypeUtil.TYPE_DOC:
                        dir = device.getDefaultDir(3);
                        break;
                    case FileTypeUtil.TYPE_PICTURE:
                        dir = device.getDefaultDir(1);
                        break;
                    default:
                        dir = device.getDefaultDir(0);
                }
            } else {
                dir = remoteDir;
            }
        }

        return dir;
    }

    /**
     * Overload that launches with request code 0.
     */
    public static void start(Activity activity, int type, String bucketId, String remoteDir) {
        start(activity, type, bucketId, remoteDir, 0);
    }

    public static void start(Activity activity, int type, String bucketId, String remoteDir, int returnCode) {
        Intent intent = new Intent(activity, FileSelectActivity.class);
        intent.putExtra(EXTRA_SELECT_TYPE, type);
        intent.putExtra(EXTRA_SELECT_BUCKET, bucketId);
        intent.putExtra(EXTRA_REMOTE_DIR, remoteDir);
        activity.startActivityForResult(intent, returnCode);
        // Type 21 opens without the bottom-in animation, which matches finish, where the
        // bottom-out animation is skipped for the same type.
        if (type != 21) {
            activity.overridePendingTransition(R.anim.activity_bottom_in, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        // Without extras there is no select type to work from, so the screen logs and closes at
        // once.
        if (getIntent() != null && getIntent().getExtras() != null) {
            selectType = getIntent().getExtras().getInt(EXTRA_SELECT_TYPE);
            bucketId = getIntent().getExtras().getString(EXTRA_SELECT_BUCKET);
            remoteDir = getIntent().getExtras().getString(EXTRA_REMOTE_DIR);
            XLLog.info(TAG, "onCreate mType : " + selectType + " , mBucketId : " + bucketId);
            // Views are bound before the fragment is attached, and initViews itself calls
            // setSelectFiles, which writes to doneView and the other views.
            initViews();
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Only types 21 and 22 pass the bucket id on. Type 25, for example, is not listed and
            // gets the all-files fragment.
            switch (selectType) {
                case 21:
                    contentFragment = SelectFilePhotoFragment.newInstance(bucketId);
                    break;
                case 22:
                    contentFragment = SelectFileVideoFragment.newInstance(bucketId);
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
            // replace swaps out any fragment already in R.id.content instead of stacking a new one
            // on top of it.
            ft.replace(R.id.content, contentFragment);
            ft.commit();
        } else {
            XLLog.warn(TAG, "getIntent() == null || getIntent().getExtras() == null");
            finish();
        }
    }

    /**
     * Arms the low-space toast. It is cleared when the toast shows and set again once the
     * selection fits, so the toast appears once per shortage and not on every change to the
     * selection.
     */
    private boolean freeSpaceAlerted = true;

    private void initViews() {
        backButton = (TextView) ButterKnife.findById(activity, R.id.btn_back);
        titleView = (TextView) ButterKnife.findById(activity, R.id.tv_title);
        selectTitleView = (TextView) ButterKnife.findById(activity, R.id.tv_select_title);
        rightTitleView = (TextView) ButterKnife.findById(activity, R.id.tv_right_title);
        remoteDirView = (TextView) ButterKnife.findById(activity, R.id.tv_select_remote_dir);
        addTagView = (TextView) ButterKnife.findById(activity, R.id.tv_add_tag);
        doneView = (TextView) ButterKnife.findById(activity, R.id.tv_done);
        remoteCapacityView = (TextView) ButterKnife.findById(activity, R.id.tv_select_remote_capacity);
        fileSizeView = (TextView) ButterKnife.findById(activity, R.id.tv_select_file_size);
        bottomBar = ButterKnife.findById(activity, R.id.ll_upload_bottom_bar);

        backButton.setOnClickListener(this);
        rightTitleView.setOnClickListener(this);
        remoteDirView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        addTagView.setOnClickListener(this);

        titleView.setText(getTitleText());
        // Starts at zero selected; the setSelectFiles call at the end of this method refreshes the
        // rest.
        selectTitleView.setText(String.format(getString(R.string.has_select_num), 0));
        rightTitleView.setText(getString(R.string.cloud_all_select));
        remoteDirView.setText(getRemoteDirText());

        uploadStateBar = (RelativeLayout) ButterKnife.findById(activity, R.id.rl_upload_state_bar);
        uploadTabs = (TabLayout) ButterKnife.findById(activity, R.id.tabs_upload_state_bar);
        tabCursorView = ButterKnife.findById(activity, R.id.viewpager_cursor);

        // Only types 21 and 22 show the two upload-state tabs: the not-uploaded tab is added
        // selected, and the all tab comes after it.
        switch (selectType) {
            case 21:
            case 22:
                uploadStateBar.setVisibility(View.VISIBLE);
                TabLayout.Tab tabNotUploaded = uploadTabs.newTab();
                tabNotUploaded.setText(getString(R.string.upload_not_yet));
                TabLayout.Tab tabAll = uploadTabs.newTab();
                tabAll.setText(getString(R.string.upload_tab_all));
                uploadTabs.addTab(tabNotUploaded, true);
                uploadTabs.addTab(tabAll, false);
                uploadTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Slides the cursor view under the chosen tab and passes the position to
                        // the fragment, but only while the fragment is attached.
                        CursorAnimUtil.moveCursor(activity, tabCursorView, 2, tab.getPosition(), 0.0F);
                        if (contentFragment != null && contentFragment.isAdded()) {
                            contentFragment.onPageSelected(tab.getPosition());
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });
                uploadTabs.setScrollPosition(0, 0.0f, true);

                // Whenever a layout leaves the cursor's new left edge at 0, the cursor is placed
                // under the selected tab again, so its position survives relayouts.
                tabCursorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                        if (i == 0) {
                            CursorAnimUtil.moveCursor(activity, tabCursorView, 2, uploadTabs.getSelectedTabPosition(), 0.0F);
                        }

                    }
                });

                break;
            default:
                uploadStateBar.setVisibility(View.GONE);
                break;
        }

        // Resets the selection UI: the done button is disabled, the size label is cleared and the
        // free capacity is shown.
        setSelectFiles(null, 0);
    }

    @NonNull
    private String getTitleText() {
        String title;
        switch (selectType) {
            case 22:
                title = getString(R.string.cloud_select_file_video);
                break;
            case 21:
                title = getString(R.string.cloud_select_file_photo);
                break;
            case 24:
                title = getString(R.string.cloud_select_file_music);
                break;
            case 23:
                title = getString(R.string.cloud_select_file_doc);
                break;
            case 31:
                title = getString(R.string.cloud_select_file_receive);
                break;
            default:
                title = getString(R.string.cloud_select_file);
                break;
        }
        return title;
    }

    /**
     * Opens the tag screen with the current tagList; its result comes back in onActivityResult
     * under REQUEST_TAGS.
     */
    final void openCreateTag() {
      CreateTagActivity.launchForResult(activity, tagList, REQUEST_TAGS);
    }

    private void startUploadSelected() {
        // Uploads the current selection, or shows a toast and skips upload when nothing is
        // selected.
        if (selectedFiles != null && selectedFiles.size() > 0) {
            upload(selectedFiles);
        } else {
            ToastUtil2.show(getString(R.string.tips_not_select_upload_file));
        }
    }

    @NonNull
    private String getRemoteDirText() {
        // Fills the same upload-to format with either a not-selected placeholder or the chosen
        // path.
        return TextUtils.isEmpty(remoteDir) ? String.format(getString(R.string.upload_to_dir),
                getString(R.string.not_select_upload_dir)) : String.format(getString(R.string.upload_to_dir), remoteDir);
    }

    @Override
    public void updateTabCounts(int selectedCount, int textAll, int batchCount) {
        try {
            TabLayout.Tab tab = uploadTabs.getTabAt(0);
            if (tab != null) {
                tab.setText(String.format(getString(R.string.upload_not_yet_num), selectedCount));
            }

            tab = uploadTabs.getTabAt(1);
            if (tab != null) {
                tab.setText(String.format(getString(R.string.upload_tab_all_num), batchCount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null or empty list, so upload refuses an empty selection. Otherwise it
     * sums the file lengths, for example three files of 1,000,000 bytes give 3,000,000, and passes
     * the sum to the device's getDefaultDir. A non-empty defaultDir counts as enough space, and a
     * missing device counts as not enough.
     */
    private boolean hasEnoughSpace(List<File> files) {
        if (files == null || files.isEmpty()) {
            return false;
        } else {
            long totalSize = 0;
            for (File file : files) {
                totalSize += file.length();
            }
            ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
            return device != null && !TextUtils.isEmpty(device.getDefaultDir(-1, false, totalSize).defaultDir);
        }
    }

    /**
     * Does nothing for a null or empty list. Task creation runs on the thread pool, so the caller
     * returns before any task is queued.
     */
    private void submitUploadTasks(final List<File> files) {
        if (files != null && !files.isEmpty()) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // A single timestamp serves as the batch id for every task created in this
                    // run.
                    final long batchId = System.currentTimeMillis();

                    // small selections are queued in one call, large ones task by task
                    if (files.size() <= 50) {
                        // For example, 50 files make one addTasks call holding up to 50 tasks,
                        // while 51 files make 51 separate addTasksWithFlag calls.
                        List<UploadTaskInfo> taskList = new LinkedList<>();
                        for (File file : files) {
                            // Each file resolves its own directory, and the disk and partition
                            // serials are then looked up from that directory's path.
                            String remoteDirPath = resolveDefaultDir(file);

                            UploadTaskInfo task = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getDeviceId(), file.getAbsolutePath(), remoteDirPath,
                                    findDiskSn(remoteDirPath), findPartitionSn(remoteDirPath));

                            // createUploadTask may return null; such files are skipped with no tag
                            // entry and no message.
                            if (task != null) {
                                taskList.add(task);
                                UploadTagManager.getInstance().createTask(task.getTaskId(), tagNames, tagIds, batchId);
                            }
                        }
                        UploadManager.getInstance().addTasks(taskList);

                    } else {
                        for (File file : files) {
                            String remoteDirPath = resolveDefaultDir(file);
                            //将本地路径和target路径作为task信息添加进去
                            UploadTaskInfo task = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getDeviceId(), file.getAbsolutePath(), remoteDirPath,
                                    findDiskSn(remoteDirPath), findPartitionSn(remoteDirPath));
                            if (task != null) {
                                List<UploadTaskInfo> taskList = new LinkedList<>();
                                taskList.add(task);
                                UploadManager.getInstance().addTasksWithFlag(taskList, true);
                                UploadTagManager.getInstance().createTask(task.getTaskId(), tagNames, tagIds, batchId);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the disk serial of the first usable partition whose path prefixes targetPath; for
     * example, '/mnt/sda1/Video' matches a partition at '/mnt/sda1'. It returns null for an empty
     * path, a null partition list or no match. When several paths prefix the target, the earlier
     * one in the list wins.
     */
    private String findDiskSn(String targetPath) {
        String sn = null;
        List<DiskPartition> partitions = PartitionManager.getInstance().getUsablePartitions();
        if (!TextUtils.isEmpty(targetPath) && partitions != null) {
            for (DiskPartition partition : partitions) {
                if (targetPath.startsWith(partition.getPath())) {
                    sn = partition.getDiskSn();
                    break;
                }
            }
        }
        return sn;
    }

    /**
     * Same prefix search as findDiskSn, but it returns the partition serial.
     */
    private String findPartitionSn(String targetPath) {
        String sn = null;
        List<DiskPartition> partitions = PartitionManager.getInstance().getUsablePartitions();
        if (!TextUtils.isEmpty(targetPath) && partitions != null) {
            for (DiskPartition partition : partitions) {
                if (targetPath.startsWith(partition.getPath())) {
                    sn = partition.getPartitionSn();
                    break;
                }
            }
        }
        return sn;
    }

    /**
     * Called from the confirm listeners and onActivityResult. If the space check fails, nothing is
     * queued and an alert shows. If it passes, tasks are queued in the background while this
     * thread posts a snackbar event, opens MainActivity and closes this screen.
     */
    public void upload(final List<File> files) {

        if (hasEnoughSpace(files)) {

            submitUploadTasks(files);

            // The snackbar action opens the task list from whichever activity hosts the snackbar,
            // because this screen is finished right after posting.
            final SnackBarMessage message = new SnackBarMessage(getString(R.string.tips_upload_task_add), getString(R.string.click_to_show_schedule), new SnackBarMessage.OnActionClickListener() {
                @Override
                public void onAction(View v, SnackBarManager.SnackBarHost snackbar) {
                    TaskListActivity.start(snackbar.getHostActivity(), 0);
                }
            });
            message.displayType = 17;
            EventBus.getDefault().post(message);

            MainActivity.start(activity);

            finishWithBottomOut();
        } else {
            ToastUtil2.showAlert(R.string.upload_fail);
        }
    }

    private void finishWithBottomOut() {
        // Calls super.finish directly, because the overridden finish calls back into this method
        // for every type except 21 and would never return.
        FileSelectActivity.super.finish();
        overridePendingTransition(0, R.anim.activity_bottom_out);
    }

    @Override
    public void setSelectFiles(List<File> files, int totalSize) {
        selectedFiles = files;
        selectSize = selectedFiles != null ? selectedFiles.size() : 0;
        XLLog.e(TAG, "setSelectFile mSelectSize : " + selectSize);
        doneView.setText(String.format(getString(R.string.upload_has_select_over), selectSize));

        String cloudFreeSize = StorageInfo.formatSizeWithPrecision(
                PartitionManager.getInstance().getAvailableSpace(false),
                2);
        remoteCapacityView.setText(getString(R.string.rest_capacity, cloudFreeSize));
        remoteCapacityView.setTextColor(getResources().getColor(R.color.fm_bar_text_color_gray));
        fileSizeView.setTextColor(getResources().getColor(R.color.fm_bar_text_color_gray));
        // For example, two files of 600 MB against 1 GB free exceed the space, so done is disabled
        // and both size labels turn red.
        if (selectSize > 0) {
            long size = 0;
            if (selectedFiles != null) {
                for (File file : selectedFiles
                        ) {
                    size += file.length();
                }
            }
            fileSizeView.setText(String.format(getString(R.string.upload_files_size), StorageInfo.formatSizeWithPrecision(size, 2)));
            if (size > PartitionManager.getInstance().getAvailableSpace(false)) {
                doneView.setEnabled(false);
                remoteCapacityView.setTextColor(Color.RED);
                fileSizeView.setTextColor(Color.RED);
                if (freeSpaceAlerted) {
                    freeSpaceAlerted = false;
                    ToastUtil2.showAlert(getString(R.string.lack_of_free_space));
                }
            } else {
                doneView.setEnabled(true);
                freeSpaceAlerted = true;
            }

            // Type 31 keeps the plain title, types 21 and 25 use their own counted formats, and
            // all other types use the default counted format.
            switch (selectType) {
                case 21:
                    selectTitleView.setText(String.format(getString(R.string.upload_select_title_photo), selectSize));
                    break;
                case 31:
                    selectTitleView.setText(getTitleText());
                    break;
                case 25:
                    selectTitleView.setText(String.format(getString(R.string.upload_select_title_other), selectSize));
                    break;
                default:
                    selectTitleView.setText(String.format(getString(R.string.upload_select_title_default), selectSize));
                    break;
            }
        } else {
            // With nothing selected the done button stays disabled, whatever the free space.
            fileSizeView.setText("");
            doneView.setEnabled(false);
            selectTitleView.setText(getTitleText());
        }

        // The bottom bar is hidden only for type 25 when totalSize is 0; type 25 with a totalSize
        // of 3, for example, keeps it visible.
        if (totalSize == 0 && selectType == 25) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRightTitle(String title) {
        rightTitleView.setText(title);
    }

    @Override
    public void setSelectTitle(String title) {
        selectTitleView.setText(title);
    }

    @Override
    public void finish() {
        if (selectType != 21) {
            finishWithBottomOut();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored, including those meant for the
        // fragment.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_SELECT_DIR) {
                // A chosen directory overrides the per-type defaults in resolveDefaultDir for
                // every file in later uploads.
                remoteDir = data.getStringExtra("selectedDir");
                remoteDirView.setText(getRemoteDirText());
            } else if (requestCode == REQUEST_TAGS) {
                try {
                    // Any exception here, including one from reading the tags extra as a list, is
                    // printed and skips the upload check.
                    onTagsLoaded((List) data.getSerializableExtra("tags"));
                    // The tag screen reports whether its upload button was pressed, and only then
                    // is the current selection uploaded.
                    if (data.getBooleanExtra("clickUploadBtn", false)) {
                        upload(selectedFiles);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                contentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Rebuilds tagNames and tagIds from scratch so they stay aligned with tagList; for example,
     * tags with ids 7 and 9 give tagIds '7' and '9'. A null list leaves both lists empty and
     * restores the add-tag prompt.
     */
    private void onTagsLoaded(List<DevGetTagListRequest.MyResponse.MyTagInfo> tags) {
        tagList = tags;
        tagNames = new ArrayList<>();
        tagIds = new ArrayList<>();
        if (tags != null) {
            for (DevGetTagListRequest.MyResponse.MyTagInfo tagInfo : tags) {
                tagNames.add(tagInfo.name);
                tagIds.add(String.valueOf(tagInfo.tagid));
            }
            addTagView.setText(String.format(getString(R.string.num_upload_tag), tags.size()));
        } else {
            addTagView.setText(getString(R.string.to_add_tag_2));
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment sees the back press first; the activity handles it only when the fragment
        // returns false or no fragment exists.
        if (contentFragment == null || !contentFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.tv_right_title:
                // The right title's action is handled entirely by the fragment.
                contentFragment.refreshSelection();
                break;
            case R.id.tv_select_remote_dir:
                // The picked directory comes back under REQUEST_SELECT_DIR and updates remoteDir.
                SelectRemoteDirActivity.start(activity, 0, "", "", REQUEST_SELECT_DIR);
                break;
            case R.id.tv_add_tag:
                openCreateTag();
                break;
            case R.id.tv_done:
                // Done does not upload directly. After the network and device checks and a
                // partition fetch, it opens the tag screen, and the upload runs when that screen
                // returns with clickUploadBtn set.
                if (!WirelessUtils.isActiveNetworkConnected(AppApplication.getInstance())) {
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_no_net));
                    break;
                }
                if (!UrlConstantsDevice.isAnyConnected()) {
                    ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_device_offline));
                    break;
                }
                showDefaultLoading();
                // The loading shown just before is dismissed in the callback whatever the result.
                // A non-zero errno or a null or empty list is reported as no usable disk.
                DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
                    @Override
                    public void onResult(int errno, List<DiskPartition> list) {
                        dismissLoading();
                        if (errno == 0 && list != null && list.size() > 0) {
                            openCreateTag();
                        } else {
                            ToastUtil2.show(AppApplication.getInstance().getString(R.string.tips_device_no_disk));
                        }
                    }
                });

                break;
        }
    }
}
