/*
 * Lets the user browse folders on the current device and pick one, either to return it to the
 * caller or to queue an upload of a local file into it. Navigation state is held in currentDir,
 * dirLevel and the shared files list. showPartitions lists disk partitions as the top level,
 * loadDir replaces the list with the subfolders the device returns for a path, and goUp walks back
 * by trimming the last path segment. The ListView adapter reads files directly, so each change is
 * followed by notifyDataSetChanged. onCreate runs readIntentExtras, initViews and initData in that
 * order: the views depend on type, and the data step needs the views and creates the adapter.
 */
package com.welnora.minecloud.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.upload.UploadManager;
import com.welnora.minecloud.device.protocol.upload.UploadTaskInfo;
import com.welnora.minecloud.ui.cloud.diskdir.FileSortComparator;
import com.welnora.minecloud.ui.dialog.NewFolderDialog;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.ToastUtil2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Deprecated
public class SelectRemoteDirActivity extends BaseActivity {

    /**
     * Values of the "type" extra. Only TYPE_UPLOAD is tested, so any other value acts like
     * TYPE_SELECT_DIR.
     */
    public static final int TYPE_SELECT_DIR = 0;//选择目录
    public static final int TYPE_UPLOAD = 1;//上传
    private static final String ROOT_DIR_LABEL = "根目录";
    private static final String DEVICE_OFFLINE_MSG = "设备未连接，请先连接设备";
    private Button btnBack;
    private TextView tvTitle;
    private TextView tvCancel;
    private ListView lvFilesList;
    private TextView tvNewFolder;
    private TextView tvSelect;
    private TextView tvDirPath;
    private List<DiskFile> files;
    private BaseAdapter adapter;
    /**
     * Derived from currentDir by getDirLevel: 0 at the partition list and 1 at a partition root.
     * goUp and onClick branch on it.
     */
    private int dirLevel; //目录深度
    private String currentDir; //当前浏览的目录
    private NewFolderDialog newFolderDialog;
    private int type; // 进入此页面的类型
    private String localFilePath; // 上传文件的时候，带上本地文件路径
    private String defaultDir; //默认打开的目录
    /**
     * Time of the last handled goUp, used to ignore a repeat within 100 ms.
     */
    private long lastBackTime;

    /**
     * 读取intent 参数
     */
    private void readIntentExtras() {
        // Created here because initAdapter, which runs later, reads this list.
        files = new ArrayList<>();
        type = getIntent().getIntExtra("type", 0);
        localFilePath = getIntent().getStringExtra("local_file_path");
        // Upload mode needs a local file path. finish() only schedules the close, so onCreate
        // still continues with the remaining setup.
        if (type == TYPE_UPLOAD && localFilePath == null) {
            ToastUtil2.show("要上传的文件不存在");
            finish();
        }
        defaultDir = getIntent().getStringExtra("default_dir");
    }

    /**
     * Both start overloads put the same three extras and expect a result under requestCode. The
     * Fragment variant delivers that result to the fragment.
     */
    public static void start(Activity activity, int type, String localPath, String defaultDir, int requestCode) {
        Intent intent = new Intent(activity, SelectRemoteDirActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("local_file_path", localPath);
        intent.putExtra("default_dir", defaultDir);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Fragment fragment, int type, String localPath, String defaultDir, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), SelectRemoteDirActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("local_file_path", localPath);
        intent.putExtra("default_dir", defaultDir);
        fragment.startActivityForResult(intent, requestCode);
    }


    /**
     * A path with fewer than three "/"-separated parts shows the root label. "/mnt" splits into ""
     * and "mnt", two parts, so it shows the label; "/mnt/sda1" gives three parts and is shown as
     * is.
     */
    private String getDisplayPath(String path) {
        if (TextUtils.isEmpty(path) || path.split("/").length < 3) {
            return ROOT_DIR_LABEL;
        }
        return path;
    }

    private void initViews() {
        btnBack = (Button) ButterKnife.findById(activity, R.id.btn_back);
        tvTitle = (TextView) ButterKnife.findById(activity, R.id.tv_title);
        tvCancel = (TextView) ButterKnife.findById(activity, R.id.tv_cancel);
        lvFilesList = (ListView) ButterKnife.findById(activity, R.id.lv_files_list);
        tvNewFolder = (TextView) ButterKnife.findById(activity, R.id.tv_new_folder);
        tvSelect = (TextView) ButterKnife.findById(activity, R.id.tv_select);
        tvDirPath = (TextView) ButterKnife.findById(activity, R.id.tv_dir_path);
        lvFilesList.setEmptyView(ButterKnife.findById(activity, R.id.ll_empty_view));
        btnBack.setOnClickListener(this);
        tvTitle.setText(ROOT_DIR_LABEL);
        tvDirPath.setText(ROOT_DIR_LABEL);
        tvNewFolder.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvSelect.setOnClickListener(this);
        // The button text depends on type, so readIntentExtras must run before this.
        if (type == TYPE_UPLOAD) {
            tvSelect.setText("保存到当前目录");
        } else {
            tvSelect.setText("选择当前目录");
        }
    }

