/*
 * Lets the user browse the device's partitions and folders and choose a directory. The choice is
 * either returned to the caller or used as the target of an upload of a local file. A depth
 * counter tracks the position: 0 is the partition list or root listing, 1 a partition, and higher
 * values are subfolders. Depth is derived from how many path segments a path has compared with
 * rootDepth. loadPartitions and loadDir replace the shared files list and refresh the adapter, and
 * loadDir changes currentDir, depth and the titles only after a successful query. Going back,
 * creating a folder and selecting all branch on depth, and creating or selecting at the root is
 * refused.
 */
package com.welnora.minecloud.ui.storage.fmgr.extpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Deprecated
public class SelectRemoteDirActivity extends BaseActivity {

    /**
     * TYPE_SELECT returns the chosen directory as the activity result, while TYPE_UPLOAD queues
     * local_file_path for upload into it.
     */
    public static final int TYPE_SELECT = 0;
    public static final int TYPE_UPLOAD = 1;
    /**
     * Looked up when the class loads, so the application instance must already exist by then.
     */
    private static final String ROOT_TITLE = AppApplication.getInstance().getString(R.string.cloud_root_menu);
    private static final String DISCONNECTED_MESSAGE = AppApplication.getInstance().getString(R.string.device_disconnected_plz_connect_first);

    /**
     * Time of the last back action that was handled, used to ignore back presses that come within
     * 100 ms of it.
     */
    private long lastBackTime;
    private int type;
    private String localFilePath;
    private String defaultDir;

    private Button backButton;
    private TextView titleView;

    private TextView cancelButton;
    private ListView listView;
    private TextView newFolderButton;
    private TextView pathView;
    private TextView selectButton;

    private List<DiskFile> files;
    private BaseAdapter adapter;

    /**
     * The segment count at partition level, taken from DiskFileUtil. titleOf, nameOf and depthOf
     * all measure paths against it.
     */
    private int rootDepth; // 根目录的层级
    private int depth; // 记录当前目录的层级，0代表未加载分区列表
    /**
     * Holds null before anything has loaded and "" while the partition list is shown.
     */
    private String currentDir; // 当前目录路径

    /**
     * Created on first use and reused for later folder creations.
     */
    private NewFolderDialog mkdirDialog;

    public static void start(Activity activity, int type, String localFilePath, String defaultDir,
                             int requestCode) {
        // These extra keys must match the ones readIntent reads back.
        Intent intent = new Intent(activity, SelectRemoteDirActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("local_file_path", localFilePath);
        intent.putExtra("default_dir", defaultDir);
        activity.startActivityForResult(intent, requestCode);

    }

    private String titleOf(String dir) {
        // A path with fewer segments than rootDepth counts as the root. With rootDepth 3, "/mnt"
        // splits into two parts and shows the root title, while "/mnt/sda1" has three parts and
        // shows the full path.
        if (TextUtils.isEmpty(dir) || dir.split("/").length < rootDepth) {
            return ROOT_TITLE;
        }
        return dir;
    }

    private String nameOf(String dir) {
        if (TextUtils.isEmpty(dir) || dir.split("/").length < rootDepth) {
            return ROOT_TITLE;
        }
        // Returns only the last segment, so "/mnt/sda1/music" gives "music".
        return new File(dir).getName();
    }

    private void loadDir(final String dir) {
        // The loading indicator is shown before the query, and the callback dismisses it first,
        // whatever the result.
        activity.showLoading(getString(R.string.loading2), true);
        DevQueryDirRequest.queryDir(dir, new DevQueryDirRequest.QueryDirCallback() {
            @Override
            public void onResult(int result, String path, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> children) {
                activity.dismissLoading();

                // On failure the old list, currentDir and depth stay as they were, so the user
                // remains in the previous directory.
                if (result != 0 || children == null) {
                    ToastUtil2.show(R.string.loading_fail);
                    return;
                }

                // The list is cleared only after a successful reply, so a failed query never
                // empties it.
                files.clear();

                // 只保留目录
                for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean b : children) {
                    // Only entries whose attribute flag is 1 are kept, and that value is stored as
                    // the DiskFile type.
                    int type = ResourceUtils.getAttributeFlag(b.attribute, 2);
                    if (type == 1) {
                        // The child path joins the path reported in the reply with the entry name.
                        // The time is multiplied by 1000 so the adapter's Date formatting receives
                        // milliseconds.
                        DiskFile selectableFile = new DiskFile(path + "/" + b.name,
                                b.name,
                                type,
                                b.time * 1000L,
                                b.size,
                                0,
                                b.isSystemFile());
                        files.add(selectableFile);
                    }
                }

                // 排序
                Collections.sort(files, FileSortComparator.createDefault());
                adapter.notifyDataSetChanged();

                // 更新状态
                currentDir = dir;
                depth = depthOf(currentDir);
                titleView.setText(nameOf(currentDir));
                pathView.setText(titleOf(currentDir));

            }
        });
    }

