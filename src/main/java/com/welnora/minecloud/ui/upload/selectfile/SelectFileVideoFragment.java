/*
 * Lists the device's videos grouped by date as a timeline of date header rows and four-tile video
 * rows, with three tabs (not uploaded, uploaded, all), and lets the user select videos and play
 * them. onViewCreated scans on a worker thread, splits the result using the upload history, then
 * posts back to the main thread to store the three maps and call loadList. loadList picks the map
 * for the current tab; onDataChanged then rebuilds the selection sets and rows and refreshes the
 * tab labels. Selection is kept as per-date sets of file positions and turned into File objects in
 * updateSelectionUi, which reports them to the callback.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.ThreadPoolManager;
import com.welnora.minecloud.ui.upload.UploadHistoryManager;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.MediaFile;
import com.welnora.minecloud.util.selectFile.PhotoLine2;
import com.welnora.minecloud.util.selectFile.ThumbnailCache;
import com.cyvolio.yueyangvod.vodplayer.customplayer.CustomVideoPlayerActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 手机视频列表 UI.
 */
public class SelectFileVideoFragment extends SelectFileBaseFragment {

    private final String TAG = SelectFileVideoFragment.class.getSimpleName();
    /**
     * Key under which newInstance stores the bucket id in the arguments Bundle and under which
     * onCreate reads it back.
     */
    private static final String ARG_BUCKET_ID = "BUCKET_ID";

    /**
     * Compared in updateSelectionUi against the total file count of the current tab, not against
     * the number of list rows.
     */
    private static final int FAST_SCROLL_THRESHOLD = 20000;//如果文件数大于这个数量，显示快速索引
    /**
     * Read from the arguments in onCreate and passed unchanged to MediaScanner.scanVideos.
     */
    private String bucketId;
    /**
     * Position i here is the same date position used by selectedSets and by the date index of
     * every PhotoLine2 built in buildLineList.
     */
    private List<String> dateKeys;//当前tab，所有日期key
    //所有视频日期与视频Map
    private Map<String, List<File>> allFiles;
    //已上传视频日期与视频Map
    private Map<String, List<File>> uploadedFiles;
    //未上传视频日期与视频Map
    private Map<String, List<File>> notUploadedFiles;
    //当前视频日期与视频map
    private Map<String, List<File>> currentMap;
    //1未上传，2已上传，0全部
    private int currentTab = 1;//默认显示未上传列表
    private ListView listView;
    /**
     * Flattened rows shown by the adapter, one entry per list position: each date header is
     * followed by that date's video rows.
     */
    private List<PhotoLine2> lineList;
    private BaseAdapter adapter;
    //未上传、已上传、全部 三个tab
    private TextView tvNotUpload;
    private TextView tvHasUpload;
    private TextView tvAllUpload;
    /**
     * Created in onCreate with the pattern "yyyyMMdd" and used in getView to parse each header's
     * date key into a Date.
     */
    private SimpleDateFormat dateFormat;
    //每个日期上选中的文件位置的集合，按日期序号排列
    private List<Set<Integer>> selectedSets;
    //选中的文件
    private List<File> selectedFiles = new LinkedList<>();
    private String todayDate;//"yyyyMMdd",格式的当前日期
    /**
     * Sums the list sizes of every date in the map, and gives 0 for a null map, which covers the
     * tab labels before a scan result is stored.
     */
    private int countFiles(Map<String,List<File>> map){
        int count = 0;
        if (map!=null){
            for (String key : map.keySet()){
                count += map.get(key).size();
            }
        }
        return count;
    }

