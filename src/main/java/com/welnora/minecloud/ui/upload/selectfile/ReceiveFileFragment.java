/*
 * Shows a fixed list of files handed over through the shared UploadSelection singleton, with no
 * selection checkboxes. onCreate copies the pending paths into files, clears them on the singleton
 * and reports the whole list as selected to the host callback. With no pending paths it finishes
 * the host activity instead. onViewCreated builds the adapter and adds a footer with the file
 * count. Tapping a row opens a video in the player, an image in the local viewer with the whole
 * list, and anything else in an open-as dialog.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welnora.minecloud.R;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.ui.upload.UploadSelection;
import com.welnora.minecloud.ui.upload.imgviewer.LocalImageViewerActivity;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;
import com.welnora.minecloud.util.StorageInfo;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiveFileFragment extends SelectFileBaseFragment {

    private final String TAG = ReceiveFileFragment.class.getSimpleName();
    private ListView     listView;
    private BaseAdapter  adapter;
    /**
     * Built once in onCreate from the pending selected paths; it stays null when none were
     * pending, which getCount treats as an empty list.
     */
    private List<File> files;
    /**
     * Belongs to the footer row, which is added only when files is non-empty and shows the count
     * through rff_total_content.
     */
    protected TextView        footerText;        //底部标识

    public static SelectFileBaseFragment newInstance() {
        return new ReceiveFileFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is only a toast warning; the fragment carries on when the reported available space
        // is zero or negative.
        long availableSpace = PartitionManager.getInstance().getAvailableSpace(true);
        if (availableSpace <= 0) {
            ToastUtil2.show(R.string.tips_receive_file_space_empty);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UploadSelection.getInstance().hasSelectedPaths()) {
            files = new ArrayList<File>();
            List<String> selectedPaths = UploadSelection.getInstance().getSelectedPaths();
            for (String path : selectedPaths) {
                files.add(new File(path));
            }

            // The paths are cleared on the shared singleton after being copied, so this pending
            // selection is consumed once.
            UploadSelection.getInstance().setSelectedPaths(null);

            // Every received file counts as selected and the total equals the selected count; the
            // empty right title leaves no select-all toggle.
            callback.setRightTitle("");
            callback.setSelectFiles(files, files.size());
        } else {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_select_doc, null);
        listView = (ListView) view.findViewById(R.id.lv_files_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupList();
        // The footer is added after setupList has set the adapter; its row sits at position
        // files.size(), one past the last file.
        if (null != files && !files.isEmpty()) {
            View footerView = LayoutInflater.from(activity).inflate(R.layout.item_file_manager_footerview, null);
            footerText = (TextView) footerView.findViewById(R.id.tv_footer);
            footerText.setText(String.format(getString(R.string.rff_total_content), files.size()));
            listView.addFooterView(footerView);
        }
    }

    private void setupList() {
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
                ReceiveFileViewHolder holder;

                // Rows are inflated once and then reused; the holder stored as the view tag spares
                // the findById lookups on recycled rows.
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_file_info, null);
                    holder = new ReceiveFileViewHolder();
                    holder.icon = ButterKnife.findById(convertView, R.id.iv_file_icon);
                    holder.name = ButterKnife.findById(convertView, R.id.tv_file_name);
                    holder.date = ButterKnife.findById(convertView, R.id.tv_file_date);
                    holder.checkBox = ButterKnife.findById(convertView, R.id.cb_select_file);
                    convertView.setTag(holder);
                } else {
                    holder = (ReceiveFileViewHolder) convertView.getTag();
                }

                File f = files.get(position);
                XLLog.info(TAG, "position : " + position + " , " + f.toString());

                if (f.isDirectory()) {
                    // Cancelling any pending ImageLoader task on this ImageView keeps an earlier
                    // image load for a recycled row from later replacing the fixed icon.
                    ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                    holder.icon.setImageResource(R.drawable.query_dir_folder);
                } else {
                    if (FileTypeUtil.getFileType(f.getName()) == FileTypeUtil.TYPE_PICTURE) {
                        ImageLoader2.displayImage("file://" + f.getAbsolutePath(), holder.icon);
                    } else if (FileTypeUtil.getFileType(f.getName()) == FileTypeUtil.TYPE_VIDEO) {
                        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                        // Videos get a thumbnail from ThumbnailCache, with the type icon from
                        // getFileIcon as the fallback image.
                        ThumbnailCache.getInstance().loadImage(f.getAbsolutePath(), holder.icon, FileTypeUtil.getFileIcon(f.getName(), false));
                    } else {
                        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                        holder.icon.setImageResource(FileTypeUtil.getFileIcon(f.getName(), false));
                    }
                }
                holder.name.setText(f.getName());
                // The second line is the modification time in a fixed pattern with the English
                // locale, then an ideographic space and the size with two decimals.
                String dateText = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(new Date(f.lastModified()));
                dateText = dateText + "　" + StorageInfo.formatSizeWithPrecision(f.length(), 2);
                holder.date.setText(dateText + "");
                // Rows here are never selectable, so the checkbox is always hidden.
                holder.checkBox.setVisibility(View.GONE);
                return convertView;
            }

            class ReceiveFileViewHolder {
                ImageView icon;
                TextView  name;
                TextView  date;
                CheckBox  checkBox;
            }
        };
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap on the footer arrives with position equal to files.size() and fails this
                // check, so it only logs an error.
                if (files != null && position >= 0 && position < files.size()) {
                    File f = files.get(position);

                    if (FileTypeUtil.isVideo(f.getName())) {
                        CustomVideoPlayerActivity.startVideoPlayer(activity, f.getName(), "file://" + f.getAbsolutePath());//播放视频
                    } else if (FileTypeUtil.isImage(f.getName())) {

                        // The viewer receives the path of every file, not only images, plus the
                        // tapped position; the index matches because paths are added in list
                        // order, one per file.
                        ArrayList<String> localImagePaths = new ArrayList<>();
                        for (File file : files) {
                            localImagePaths.add(file.getAbsolutePath());
                        }
                        LocalImageViewerActivity.startWithList(activity, localImagePaths, position);
                    } else {
                        OpenAsDialog.showOpenAs(activity, f);
                    }

                } else {
                    XLLog.error(TAG, "IndexOutOfBoundsException");
                }
            }
        });
    }
}