    private int depthOf(String dir) {
        int depth = 0;  // 未加载分区列表
        if (!TextUtils.isEmpty(dir)) {
            // With rootDepth 3, "/mnt/sda1" splits into ["", "mnt", "sda1"], giving 3 + 1 - 3 = 1,
            // the partition level. "/mnt/sda1/music" gives 2. A result of zero or less stays 0.
            int d = dir.split("/").length + 1 - rootDepth;
            if (d > 0) {
                depth = d;
            }
        }
        return depth;
    }

    private void readIntent() {
        // files must exist before setupViews builds the adapter that reads it.
        files = new ArrayList<>();
        type = getIntent().getIntExtra("type", TYPE_SELECT);
        localFilePath = getIntent().getStringExtra("local_file_path");
        // finish() only schedules closing, and onCreate still goes on to bindViews and setupViews.
        if (type == TYPE_UPLOAD && localFilePath == null) {
            ToastUtil2.show(R.string.file_not_exist_before_upload);
            finish();
        }
        defaultDir = getIntent().getStringExtra("default_dir");
    }

    private void bindViews() {
        backButton = ButterKnife.findById(activity, R.id.btn_back);
        titleView = ButterKnife.findById(activity, R.id.tv_title);
        cancelButton = ButterKnife.findById(activity, R.id.tv_cancel);
        listView = ButterKnife.findById(activity, R.id.lv_files_list);
        newFolderButton = ButterKnife.findById(activity, R.id.tv_new_folder);
        selectButton = ButterKnife.findById(activity, R.id.tv_select);
        pathView = ButterKnife.findById(activity, R.id.tv_dir_path);
        // When the list is empty, the empty view is shown in its place.
        listView.setEmptyView(ButterKnife.findById(activity, R.id.ll_empty_view));

        backButton.setOnClickListener(this);
        titleView.setText(ROOT_TITLE);
        pathView.setText(ROOT_TITLE);
        newFolderButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);