    /**
     * 获取文件夹名称
     */
    private String getDirName(String path) {
        // Uses the same root test as getDisplayPath; otherwise returns the last segment, for
        // example "docs" for "/mnt/sda1/docs".
        if (TextUtils.isEmpty(path) || path.split("/").length < 3) {
            return ROOT_DIR_LABEL;
        }
        File file = new File(path);
        return file.getName();
    }

    /**
     * 加载文件目录
     */
    private void loadDir(final String path) {
        // The dialog is dismissed first in the result callback, whether the load succeeded or
        // failed.
        activity.showLoadingDialog("正在加载中", true);
        DevQueryDirRequest.request(path, new DevQueryDirRequest.DirQueryListener() {
            @Override
            public void onResult(int errCode, String devKey, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> result) {
                activity.dismissLoadingDialog();
                if (errCode == 0 && result != null) {
                    files.clear();
                    for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean filelistBean : result) {
                        // An entry is kept only when getBit returns 1 for bit 2 of its attribute.
                        int fileType = FileAttrUtil.getBit(filelistBean.attribute, 2);
                        // 只显示文件夹
                        if (fileType != 1) {
                            continue;
                        }
                        // The child path is devKey, "/" and the entry name. time is multiplied by
                        // 1000, treating it as seconds, to give the millisecond value that
                        // lastModified and Date use.
                        DiskFile diskFile = new DiskFile(devKey + "/" + filelistBean.name,
                                filelistBean.name,
                                fileType,
                                filelistBean.time * 1000L,
                                filelistBean.size,
                                0
                        );
                        files.add(diskFile);
                    }
                    Collections.sort(files, FileSortComparator.getInstance());
                    adapter.notifyDataSetChanged();
                    // currentDir and dirLevel change only after a successful load. On failure, the
                    // previous folder, title and list stay shown.
                    currentDir = path;
                    dirLevel = getDirLevel(currentDir);
                    tvTitle.setText(getDirName(currentDir));
                    tvDirPath.setText(getDisplayPath(currentDir));
                } else {
                    ToastUtil2.show("加载失败");
                }
            }
        });
    }

    /**
     * The level is the split count minus 2, and an empty or null path is 0. For example,
     * "/mnt/sda1" gives 3 - 2 = 1 and "/mnt/sda1/docs" gives 2.
     */
    private int getDirLevel(String path) {
        if (!TextUtils.isEmpty(path)) {
            return path.split("/").length - 2;
        }
        return 0;
    }

    private void initData() {
        initAdapter();
        // With no default dir, or one at level 0 or below, the partition list is shown. Otherwise
        // that dir becomes currentDir before its load finishes, so goUp works from it even if the
        // load fails.
        if (TextUtils.isEmpty(defaultDir) || getDirLevel(defaultDir) <= 0) {
            dirLevel = 0;
            currentDir = null;
            showPartitions();
        } else {
            dirLevel = getDirLevel(defaultDir);
            currentDir = defaultDir;
            tvTitle.setText(getDirName(currentDir));
            loadDir(currentDir);
        }
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // A null list counts as empty.
                return files != null ? files.size() : 0;
            }

            @Override
            public Object getItem(int i) {
                return files.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                ViewHolder viewHolder = null;
                // Rows are inflated once and reuse their ViewHolder through the view tag.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_dir_info, null);
                    viewHolder = new ViewHolder();
                    viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_file_icon);
                    viewHolder.name = (TextView) convertView.findViewById(R.id.tv_file_name);
                    viewHolder.info = (TextView) convertView.findViewById(R.id.tv_file_info);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                DiskFile file = files.get(i);

                // Partitions show their name with the label in parentheses, plus used over
                // capacity formatted by FileSizeUtil. Folders show their name and modification
                // time as yyyy/MM/dd HH:mm.
                if (file instanceof DiskPartition) {
                    viewHolder.icon.setImageResource(R.drawable.query_dir_disk);
                    viewHolder.name.setText(file.getName() + "(" + ((DiskPartition) file).getLabel() + ")");
                    String usedSize = FileSizeUtil.formatSize(((DiskPartition) file).getUsed(), 2);
                    String totalSize = FileSizeUtil.formatSize(((DiskPartition) file).getCapacity(), 2);
                    viewHolder.info.setText(usedSize + "/" + totalSize);
                } else {
                    viewHolder.icon.setImageResource(R.drawable.query_dir_folder);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    String date = sdf.format(new Date(file.lastModified()));
                    viewHolder.info.setText(date);
                    viewHolder.name.setText(file.getName());
                }

                return convertView;
            }

            class ViewHolder {
                ImageView icon;
                TextView name;
                TextView info;
            }
        };
        lvFilesList.setAdapter(adapter);
        lvFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping any entry, whether partition or folder, loads it by its path.
                DiskFile file = files.get(i);
                loadDir(file.getPath());
            }
        });
    }

    /**
     * 新建文件夹
     */
    private void showNewFolderDialog() {
        // The dialog and its callback are created once and reused. The parent dir is set on every
        // show so it follows currentDir. On success, the callback loads the path it is given.
        if (newFolderDialog == null) {
            newFolderDialog = new NewFolderDialog(activity, new NewFolderDialog.NewFolderCallback() {
                @Override
                public void onResult(int errCode, String errorMsg, String path) {
                    if (errCode == 0) {
                        ToastUtil2.show("新建文件夹成功");
                        loadDir(path);
                    } else {
                        ToastUtil2.show("新建文件夹失败");
                    }
                }
            });
        }
        newFolderDialog.setParentDir(currentDir);
        newFolderDialog.show();
    }

    /**
     * 返回上级目录
     */
    private void goUp() {
        // 防抖动
        if (System.currentTimeMillis() - lastBackTime > 100) {
            // Below level 1, which is the partition list, the screen closes. Level 1 rebuilds the
            // partition list locally. Deeper levels load the parent by cutting at the last "/", so
            // "/mnt/sda1/docs" becomes "/mnt/sda1". lastBackTime is updated only when a step runs.
            if (dirLevel < 1) {
                finish();
            } else if (dirLevel == 1) {
                showPartitions();
            } else {
                loadDir(currentDir.substring(0, currentDir.lastIndexOf("/")));
            }
            lastBackTime = System.currentTimeMillis();
        }
    }

    /**
     * 展示当前设备的磁盘列表
     */
    private void showPartitions() {
        // A null device only shows a toast and leaves the list unchanged.
        ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
        if (device != null) {
            List<DiskPartition> partitions = device.getPartitions();
            if (partitions == null || partitions.size() == 0) {
                // With no partitions, the device is asked for "". If that succeeds, loadDir sets
                // currentDir to "" and the level to 0.
                loadDir("");
            } else {
                files.clear();
                for (DiskPartition diskPartition : partitions) {
                    files.add(diskPartition);
                }
                adapter.notifyDataSetChanged();
                // An empty currentDir gives level 0 and the root label for both title and path.
                currentDir = "";
                dirLevel = getDirLevel(currentDir);
                tvTitle.setText(getDirName(currentDir));
                tvDirPath.setText(getDisplayPath(currentDir));
            }
        } else {
            ToastUtil2.show("获取您的设备信息失败，请稍后重试");
        }
    }

    /**
     * reset path to root
     */
    private void resetToRoot() {
        files.clear();
        adapter.notifyDataSetChanged();
        dirLevel = 0;
        currentDir = null;
        tvTitle.setText(ROOT_DIR_LABEL);
        tvDirPath.setText(ROOT_DIR_LABEL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_select_remote_dir);
        readIntentExtras();
        initViews();
        initData();
    }

    @Override
    public void onBackPressed() {
        // The system back key goes up one level instead of closing the screen directly.
        goUp();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                goUp();
                break;
            case R.id.tv_cancel:
                // Closes without setting a result.
                finish();
                break;
            case R.id.tv_new_folder:
                // Level 0 is the partition list, where neither creating a folder nor selecting is
                // allowed.
                if (dirLevel < 1) {
                    ToastUtil2.show("根目录不支持创建文件夹");
                } else {
                    showNewFolderDialog();
                }
                break;
            case R.id.tv_select:
                if (dirLevel < 1) {
                    ToastUtil2.show("根目录不支持此操作");
                } else {
                    if (type == TYPE_UPLOAD) {
                        // Queues an upload of the local file into currentDir on the current
                        // device. Only if addTask accepts the task does it open the disk manager
                        // and close this screen; otherwise the screen stays open.
                        UploadTaskInfo info = UploadTaskInfo.createUploadTask(DeviceManager.getInstance().getCurrentDeviceId(), localFilePath, currentDir);
                        if (UploadManager.getInstance().addTask(info)) {
                            MainActivity.openDiskManager(activity, "", "");
                            this.finish();
                        }
                    } else {
                        // The chosen folder is returned to the caller under the "selectedDir" key
                        // with RESULT_OK.
                        Intent intent = new Intent();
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
}
