/*
 * Shows a details page for one file or folder on the device. start passes the id, path and type as
 * extras. onCreate reads them, binds the rows, and fills the name and path at once. The name row
 * opens a rename dialog, and the path row opens the disk manager there. The other rows start
 * hidden and are filled by a device request. Folders ask DevFileDetailRequest; files first ask
 * DevFDInfoRequest and fall back to the folder request when that fails or reports no size. A
 * successful rename or a detail response updates filePath or fileType, which the row click
 * handlers read later.
 */
package com.welnora.minecloud.ui.storage.fmgr.extpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.protocol.fdrawer.DevFDInfoRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevFileDetailRequest;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.event.DeviceChangeEvent;
import com.welnora.minecloud.ui.main.home.MainActivity;
import com.welnora.minecloud.ui2.customview.FileDetailItemView;
import com.welnora.minecloud.ui2.dialog.RenameFileDialog;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Date;

//文件详情
public class FileDetailInfoActivity extends BaseActivity {

    /**
     * Set to -1 when the extra is missing or not a number. Only values above 0 are used for the
     * lookup by id.
     */
    private int fileId;
    private String filePath;
    /**
     * 2 means a file; isDirectoryItem treats any other value as a folder, and a detail response
     * can overwrite it.
     */
    private int fileType = 2;//默认是文件
    private TextView titleView;
    private FileDetailItemView nameItem;
    private FileDetailItemView takeTimeItem;
    private FileDetailItemView timeItem;
    private FileDetailItemView imageSizeItem;
    private FileDetailItemView durationItem;
    private FileDetailItemView containsItem;
    private FileDetailItemView sizeItem, pathItem;