        // The confirm button's label depends on the mode.
        if (type == TYPE_UPLOAD) {
            selectButton.setText(R.string.save_at_current_dir);
        } else {
            selectButton.setText(R.string.choose_current_dir);
        }
    }

    private void setupViews() {
        // The adapter must exist before any load, because loadDir and loadPartitions notify it.
        initAdapter();
        // rootDepth must be set before depthOf is called just below.
        rootDepth = DiskFileUtil.getPartitionDepth((ZQBDevice) null);
        // The default dir is used only if it lies at partition level or deeper. Otherwise the
        // partition list is shown.
        if (!TextUtils.isEmpty(defaultDir) && depthOf(defaultDir) > 0) {
            depth = depthOf(defaultDir);
            currentDir = defaultDir;
            titleView.setText(nameOf(currentDir));
            loadDir(currentDir);
        } else {
            depth = 0;
            currentDir = null;
            loadPartitions();
        }
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files != null ? files.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_dir_info, null);
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_file_name);
                    holder.info = (TextView) convertView.findViewById(R.id.tv_file_info);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                DiskFile diskFile = files.get(position);
                // Partitions show their name with the label and used/capacity. Folders show their
                // modification time.
                if (diskFile instanceof DiskPartition) {
                    holder.icon.setImageResource(R.drawable.query_dir_disk);
                    holder.name.setText(diskFile.getName() + "(" + ((DiskPartition) diskFile).getLabel() + ")");

                    String used = StorageInfo.formatSizeWithPrecision(((DiskPartition) diskFile).getUsed(), 2);
                    String capacity = StorageInfo.formatSizeWithPrecision(((DiskPartition) diskFile).getCapacity(), 2);
                    holder.info.setText(used + "/" + capacity);
                } else {
                    holder.icon.setImageResource(R.drawable.query_dir_folder);
                    // Locale.ENGLISH keeps the date text the same whatever the device language is.
                    String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(new Date(diskFile.lastModified()));
                    holder.info.setText(date);
                    holder.name.setText(diskFile.getName());
                }

                return convertView;
            }

            class ViewHolder {
                ImageView icon;
                TextView name;
                TextView info;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiskFile file = files.get(position);
                // Partitions and folders are both opened by path, going down one level.
                loadDir(file.getPath());
            }
        });
    }

    private void showMkdirDialog() {
        if (mkdirDialog == null) {
            mkdirDialog = new NewFolderDialog(
                    activity,
                    new NewFolderDialog.OnFolderCreatedListener() {

                        @Override
                        public void onFolderCreated(int result, String devId, String partition) {
                            if (result == 0) {
                                ToastUtil2.show(R.string.mkdir_success);
                                // Reloads the directory the dialog reports, so the new folder
                                // shows up in the list.
                                loadDir(partition);
                            } else {
                                ToastUtil2.show(R.string.mkdir_fail);
                            }

                        }
                    }
            );
        }
        // The parent is set before showing so the folder is created inside currentDir.
        mkdirDialog.showWithParent(currentDir);
        mkdirDialog.show();
    }

    private void goBack() {
        // Back presses within 100 ms of the last handled one are ignored.
        if (System.currentTimeMillis() - lastBackTime > 100) {
            // Depth 0 leaves the screen and depth 1 returns to the partition list. Deeper levels
            // load the parent by cutting at the last slash, so "/mnt/sda1/music" becomes
            // "/mnt/sda1".
            if (depth < 1) {
                finish();
            } else if (depth == 1) {
                loadPartitions();
            } else {
                loadDir(currentDir.substring(0, currentDir.lastIndexOf("/")));
            }
            // The timestamp is taken after the branch, even though loadDir finishes later.
            lastBackTime = System.currentTimeMillis();
        }
    }

    private void loadPartitions() {
        if (DeviceManager.getInstance().getCurrentDevice() != null) {
            List<DiskPartition> partitions = PartitionManager.getInstance().getUsablePartitions();
            // With no usable partitions, the device root is queried with an empty path instead.
            if (partitions == null || partitions.size() == 0) {
                loadDir("");
            } else {
                // 分区
                files.clear();
                for (DiskPartition i : partitions) {
                    files.add(i);
                }
                adapter.notifyDataSetChanged();
                // 更新状态
                currentDir = "";
                depth = depthOf(currentDir);
                titleView.setText(nameOf(currentDir));
                pathView.setText(titleOf(currentDir));
            }
        } else {
            // With no current device only a toast is shown, and the list and state stay as they
            // were.
            ToastUtil2.showToast(getString(R.string.get_device_info_fail_plz_try_later));
        }

    }

    private void reset() {
        files.clear();
        adapter.notifyDataSetChanged();
        depth = 0;
        currentDir = null;
        titleView.setText(ROOT_TITLE);
        pathView.setText(ROOT_TITLE);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_new_folder:
                // Folders cannot be created in the partition list.
                if (depth < 1) {
                    ToastUtil2.show(R.string.mkdir_not_supported_at_root);
                } else {
                    showMkdirDialog();
                }
                break;
            case R.id.tv_select:
                if (depth < 1) {
                    ToastUtil2.show(R.string.operation_not_supported_at_root);
                } else {
                    if (type == TYPE_UPLOAD) {
                        // The task targets the current device and currentDir. The screen switches
                        // to the disk manager only if addTask accepts the task, and otherwise
                        // stays open.
                        UploadTaskInfo taskInfo = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getDeviceId(), localFilePath, currentDir);
                        boolean result = UploadManager.getInstance().addTask(taskInfo);
                        if (result) {
                            MainActivity.openDiskManager(activity, "", "");
                            finish();
                        }
                    } else {
                        Intent intent = new Intent();
                        // The caller reads the chosen path under "selectedDir".
                        intent.putExtra("selectedDir", currentDir);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_select_remote_dir);

        // The order matters: readIntent sets type and files, bindViews needs type for the button
        // label, and setupViews needs the bound views.
        readIntent();
        bindViews();
        setupViews();

    }
}