    /**
     * The bucket id goes into the arguments Bundle rather than a field, so it is read again in
     * onCreate each time the fragment is created.
     */
    public static SelectFileBaseFragment newInstance(String bucketId) {
        SelectFileBaseFragment fragment = new SelectFileVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_BUCKET_ID, bucketId);
        fragment.setArguments(bundle);
        return fragment;
    }

    //根据当前tab加载数据
    private void loadList() {
        // Any currentTab value other than 1 or 2 falls through to the map of all videos.
        switch (currentTab){
            case 1:
                currentMap = notUploadedFiles;
                break;
            case 2:
                currentMap = uploadedFiles;
                break;
            default:
                currentMap = allFiles;
        }
        // dateKeys is recomputed from the chosen map, so header order and selectedSets positions
        // both follow this list after every tab switch.
        dateKeys = MediaScanner.getSortedDates(currentMap);
        onDataChanged();
    }

    private void playVideo(MediaFile file){
        if (file!=null && file.exists()){
            CustomVideoPlayerActivity.startVideoPlayer(activity,file.getName(),"file://"+file.getAbsolutePath());
        }
    }

    //1,重设所有的选中状态
    //2,重构时间线Item
    //3,更新选中状态相关UI
    //4,将listView滚动到顶部
    private void refreshTimeline(){
        // Selections are reset before rows are rebuilt because the stored positions refer to the
        // previous map's lists. updateSelectionUi then resolves the new, empty sets against the
        // new dateKeys, so switching tabs always clears the selection.
        resetSelections();
        buildLineList();
        updateSelectionUi();
        // Scrolling to the top happens only when rows exist; an empty tab leaves the list to its
        // empty view.
        if (lineList!=null && lineList.size()>0) {
            listView.setSelection(0);
        }
    }

    //重设所有的选中状态
    private void resetSelections(){
        if (selectedSets == null) {
            selectedSets = new LinkedList<>();
        } else {
            selectedSets.clear();
        }
        if (currentMap!=null){
            // One empty set per date. This relies on currentMap having as many entries as
            // dateKeys, since updateSelectionUi and getView look both up by the same position.
            for (int i=0; i<currentMap.size(); i++){
                Set<Integer> selected = new HashSet<>();
                selectedSets.add(selected);
            }
        }
    }

    //重构时间线Item，4097为日期标题行，4098为视频行(每行4个)
    private void buildLineList(){
        // The same list instance is kept and refilled, so the adapter created in initAdapter keeps
        // reading the current rows.
        if (lineList==null){
            lineList = new ArrayList<>();
        } else {
            lineList.clear();
        }

        XLLog.info(TAG, "initLineList mVideoDateList size : " + (dateKeys != null ? dateKeys.size() : -1));
        if (dateKeys!=null){
            for (int i=0; i<dateKeys.size(); i++){
                String key = dateKeys.get(i);
                PhotoLine2 header = new PhotoLine2(4097, i, -1,key);
                lineList.add(header);
                List<File> files = currentMap.get(key);
                // Number of four-tile rows, rounded up: 9 files give (9-1)/4+1 = 3 rows, and 4
                // files give (4-1)/4+1 = 1 row.
                int count = (files.size()-1)/4+1;
                for (int j=0; j<count; j++){
                    MediaFile photo1=null;
                    MediaFile photo2=null;
                    MediaFile photo3=null;
                    MediaFile photo4=null;
                    //最后一行不足4个时，剩余位置为null
                    try{
                        // For 9 files, row j=2 reads index 8 into photo1, and files.get(9) throws.
                        // The catch then leaves photo2 to photo4 null, while photo1 keeps its
                        // value because it was assigned before the throw.
                        photo1 = (MediaFile) files.get(j*4);
                        photo2 = (MediaFile) files.get(j*4+1);
                        photo3 = (MediaFile) files.get(j*4+2);
                        photo4 = (MediaFile) files.get(j*4+3);
                    }catch (Exception e){

                    }
                    // Photo rows carry the date position i and the row number j. getView
                    // multiplies the row number by 4 to find each tile's position in that date's
                    // list.
                    PhotoLine2 line = new PhotoLine2(4098, i, j, key,
                            photo1, photo2, photo3, photo4);
                    lineList.add(line);
                }
            }
        }
    }

    //初始化Adapter
    private void initAdapter(){
        // The adapter reads lineList, selectedSets and currentMap at bind time, so these must be
        // updated together on the main thread before it is notified.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return lineList!=null ? lineList.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return lineList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TimelineItemHolder holder;
                // Views are recycled: a new view is inflated and its children are looked up once,
                // then the holder is stored as the tag and reused on later binds.
                if (convertView == null){
                    convertView = View.inflate(activity, R.layout.item_cloud_select_video, null);
                    holder = new TimelineItemHolder();

                    holder.lineTitle = (RelativeLayout) convertView.findViewById(R.id.rl_line_title);
                    holder.tvDateToday = (TextView) convertView.findViewById(R.id.tv_date_today);
                    holder.tvDateDay = (TextView) convertView.findViewById(R.id.tv_date_day);
                    holder.tvDateMonth = (TextView) convertView.findViewById(R.id.tv_date_month);
                    holder.cbSelectDate = (CheckBox) convertView.findViewById(R.id.cb_select_date);

                    holder.llPhoto = (LinearLayout) convertView.findViewById(R.id.ll_line_photo);

                    holder.rlPhotoFrame1 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_1);
                    holder.ivPhoto1 = (ImageView) convertView.findViewById(R.id.iv_photo_1);
                    holder.cbSelectFile1 = (CheckBox) convertView.findViewById(R.id.cb_select_file_1);
                    holder.vLighter1 = convertView.findViewById(R.id.v_lighter_1);
                    holder.tvDuration1 = (TextView) convertView.findViewById(R.id.tv_duration_1);
                    holder.vCheckArea1 = convertView.findViewById(R.id.v_check_area_1);

                    holder.rlPhotoFrame2 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_2);
                    holder.ivPhoto2 = (ImageView) convertView.findViewById(R.id.iv_photo_2);
                    holder.cbSelectFile2 = (CheckBox) convertView.findViewById(R.id.cb_select_file_2);
                    holder.vLighter2 = convertView.findViewById(R.id.v_lighter_2);
                    holder.tvDuration2 = (TextView) convertView.findViewById(R.id.tv_duration_2);
                    holder.vCheckArea2 = convertView.findViewById(R.id.v_check_area_2);

                    holder.rlPhotoFrame3 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_3);
                    holder.ivPhoto3 = (ImageView) convertView.findViewById(R.id.iv_photo_3);
                    holder.cbSelectFile3 = (CheckBox) convertView.findViewById(R.id.cb_select_file_3);
                    holder.vLighter3 = convertView.findViewById(R.id.v_lighter_3);
                    holder.tvDuration3 = (TextView) convertView.findViewById(R.id.tv_duration_3);
                    holder.vCheckArea3 = convertView.findViewById(R.id.v_check_area_3);

                    holder.rlPhotoFrame4 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_4);
                    holder.ivPhoto4 = (ImageView) convertView.findViewById(R.id.iv_photo_4);
                    holder.cbSelectFile4 = (CheckBox) convertView.findViewById(R.id.cb_select_file_4);
                    holder.vLighter4 = convertView.findViewById(R.id.v_lighter_4);
                    holder.tvDuration4 = (TextView) convertView.findViewById(R.id.tv_duration_4);
                    holder.vCheckArea4 = convertView.findViewById(R.id.v_check_area_4);

                    convertView.setTag(holder);
                } else {
                    holder = (TimelineItemHolder) convertView.getTag();
                }

                final PhotoLine2 line = lineList.get(position);
                // The set and file list are found through the line's date index and date key.
                // Header and photo rows of the same date therefore share one selection set.
                final Set<Integer> selected = selectedSets.get(line.getDateIndex());
                final List<File> files = currentMap.get(line.getDate());

                //清除复用View上的旧监听
                holder.rlPhotoFrame1.setOnClickListener(null);
                holder.rlPhotoFrame2.setOnClickListener(null);
                holder.rlPhotoFrame3.setOnClickListener(null);
                holder.rlPhotoFrame4.setOnClickListener(null);
                holder.vCheckArea1.setOnClickListener(null);
                holder.vCheckArea2.setOnClickListener(null);
                holder.vCheckArea3.setOnClickListener(null);
                holder.vCheckArea4.setOnClickListener(null);

                //判断如果是头部标题分割线
                if(line.getType() == 4097){

                    holder.lineTitle.setVisibility(View.VISIBLE);

                    String date = line.getDate();
                    holder.tvDateToday.setVisibility(View.GONE);
                    holder.tvDateDay.setVisibility(View.VISIBLE);
                    holder.tvDateMonth.setVisibility(View.GONE);
                    try {
                        // The header key must be in yyyyMMdd form; if parsing fails, the exception
                        // is swallowed and the header text is not set here.
                        Date dateObj = dateFormat.parse(date);

                        if (dateObj!=null && files!=null){
                            // The year is shown only for dates outside the current year. The file
                            // count is then appended, e.g. 12 videos give " (12)".
                            boolean showYear = !TimeUtil.isSameYear(dateObj.getTime());
                            String dateStr = TimeUtil.formatDateTimeWithFlags(activity, dateObj, showYear , false);

                            dateStr += " (" + files.size() + ")";
                            holder.tvDateDay.setText(dateStr);
                        }
                    } catch (ParseException e) {

                    }

                    final boolean checked;
                    // The date checkbox is checked only when every file of that date is selected,
                    // e.g. 5 of 5; 4 of 5 leaves it unchecked.
                    if(selected.size() == files.size()){
                        checked = true;
                    }else{
                        checked = false;
                    }
                    if(checked){
                        holder.cbSelectDate.setChecked(true);
                    }else{
                        holder.cbSelectDate.setChecked(false);
                    }
                    holder.lineTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             XLLog.d(TAG, "点击日期:"+line.getDate()+"(序号:"+line.getDateIndex()+",选择状态:"+checked+")");
                            // checked is captured at bind time. This stays correct because
                            // updateSelectionUi calls notifyDataSetChanged, which binds the header
                            // again with the new state after every click.
                            if(checked){
                                selectedSets.get(line.getDateIndex()).clear();
                            }else{
                                // Adds every position of the date; positions already in the set
                                // are ignored by the HashSet, so there are no duplicates.
                                for(int j=0; j<files.size(); j++){
                                    selectedSets.get(line.getDateIndex()).add(j);
                                }
                            }
                            updateSelectionUi();
                        }
                    });

                    // The header and photo parts share one layout, so each row type hides the
                    // other part.
                    holder.llPhoto.setVisibility(View.GONE);

                }else{

                    holder.lineTitle.setVisibility(View.GONE);
                    holder.llPhoto.setVisibility(View.VISIBLE);

                    XLLog.info(TAG, "position : "+position + " , line.getPhoto_1() : " + line.getPhoto1());
                    // Each of the four slots is bound the same way: it is shown with a thumbnail
                    // and a duration when its file is present, and hidden when it is a null
                    // padding slot of the last row.
                    if(line.getPhoto1() != null){
                        holder.rlPhotoFrame1.setVisibility(View.VISIBLE);

                        // The path is set as the image view's tag before the thumbnail load, so
                        // the view records which file it is currently bound to.
                        holder.ivPhoto1.setTag(line.getPhoto1().getPath());
                        ThumbnailCache.getInstance().loadImage(line.getPhoto1().getPath(), holder.ivPhoto1);
                        holder.tvDuration1.setText(line.getPhoto1().getDurationText());
                    } else {
                        // INVISIBLE keeps the slot's space in the row, so the tiles of a short
                        // last row stay in their columns.
                        holder.rlPhotoFrame1.setVisibility(View.INVISIBLE);
                    }
                    if(line.getPhoto2() != null){
                        holder.rlPhotoFrame2.setVisibility(View.VISIBLE);

                        holder.ivPhoto2.setTag(line.getPhoto2().getPath());
                        ThumbnailCache.getInstance().loadImage(line.getPhoto2().getPath(), holder.ivPhoto2);
                        holder.tvDuration2.setText(line.getPhoto2().getDurationText());
                    } else {
                        holder.rlPhotoFrame2.setVisibility(View.INVISIBLE);
                    }
                    if(line.getPhoto3() != null){
                        holder.rlPhotoFrame3.setVisibility(View.VISIBLE);

                        holder.ivPhoto3.setTag(line.getPhoto3().getPath());
                        ThumbnailCache.getInstance().loadImage(line.getPhoto3().getPath(), holder.ivPhoto3);
                        holder.tvDuration3.setText(line.getPhoto3().getDurationText());
                    } else {
                        holder.rlPhotoFrame3.setVisibility(View.INVISIBLE);
                    }
                    if(line.getPhoto4() != null){
                        holder.rlPhotoFrame4.setVisibility(View.VISIBLE);

                        holder.ivPhoto4.setTag(line.getPhoto4().getPath());
                        ThumbnailCache.getInstance().loadImage(line.getPhoto4().getPath(), holder.ivPhoto4);
                        holder.tvDuration4.setText(line.getPhoto4().getDurationText());
                    } else {
                        holder.rlPhotoFrame4.setVisibility(View.INVISIBLE);
                    }


                    // Tile k of row j maps to position j*4+k in the date's file list; for example,
                    // the fourth tile (k=3) of row 2 is position 11.
                    final int index = line.getRowIndex();

                    final boolean checked1 = selected.contains(index*4);
                    if(checked1){
                        holder.cbSelectFile1.setChecked(true);
                        holder.vLighter1.setVisibility(View.VISIBLE);
                    }else{
                        holder.cbSelectFile1.setChecked(false);
                        holder.vLighter1.setVisibility(View.INVISIBLE);
                    }
                    // Tapping the check area toggles selection, while tapping the rest of the
                    // frame plays the video. As with the header, the captured flag is refreshed by
                    // the rebind that updateSelectionUi triggers.
                    holder.vCheckArea1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto1().getAbsolutePath() + ",选中状态:" + checked1);
                            if(checked1){
                                selected.remove(index*4);
                            }else{
                                selected.add(index*4);
                            }
                            updateSelectionUi();
                        }
                    });
                    holder.rlPhotoFrame1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto1().getAbsolutePath() + ",选中状态:" + checked1);
                            playVideo(line.getPhoto1());
                        }
                    });

                    final boolean checked2 = selected.contains(index*4+1);
                    if(checked2){
                        holder.cbSelectFile2.setChecked(true);
                        holder.vLighter2.setVisibility(View.VISIBLE);
                    }else{
                        holder.cbSelectFile2.setChecked(false);
                        holder.vLighter2.setVisibility(View.INVISIBLE);
                    }
                    holder.vCheckArea2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto2().getAbsolutePath() + ",选中状态:" + checked2);
                            if(checked2){
                                selected.remove(index*4+1);
                            }else{
                                selected.add(index*4+1);
                            }
                            updateSelectionUi();
                        }
                    });
                    holder.rlPhotoFrame2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto2().getAbsolutePath() + ",选中状态:" + checked2);
                            playVideo(line.getPhoto2());
                        }
                    });

                    final boolean checked3 = selected.contains(index*4+2);
                    if(checked3){
                        holder.cbSelectFile3.setChecked(true);
                        holder.vLighter3.setVisibility(View.VISIBLE);
                    }else{
                        holder.cbSelectFile3.setChecked(false);
                        holder.vLighter3.setVisibility(View.INVISIBLE);
                    }
                    holder.vCheckArea3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto3().getAbsolutePath() + ",选中状态:" + checked3);
                            if(checked3){
                                selected.remove(index*4+2);
                            }else{
                                selected.add(index*4+2);
                            }
                            updateSelectionUi();
                        }
                    });
                    holder.rlPhotoFrame3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto3().getAbsolutePath() + ",选中状态:" + checked3);
                            playVideo(line.getPhoto3());
                        }
                    });

                    final boolean checked4 = selected.contains(index*4+3);
                    if(checked4){
                        holder.cbSelectFile4.setChecked(true);
                        holder.vLighter4.setVisibility(View.VISIBLE);
                    }else{
                        holder.cbSelectFile4.setChecked(false);
                        holder.vLighter4.setVisibility(View.INVISIBLE);
                    }
                    holder.vCheckArea4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto4().getAbsolutePath() + ",选中状态:" + checked4);
                            if(checked4){
                                selected.remove(index*4+3);
                            }else{
                                selected.add(index*4+3);
                            }
                            updateSelectionUi();
                        }
                    });
                    holder.rlPhotoFrame4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto4().getAbsolutePath() + ",选中状态:" + checked4);
                            playVideo(line.getPhoto4());
                        }
                    });
                }

                return convertView;
            }

            // Holds the child views of one recycled item view, so getView does not repeat the
            // findViewById lookups on each bind.
            class TimelineItemHolder {
                RelativeLayout lineTitle;
                TextView tvDateToday;
                TextView tvDateDay;
                TextView tvDateMonth;
                CheckBox cbSelectDate;

                LinearLayout llPhoto;

                RelativeLayout rlPhotoFrame1;
                ImageView ivPhoto1;
                CheckBox cbSelectFile1;
                View vLighter1;
                View vCheckArea1;
                TextView tvDuration1;
                RelativeLayout rlPhotoFrame2;
                ImageView ivPhoto2;
                CheckBox cbSelectFile2;
                View vLighter2;
                View vCheckArea2;
                TextView tvDuration2;
                RelativeLayout rlPhotoFrame3;
                ImageView ivPhoto3;
                CheckBox cbSelectFile3;
                View vLighter3;
                View vCheckArea3;
                TextView tvDuration3;
                RelativeLayout rlPhotoFrame4;
                ImageView ivPhoto4;
                CheckBox cbSelectFile4;
                View vLighter4;
                View vCheckArea4;
                TextView tvDuration4;
            }
        };
        // The adapter is set before any data exists; getCount returns 0 while lineList is null.
        listView.setAdapter(adapter);
    } //end of initAdapter

    /**
     * Returns early when the fragment is not attached, since getString and the callback need a
     * live host.
     */
    private void updateSelectionUi() {
        if(!isAdded()){
            return;
        }

        // Rebinding the visible rows here refreshes every checkbox and every captured checked flag
        // in the click handlers.
        adapter.notifyDataSetChanged();

        // The same list instance is cleared and refilled on each call, and then handed to the
        // callback.
        selectedFiles.clear();
        int count = 0;
        // count totals the files of every date in the current tab. selectedFiles takes the file at
        // each selected position; within a date, the order follows the HashSet's iteration, not
        // the file order.
        for(int i=0; i<selectedSets.size(); i++){
            String key = dateKeys.get(i);
            List<File> files = currentMap.get(key);
            count+= files.size();
            Set<Integer> selected = selectedSets.get(i);
            for(Integer index : selected){
                File file = files.get(index);
                selectedFiles.add(file);
            }
        }

        // When every file of a non-empty tab is selected, the title switches to cloud_no_select;
        // otherwise, including an empty tab, it shows cloud_all_select.
        if(count>0 && count==selectedFiles.size()){
            callback.setRightTitle(getString(R.string.cloud_no_select));
        }else{
            callback.setRightTitle(getString(R.string.cloud_all_select));
        }

        //通知上级界面选中列表
        callback.setSelectFiles(selectedFiles,count);

        //判断下标尺
        if(count>FAST_SCROLL_THRESHOLD){
            // Fast scroll is turned on only when the tab holds more than 20000 files, and is
            // turned off again when it drops to that number or below.
            listView.setFastScrollEnabled(true);
        }else{
            listView.setFastScrollEnabled(false);
        }
    }


    //0切换到未上传tab，1切换到全部tab
    @Override
    public void onPageSelected(int position) {
        // Page 0 and page 1 are routed through performClick, so onClick sets currentTab and
        // reloads the list; other positions change nothing here.
        super.onPageSelected(position);
        switch (position) {
            case 0:
                if (tvNotUpload != null) {
                    tvNotUpload.performClick();
                }
                break;
            case 1:
                if (tvAllUpload != null) {
                    tvAllUpload.performClick();
                }
                break;
        }
    }

    /**
     * 全选
     */
    @Override
    public void refreshSelection(){
        // Nothing happens before a scan result is loaded and the selection sets are built.
        if(currentMap==null || selectedSets==null){
            return;
        }
        //文件夹+判断被选中的数量，其中某一个没被选满就算全没选
        boolean checked = true;
        // A single date with fewer selected positions than files counts as not fully selected.
        // With no dates the flag stays true, and the clearing branch then does nothing.
        for(int i=0; i<currentMap.size(); i++){
            List<File> files = currentMap.get(dateKeys.get(i));
            if( files.size()>selectedSets.get(i).size()){
                checked = false;
                break;
            }
        }

        //如果此前全选了，则全部清空
        if(checked){
            // This works as a toggle: a fully selected tab is cleared, and anything less becomes
            // fully selected. For example, dates holding 3 and 2 files with 3 and 1 selected get
            // positions {0,1,2} and {0,1}.
            for(int i=0; i<selectedSets.size(); i++){
                selectedSets.get(i).clear();
            }
        }else{//否则就全部选上
            for(int i=0; i<selectedSets.size(); i++){
                for (int j=0; j<currentMap.get(dateKeys.get(i)).size(); j++){
                    selectedSets.get(i).add(j);
                }
            }
        }
        updateSelectionUi();
    }

    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
    }

    /**
     * 手机视频数据动态读入后的回调函数
     */
    @Override
    public void onDataChanged() {
        // This is reached through loadList, and the UI work is posted to the main thread. The null
        // checks skip it when the fragment is no longer attached to an activity.
        if(getActivity() == null || activity == null){
            return;
        }
        // loadList can run from a main-thread post or a tab click; the UI work is queued onto the
        // UI thread either way.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached by the time the runnable runs, so attachment
                // is checked again here.
                if(!isAdded()){
                    return;
                }

                refreshTimeline();

                // Ends the loading indicator shown in onViewCreated; it also runs after each tab
                // switch.
                activity.dismissLoading();

                // The three tab labels and the callback always get the counts of all three maps,
                // whichever tab is current.
                int num1 = countFiles(notUploadedFiles);
                int num2 = countFiles(uploadedFiles);
                int num3 = countFiles(allFiles);
                tvNotUpload.setText(getString(R.string.upload_not_yet_num, num1));
                tvHasUpload.setText(getString(R.string.upload_has_done_num, num2));
                tvAllUpload.setText(getString(R.string.upload_tab_all_num, num3));
                callback.updateTabCounts(num1, num2, num3);

                //设置反色
                tvNotUpload.setSelected(false);
                tvHasUpload.setSelected(false);
                tvAllUpload.setSelected(false);
                // Exactly one tab label ends up selected, chosen by the same currentTab mapping as
                // loadList.
                switch (currentTab){
                    case 1:
                        tvNotUpload.setSelected(true);
                        break;
                    case 2:
                        tvHasUpload.setSelected(true);
                        break;
                    default:
                        tvAllUpload.setSelected(true);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fragment中的view（控件）点击事件
     *
     * @param v 点击的Android Widget
     */
    @Override
    public void onClick(View v) {
        // Ids other than the three tabs leave currentTab unchanged but still reload the list,
        // which also clears the selection.
        super.onClick(v);
        switch (v.getId()) {
            //tab切换：只显示未上传Item
            case R.id.tv_not_upload_list:
                currentTab = 1;
                break;
            //tab切换：只显示已上传Item
            case R.id.tv_has_upload_list:
                currentTab = 2;
                break;
            //tab切换：所有Items
            case R.id.tv_all_upload_list:
                currentTab = 0;
                break;
        }

        loadList();
    }

    /**
     * 创建fragment，设置参数与数据
     *
     * @param savedInstanceState Fragment的状态保存bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments Bundle is expected to exist, as set by newInstance; a fragment built
        // another way would get null from getArguments.
        bucketId = getArguments().getString(ARG_BUCKET_ID, null);

        // The default locale is used for the pattern, which holds only digit fields.
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        todayDate = dateFormat.format(new Date(System.currentTimeMillis()));

    }

    /**
     * 界面创建，将相关UI初始化
     *
     * @param layoutInflater     填充布局的解析器
     * @param viewGroup          表示该布局属于哪个父类的子类
     * @param savedInstanceState Fragment的状态保持bundle
     * @return 创建的视图
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_cloud_select_photo, null);

        listView = (ListView)view.findViewById(R.id.lv_photo_timeline);

        // ListView shows this view whenever the adapter reports zero rows, for example before the
        // scan completes or for an empty tab.
        listView.setEmptyView(view.findViewById(R.id.view_empty_video));

        //未上传、已上传、全部 三个tab
        tvNotUpload = (TextView) view.findViewById(R.id.tv_not_upload_list);
        tvHasUpload = (TextView) view.findViewById(R.id.tv_has_upload_list);
        tvAllUpload = (TextView) view.findViewById(R.id.tv_all_upload_list);

        //tab的监听事件
        tvNotUpload.setOnClickListener(this);
        // All three tabs share the fragment's onClick, which tells them apart by view id.
        tvHasUpload.setOnClickListener(this);
        tvAllUpload.setOnClickListener(this);

        return view;
    }

    /**
     * 针对已经创建的视图进行处理的方法
     *
     * @param view               onCreateView中生成的Fragment的视图
     * @param savedInstanceState Fragment的状态保持bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter must exist before loadList runs, because updateSelectionUi calls
        // notifyDataSetChanged on it.
        initAdapter();

        if (activity != null) {
            // The indicator stays up until onDataChanged dismisses it once the scan result is
            // posted back.
            activity.showLoading(getString(R.string.cloud_scaning), true);
        }

        //多线程,不阻塞主线程
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                //外层是原生时间序Map,内层是每个时间对应的视频文件
                final Map<String, List<File>> all = MediaScanner.scanVideos(activity,bucketId);

                //分为已经出现在上传历史中和没有的
                final Map<String, List<File>> uploaded = new HashMap<>();
                final Map<String, List<File>> notUploaded = new HashMap<>();

                // A null scan result leaves both partitions empty and allFiles null; countFiles
                // and the tabs then show 0.
                if (all != null) {
                    for (String key : all.keySet()){
                        for (File file : all.get(key)){
                            // Each file is looked up in the upload history by its absolute path on
                            // the worker thread. This keeps the lookups, one per video, off the
                            // main thread.
                            boolean archived = UploadHistoryManager.getInstance().existsByLocalPath(file.getAbsolutePath());
                            if (archived){
                                // A date's list is created only when its first file arrives, so
                                // neither partition holds an empty list for a date.
                                if (uploaded.get(key)==null){
                                    uploaded.put(key,new ArrayList<File>());
                                }
                                uploaded.get(key).add(file);
                            }else{
                                if (notUploaded.get(key)==null){
                                    notUploaded.put(key,new ArrayList<File>());
                                }
                                notUploaded.get(key).add(file);
                            }
                        }
                    }
                }
                // The fields are assigned inside a main-thread post, so the adapter and click
                // handlers, which read them on the main thread, never see the three maps partly
                // replaced.
                AppApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // All three maps are swapped before loadList runs, so the counts in
                        // onDataChanged come from the same scan.
                        allFiles = all;
                        uploadedFiles = uploaded;
                        notUploadedFiles = notUploaded;
                        loadList();
                    }
                });
            }
        });
    } //end of onViewCreated
}