    /**
     * An empty path starts nothing. The id travels as a string and is parsed in readExtras.
     */
    public static void start(Activity activity, String fileId, String filePath, int fileType) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        Intent intent = new Intent(activity, FileDetailInfoActivity.class);
        intent.putExtra("fileId", fileId);
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileType", fileType);
        activity.startActivity(intent);
    }

    /**
     * The path row shows the folder holding the item, converted to DiskFileUtil's display form,
     * rather than the item's own path.
     */
    private String getDisplayPath(String path) {
        return DiskFileUtil.toDisplayPath(FileUtils.getParentPath(path));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_file_detail);

        // readExtras must run first because setupItems reads filePath and fileType. bindViews must
        // run before setupItems because it assigns the row fields that setupItems uses.
        readExtras();
        bindViews();
        setupItems();
    }

    private void readExtras() {
        if (getIntent() != null) {
            try {
                // A null or non-numeric extra makes Integer.valueOf throw NumberFormatException,
                // which is caught here.
                fileId = Integer.valueOf(getIntent().getStringExtra("fileId"));
            } catch (Exception e) {
                fileId = -1;
            }
            filePath = getIntent().getStringExtra("filePath");
            fileType = getIntent().getIntExtra("fileType", 2);
        }
    }

    private void bindViews() {

        titleView = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_name);
        takeTimeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_taketime);
        timeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_time);
        imageSizeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_site);
        durationItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_model);
        containsItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_contains);
        sizeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_size);
        pathItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_path);
    }

    private void setupItems() {

        // Closes the page when no path came in, for example when the activity is launched without
        // going through start.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        titleView.setText(R.string.detail_info);

        nameItem.bind(getString(isDirectoryItem() ? R.string.dir_detail_name : R.string.file_detail_name),
                new File(filePath).getName(),
                DebugMenuManager.canDealFileDetail,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the path, name and type are known here, so the size, time and last
                        // field are zero.
                        DiskFile df =
                                new DiskFile(filePath, new File(filePath).getName(), fileType, 0L, 0L, 0);
                        RenameFileDialog dialog = new RenameFileDialog(activity, new RenameFileDialog.OnRenameListener() {
                            @Override
                            public void onRenamed(int errcode, String errmsg, String newName, String newPath) {
                                if (errcode == 0) {
                                    ToastUtil2.show(R.string.rename_success);
                                    // Storing the new path makes later row clicks and renames use
                                    // it. The event carries the parent folder, which is where the
                                    // listing changed.
                                    filePath = newPath;
                                    nameItem.setItemData(new File(filePath).getName());
                                    pathItem.setItemData(getDisplayPath(filePath));
                                    EventBus.getDefault().post(new DeviceChangeEvent(new File(filePath).getParent()));
                                } else {
                                    ToastUtil2.showError(getString(R.string.search_result_rename_fail, errmsg, errcode));
                                }
                            }
                        });
                        dialog.bindFile(df);
                        dialog.show();
                    }
                });
        // These rows stay hidden until a response gives a value for them, and each callback shows
        // only the rows it fills.
        takeTimeItem.setVisibility(View.GONE);
        timeItem.setVisibility(View.GONE);
        imageSizeItem.setVisibility(View.GONE);
        durationItem.setVisibility(View.GONE);
        containsItem.setVisibility(View.GONE);
        sizeItem.setVisibility(View.GONE);
        pathItem.bind(getString(isDirectoryItem() ? R.string.dir_path : R.string.file_path), getDisplayPath(filePath),
                DebugMenuManager.canDealFileDetail, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A folder opens itself with an empty second argument; a file opens its
                        // parent folder and passes its own name.
                        if (isDirectoryItem()) {
                            MainActivity.openDiskManager(activity, filePath, "");
                        } else {
                            MainActivity.openDiskManager(activity, new File(filePath).getParent(),
                                    new File(filePath).getName());
                        }
                    }
                });

        // Folders go straight to the path request, which reports type, size and counts. Files try
        // the file info request first.
        if (isDirectoryItem()) {
            requestFileDetail();
        } else {
            requestFdInfo();
        }
    }

    private void requestFdInfo() {  //文件详情

        DevFDInfoRequest.FileInfoCallback callback = new DevFDInfoRequest.FileInfoCallback() {
            @Override
            public void onResult(int errcode, String error, DevFDInfoRequest.MyResponse response) {
                // Returns without touching any row when activity is null.
                if (activity == null) {
                    return;
                }
                // An error, an empty response or a size of 0 sends the path to requestFileDetail,
                // which fills the size and modify time from the other request.
                if (errcode == 0 && response != null && response.size > 0L) {

                    sizeItem.setVisibility(View.VISIBLE);
                    sizeItem.bind(getString(R.string.file_size),
                            StorageInfo.formatSizeWithPrecision(response.size, 2) + "(" + response.size + getString(R.string.bytes) + ")",
                            false, null);

                    // The time, dimension and duration rows are filled only for files that
                    // FileTypeUtil does not class as non-media.
                    if (!FileTypeUtil.isNonMediaFile(filePath)) {

                        if (response.stime > 0L) {//拍摄时间
                            takeTimeItem.setVisibility(View.VISIBLE);
                            takeTimeItem.bind(getString(R.string.filming_time),
                                    TimeUtil.formatDateTimeWithFlags(activity, StringUtils.toDate(response.stime), true, true),
                                    false, null);
                        }

                        if (response.ctime > 0L) {
                            timeItem.setVisibility(View.VISIBLE);
                            // ctime is multiplied by 1000 before building the Date, so 1 becomes
                            // 1000 milliseconds. stime instead goes through StringUtils.toDate.
                            timeItem.bind(getString(R.string.modify_time),
                                    TimeUtil.formatDateTimeWithFlags(activity, new Date(response.ctime * 1000L), true, true),
                                    false, null);
                        }

                        // Both dimensions must be positive. For example, a width of 1920 and a
                        // height of 1080 show as "1920 * 1080" followed by the pixels label.
                        if (response.height > 0 && response.width > 0) {
                            imageSizeItem.setVisibility(View.VISIBLE);
                            imageSizeItem.bind(getString(R.string.image_size),
                                    response.width + " * " + response.height + " " + getString(R.string.pixels),
                                    false, null);
                        }

                        if (response.duration > 0L) {//时长
                            durationItem.setVisibility(View.VISIBLE);
                            // duration is scaled by 1000 before formatting, so 90 becomes 90000.
                            durationItem.bind(getString(R.string.video_time),
                                    ResourceUtils.formatDuration(response.duration * 1000L),
                                    false, null);
                        }
                    }


                } else {
                    requestFileDetail();
                }
            }
        };

        // An id of 0 or -1 falls back to looking the file up by path.
        if (fileId > 0) {
            DevFDInfoRequest.getFileInfoById(fileId, callback);
        } else {
            DevFDInfoRequest.getFileInfoByPath(filePath, callback);
        }

    }

    private void requestFileDetail() {
        DevFileDetailRequest.fetchDetail(filePath,
                new DevFileDetailRequest.DetailCallback() {
                    @Override
                    public void onResult(int errcode, String error, DevFileDetailRequest.MyResponse response) {
                        if (activity == null) {
                            return;
                        }

                        // On an error or an empty response nothing more is shown, leaving only the
                        // name and path rows.
                        if (errcode == 0 && response != null) {

                            timeItem.setVisibility(View.VISIBLE);
                            // modified is scaled by 1000 before building the Date, the same way as
                            // ctime.
                            timeItem.bind(getString(R.string.modify_time),
                                    TimeUtil.formatDateTimeWithFlags(activity, new Date(response.modified * 1000L), true, true),
                                    false, null);

                            sizeItem.setVisibility(View.VISIBLE);
                            // Type 1 marks the item as a folder: fileType becomes 1, so
                            // isDirectoryItem and the path row click now treat it as a folder. The
                            // counts row then shows subdir and subfile. Any other type resets
                            // fileType to 2.
                            if (response.type == 1) {
                                fileType = 1;
                                containsItem.setVisibility(View.VISIBLE);
                                containsItem.bind(getString(R.string.dir_contains),
                                        getString(R.string.dir_file_count, response.subdir, response.subfile),
                                        false, null);

                                sizeItem.bind(getString(R.string.dir_size),
                                        StorageInfo.formatSizeWithPrecision(response.size, 2) + "(" + response.size + getString(R.string.bytes) + ")",
                                        false, null);
                            } else {
                                fileType = 2;
                                sizeItem.bind(getString(R.string.file_size),
                                        StorageInfo.formatSizeWithPrecision(response.size, 2) + "(" + response.size + getString(R.string.bytes) + ")",
                                        false, null);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Only the value 2 counts as a file, so any other type passed to start, such as 1, counts as a
     * folder.
     */
    private boolean isDirectoryItem() {
        return fileType != 2;
    }
}
