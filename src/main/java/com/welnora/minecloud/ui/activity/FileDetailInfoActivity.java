/*
 * Shows a detail page for one file or directory on the device: the name and parent path rows are
 * always shown, and the other rows stay hidden until a device request fills them. onCreate reads
 * the intent, binds the rows, then calls bindData, which picks a request from fileType. Files
 * first try the file-info request (by id or by path) and fall back to the generic detail request
 * when it fails. Directories go straight to the detail request, whose answer can also correct
 * fileType. Renaming through the name row replaces filePath, which later clicks on the path row
 * read.
 */
package com.welnora.minecloud.ui.activity;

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
import com.welnora.minecloud.manager.event.DiskEvent;
import com.welnora.minecloud.ui.dialog.RenameDialog;
import com.welnora.minecloud.ui.view.FileDetailItemView;
import com.welnora.minecloud.util.FileAttrUtil;
import com.welnora.minecloud.util.FileSizeUtil;
import com.welnora.minecloud.util.StringUtil;
import com.welnora.minecloud.util.ToastUtil2;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileDetailInfoActivity extends BaseActivity {

    /**
     * Current full path of the shown entry; a successful rename replaces it.
     */
    private String filePath; // 文件路径
    private TextView titleView;
    /**
     * Parsed from the string extra; -1 when it is missing or not a number, which makes
     * loadFileInfo query by path instead of id.
     */
    private int fileId;

    private FileDetailItemView nameItem; // 文件名
    private FileDetailItemView takeTimeItem; // 拍摄时间
    private FileDetailItemView modifyTimeItem; // 修改时间
    private FileDetailItemView siteItem; // 图片宽高
    private FileDetailItemView modelItem; // 视频时长
    private FileDetailItemView containsItem; // 目录包含
    private FileDetailItemView sizeItem; // 大小
    private FileDetailItemView pathItem; // 路径
    /**
     * Months, days and hours print without leading zeros; minutes and seconds always use two
     * digits.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d H:mm:ss");
    /**
     * 2 marks a plain file; any other value makes isDirectory return true.
     */
    private int fileType = 2;

    /**
     * Does nothing for an empty or null path, because bindData would only close the page again.
     * fileId travels as a string and is parsed on the receiving side.
     */
    public static void start(Activity context, String fileId, String filePath, int fileType) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        Intent intent = new Intent(context, FileDetailInfoActivity.class);
        intent.putExtra("fileId", fileId);
        intent.putExtra("filePath", filePath);
        intent.putExtra("fileType", fileType);
        context.startActivity(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_detail);
        loadIntentArgs();
        bindViews();
        bindData();
    }

    private void loadIntentArgs() {
        if (getIntent() != null) {
            try {
                // Integer.valueOf throws on null or non-numeric text, for example "abc", and the
                // catch turns that into -1.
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

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_name);
        takeTimeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_taketime);
        modifyTimeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_time);
        siteItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_site);
        modelItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_model);
        containsItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_contains);
        sizeItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_size);
        pathItem = (FileDetailItemView) findViewById(R.id.File_Detail_Item_path);

    }

    private void bindData() {
        // Nothing can be shown without a path, so the page closes before any view is filled.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        titleView.setText(isDirectory() ? "目录详情" : "文件详情");
        nameItem.setItem(isDirectory() ? "目录名" : "文件名", new File(filePath).getName(),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only path, name and type are known here, so the remaining DiskFile
                        // fields are passed as 0.
                        DiskFile diskFile = new DiskFile(filePath, new File(filePath).getName(), fileType, 0, 0, 0);
                        RenameDialog renameDialog = new RenameDialog(activity, new RenameDialog.RenameListener() {

                            @Override
                            public void onRenameResult(int code, String msg, String name, String filePath) {
                                if (code != 0) {
                                    ToastUtil2.showError("重命名失败：" + msg + "(" + code + ")");
                                    return;
                                }
                                ToastUtil2.show("重命名成功");
                                // Storing the new path first lets the rows, the event and later
                                // path-row clicks all use the renamed entry.
                                FileDetailInfoActivity.this.filePath = filePath;
                                nameItem.setItemData(new File(FileDetailInfoActivity.this.filePath).getName());
                                pathItem.setItemData(new File(FileDetailInfoActivity.this.filePath).getParent());
                                // Announces the change on the default EventBus with the parent
                                // directory, where the rename took effect.
                                EventBus.getDefault().post(new DiskEvent(new File(FileDetailInfoActivity.this.filePath).getParent()));
                            }
                        });
                        renameDialog.setDiskFile(diskFile);
                        renameDialog.show();
                    }
                });
        // Optional rows start hidden, and each response callback shows only the rows it has values
        // for.
        takeTimeItem.setVisibility(View.GONE);
        modifyTimeItem.setVisibility(View.GONE);
        siteItem.setVisibility(View.GONE);
        modelItem.setVisibility(View.GONE);
        containsItem.setVisibility(View.GONE);
        sizeItem.setVisibility(View.GONE);
        pathItem.setItem(isDirectory() ? "目录路径" : "文件路径",
                new File(filePath).getParent(),
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A directory opens itself with no target name. A file opens its parent
                        // directory with the file's name as the target.
                        if (isDirectory()) {
                            MainActivity.openDiskManager(activity, filePath, "");
                        } else {
                            MainActivity.openDiskManager(activity, new File(filePath).getParent(), new File(filePath).getName());
                        }
                    }
                });

        // Directories skip the file-info request and use the detail request directly.
        if (isDirectory()) {
            loadFileDetail();
        } else {
            loadFileInfo();
        }
    }

    private void loadFileInfo() {
        DevFDInfoRequest.InfoResponseListener responseHandler = new DevFDInfoRequest.InfoResponseListener() {
            @Override
            public void onResponse(int code, String msg, DevFDInfoRequest.MyResponse myResponse) {
                if (null == activity) {
                    return;
                }
                // A failed call, a null body or a size of zero or less counts as no info, and the
                // generic detail request is tried instead, so the page still gets a time and a
                // size.
                if (code != 0 || myResponse == null || myResponse.size <= 0) {
                    loadFileDetail();
                    return;
                }
                // Each optional row is shown only when its value is positive. A zero time or
                // dimension leaves the row hidden.
                if (myResponse.stime > 0) {
                    takeTimeItem.setVisibility(View.VISIBLE);
                    takeTimeItem.setItem("拍摄时间", dateFormat.format(StringUtil.toDate(myResponse.stime)), false, null);
                }
                if (myResponse.ctime > 0) {
                    modifyTimeItem.setVisibility(View.VISIBLE);
                    // ctime is multiplied by 1000 to get the milliseconds Date expects; the long
                    // literal keeps the product in long arithmetic.
                    modifyTimeItem.setItem("修改时间", dateFormat.format(new Date(myResponse.ctime * 1000L)), false, null);
                }
                sizeItem.setVisibility(View.VISIBLE);
                // Shows a formatted size with the exact byte count in parentheses.
                sizeItem.setItem("文件大小", FileSizeUtil.formatSize(myResponse.size, 2) + "(" + myResponse.size + "字节)", false, null);
                // The size row appears only when both width and height are positive.
                if (myResponse.height > 0 && myResponse.width > 0) {
                    siteItem.setVisibility(View.VISIBLE);
                    siteItem.setItem("图片宽高", myResponse.width + " * " + myResponse.height + " 像素", false, null);
                }
                if (myResponse.duration > 0) {
                    modelItem.setVisibility(View.VISIBLE);
                    // duration is multiplied by 1000 before formatting, for example 90 becomes
                    // 90000.
                    modelItem.setItem("视频时长", FileAttrUtil.formatDuration(myResponse.duration * 1000L), false, null);
                }
            }

        };
        // A positive id is preferred; 0 and the -1 parse fallback both query by path.
        if (fileId > 0) {
            DevFDInfoRequest.requestById(fileId, responseHandler);
        } else {
            DevFDInfoRequest.requestByPath(filePath, responseHandler);
        }
    }

    // 获取目录详情
    private void loadFileDetail() {
        DevFileDetailRequest.request(filePath, new DevFileDetailRequest.DetailCallback() {
            @Override
            public void onResponse(int code, String msg, DevFileDetailRequest.MyResponse myResponse) {
                // Any failure leaves the page as it is, with no message shown.
                if (null == activity || code != 0 || myResponse == null) {
                    return;
                }
                modifyTimeItem.setVisibility(View.VISIBLE);
                // modified is multiplied by 1000 to get milliseconds, the same conversion as ctime
                // above.
                modifyTimeItem.setItem("修改时间", dateFormat.format(new Date(myResponse.modified * 1000L)), false, null);

                sizeItem.setVisibility(View.VISIBLE);
                // Type 1 from the device marks a directory. The answer overwrites fileType, so
                // isDirectory reflects the device from then on, for example in path-row clicks.
                if (myResponse.type == 1) {
                    fileType = 1;
                    containsItem.setVisibility(View.VISIBLE);
                    containsItem.setItem("目录包含", "" + myResponse.subdir + "个文件夹，" + myResponse.subfile + "个文件", false, null);
                    sizeItem.setItem("目录大小", FileSizeUtil.formatSize(myResponse.size, 2) + "(" + myResponse.size + "字节)", false, null);
                } else {
                    fileType = 2;
                    sizeItem.setItem("文件大小", FileSizeUtil.formatSize(myResponse.size, 2) + "(" + myResponse.size + "字节)", false, null);
                }
            }
        });
    }

    private boolean isDirectory() {
        // Only the value 2 counts as a file, so 0, 1 or any other value counts as a directory.
        return fileType != 2 ? true : false;
    }

}
