/*
 * Lets the user pick photos from one media bucket for upload, grouped by date and split into
 * not-uploaded, uploaded and all tabs. onViewCreated scans the bucket on a pool thread, sorts each
 * file by whether the upload history knows its absolute path, and hands the three maps to the main
 * thread, which calls reloadTabList. reloadTabList points currentPhotos at the map for tabType and
 * re-sorts its dates, then onSelectAll rebuilds the empty selection sets and the line list and
 * refreshes the tab labels. The adapter, the selection sets and the image viewer all address a
 * photo by its date index and its position within that date's list, so photoDates, selectedSets
 * and currentPhotos must be replaced together. Every selection change ends in updateSelectionUi,
 * which redraws the list and reports the selected files and the total to the callback.
 */
package com.welnora.minecloud.ui.upload.selectfile;

import android.app.Activity;
import android.content.Intent;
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
import com.welnora.minecloud.ui.upload.imgviewer.ImageSelectionHolder;
import com.welnora.minecloud.ui.upload.imgviewer.LocalImageViewerActivity;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.TimeUtil;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.PhotoLine;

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

public class SelectFilePhotoFragment extends SelectFileBaseFragment {
    private final String TAG = SelectFilePhotoFragment.class.getSimpleName();
    private TextView notUploadTab;
    private TextView hasUploadTab;
    private TextView allUploadTab;
    private ListView listView;
    private BaseAdapter photoAdapter;
    /**
     * Points at one of the three maps below, chosen by tabType. Each key is a date string that
     * title lines parse with the yyyyMMdd format, and each value holds that date's files in
     * display order.
     */
    private Map<String, List<File>> currentPhotos;
    private Map<String, List<File>> allPhotos;
    private Map<String, List<File>> uploadedPhotos;
    private Map<String, List<File>> notUploadedPhotos;
    /**
     * Sorted keys of currentPhotos. Index i here is the same i used by selectedSets and by each
     * PhotoLine's date index, so this list must be rebuilt whenever currentPhotos changes.
     */
    private List<String> photoDates;//required list
    /**
     * Flattened rows for the adapter: for each date, one title line followed by its four-photo
     * rows.
     */
    private List<PhotoLine> lineList; //the complete linelist, will be changed
    /**
     * One set per date, parallel to photoDates, holding positions within that date's file list
     * rather than File objects. The positions only make sense against the currentPhotos and
     * photoDates they were built for.
     */
    private List<Set<Integer>> selectedSets;//选中情况
    private static final String BUCKET_ID_KEY = "BUCKET_ID";
    /**
     * updateSelectionUi compares this with the photo count of the current tab, so fast scroll
     * turns on only when a tab holds more than 20,000 photos.
     */
    private static final int FAST_SCROLL_THRESHOLD = 20 * 1000;
    /**
     * Any value other than 1 or 2 falls through to the default branch and shows every photo.
     */
    private int tabType = 1; //1 未上传 ; 2 已上传;  0 全部

    /**
     * The bucket id goes through the arguments bundle so that onCreate can read it back. onCreate
     * calls getArguments without a null check, so this factory is the expected way to create the
     * fragment.
     */
    public static SelectFileBaseFragment newInstance(String bucketId) {
        SelectFileBaseFragment f = new SelectFilePhotoFragment();
        Bundle args = new Bundle();
        args.putString(BUCKET_ID_KEY, bucketId);
        f.setArguments(args);
        return f;
    }

    /**
     * Switches the visible map to the current tab and rebuilds everything derived from it.
     * onSelectAll posts the rebuild to the UI thread, so the list changes after this method
     * returns.
     */
    private void reloadTabList() {

        switch (tabType) {
            case 1:
                currentPhotos = notUploadedPhotos;
                break;
            case 2:
                currentPhotos = uploadedPhotos;
                break;
            case 0:
            default:
                currentPhotos = allPhotos;
                break;
        }
        // Must come before the rebuild, because resetSelectionSets, buildLineList and
        // updateSelectionUi all size or index their data from this list.
        photoDates = MediaScanner.getSortedDates(currentPhotos);

        onSelectAll();
    }

    //打开预览
    private static final int REQUEST_IMAGE_VIEWER = 1042;
    /**
     * The two request codes tell onActivityResult where the result lives: an intent extra for
     * REQUEST_IMAGE_VIEWER, or ImageSelectionHolder for this one.
     */
    private static final int REQUEST_IMAGE_VIEWER_LARGE = 1043;

    /**
     * Flattens the current tab into one global list, walking dates in photoDates order and then
     * each date's list in order, and turns the per-date selection into global indices. For
     * example, with dates of 3 and 2 photos and position 1 of the second date selected, that
     * photo's global index is 3 + 1 = 4. index becomes the global position of the file that equals
     * the tapped one and stays 0 if none matches.
     */
    private void openImageViewer(File file) {
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Integer> selection = new ArrayList<Integer>();
        int index = 0;
        int gloIndex = 0;
        for (int i = 0; i < currentPhotos.size(); ++i) {
            String date = photoDates.get(i);
            List<File> list = currentPhotos.get(date);
            Set<Integer> selectedSet = selectedSets.get(i);
            for (int j = 0; j < list.size(); ++j) {
                paths.add(list.get(j).getAbsolutePath());
                if (selectedSet.contains(j)) {
                    selection.add(gloIndex);
                }
                if (list.get(j).equals(file)) {
                    index = gloIndex;
                }
                gloIndex++;
            }
        }
        // Fewer than 500 photos go through startForEdit. At 500 or more, startVastEdit is used
        // with the other request code, and onActivityResult then reads the selection from
        // ImageSelectionHolder instead of the intent.
        if (gloIndex < 500) {
            LocalImageViewerActivity.startForEdit(activity, paths, index, selection, REQUEST_IMAGE_VIEWER);
        } else {
            LocalImageViewerActivity.startVastEdit(activity, paths, index, selection, REQUEST_IMAGE_VIEWER_LARGE);
        }
    }

    /**
     * Does the reverse of the mapping in openImageViewer. It walks dates in the same order, counts
     * a running global index, and puts position j back into a date's set when the returned list
     * holds that index. Every set is cleared first, so photos missing from the selection end up
     * unselected. For example, sizes 3 and 2 with selection [4] give an empty first set and {1} in
     * the second.
     */
    private void applySelection(ArrayList<Integer> selection) {
        if (selection == null) return;
        if (selectedSets == null) return;
        if (photoDates == null) return;
        if (currentPhotos == null) return;
        int index = 0;
        for (int i = 0; i < selectedSets.size(); ++i) {
            Set<Integer> selectedSet = selectedSets.get(i);
            selectedSet.clear();
            String date = photoDates.get(i);
            // A date with no list is skipped without moving the global index forward, so indices
            // stay aligned only while currentPhotos still matches what was sent to the viewer.
            if (!currentPhotos.containsKey(date) || currentPhotos.get(date) == null)
                continue;
            for (int j = 0; j < currentPhotos.get(date).size(); ++j) {
                if (selection.contains(index)) {
                    selectedSet.add(j);
                }
                index++;
            }
        }
        updateSelectionUi();
    }
    /**
     * Rebuilds the selection sets and the line list, then refreshes the selection UI.
     */
    private void resetAllLists() {

        // The sets must be sized to the new dates before updateSelectionUi indexes them.
        // updateSelectionUi also calls notifyDataSetChanged, which is how the adapter picks up the
        // new lineList.
        resetSelectionSets();
        buildLineList();
        updateSelectionUi();
        // Scrolls back to the top after each rebuild, so switching tabs does not leave the list at
        // an old offset.
        if (lineList != null && lineList.size() > 0)
            listView.setSelection(0);
    }

    /**
     * Replaces the selection with one empty set per date of currentPhotos, so after each rebuild
     * nothing is selected. The list object is reused when it already exists.
     */
    private void resetSelectionSets() {
        {
            if (selectedSets == null) {
                selectedSets = new LinkedList<Set<Integer>>();
            } else {
                selectedSets.clear();
            }
            if (currentPhotos != null) {
                for (int i = 0; i < currentPhotos.size(); i++) {
                    HashSet<Integer> set = new HashSet<Integer>();
                    selectedSets.add(set);
                }
            }

        }
    }

    /**
     * For each date, emits one title line of type 4097 and then ceil(n/4) photo lines of type
     * 4098. Each photo line carries the date index and its row number within that date.
     */
    private void buildLineList() {
        if (lineList == null) {
            lineList = new ArrayList<PhotoLine>();
        } else {
            lineList.clear();
        }
        XLLog.info(TAG, "initLineList mPhotoDateList size : " + (photoDates != null ? photoDates.size() : -1));
        if (photoDates != null) {
            for (int i = 0; i < photoDates.size(); i++) {
                String date = photoDates.get(i);

                // 4097: date title line
                PhotoLine line = new PhotoLine(4097, i, -1, date);
                lineList.add(line);


                List<File> list = currentPhotos.get(date);
                // Ceiling division by 4. For example, 10 photos give (10-1)/4+1 = 3 rows holding
                // 4, 4 and 2. An empty list gives -1/4+1 = 1 in Java, so it still gets one row,
                // and that row has no photos.
                int lineCount = (list.size() - 1)/ 4 + 1;
                for (int j = 0; j < lineCount; j++) {

                    File photo1 = null;
                    File photo2 = null;
                    File photo3 = null;
                    File photo4 = null;
                    // The gets run in order, and the first index past the end throws and is
                    // caught, leaving it and the later slots null. For example, row 2 of 10 photos
                    // reads positions 8 and 9, then get(10) throws, so photo3 and photo4 stay
                    // null.
                    try {
                        photo1 = list.get(j * 4);
                        photo2 = list.get(j * 4 + 1);
                        photo3 = list.get(j * 4 + 2);
                        photo4 = list.get(j * 4 + 3);

                    } catch (Exception e) {
                        // the last line may hold fewer than four photos
                    }
                    // 4098: photo line
                    PhotoLine photoLine = new PhotoLine(4098, i, j, date,
                            photo1, photo2, photo3, photo4);
                    lineList.add(photoLine);

                }

            }

        }
    }

    private void initAdapter() {

        // Reads lineList, selectedSets and currentPhotos live on every bind, so these three must
        // be consistent with each other whenever notifyDataSetChanged runs.
        photoAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return lineList != null ? lineList.size() : 0;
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
            public View getView(final int position, View convertView, ViewGroup parent) {
                // One layout serves both line types. Each bind shows either the title part or the
                // photo part and hides the other, and the holder avoids repeating the findViewById
                // lookups on recycled views.
                PhotoLineHolder holder = null;
                if (convertView == null) {
                    convertView = View.inflate(activity, R.layout.item_cloud_select_photo, null);
                    holder = new PhotoLineHolder();
                    holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_line_title);
                    holder.todayText = (TextView) convertView.findViewById(R.id.tv_date_today);
                    holder.dayText = (TextView) convertView.findViewById(R.id.tv_date_day);
                    holder.monthText = (TextView) convertView.findViewById(R.id.tv_date_month);
                    holder.dateCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_date);
                    holder.photoLineLayout = (LinearLayout) convertView.findViewById(R.id.ll_line_photo);
                    holder.frame1 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_1);
                    holder.image1 = (ImageView) convertView.findViewById(R.id.iv_photo_1);
                    holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.cb_select_file_1);
                    holder.lighter1 = convertView.findViewById(R.id.v_lighter_1);
                    holder.checkArea1 = convertView.findViewById(R.id.v_check_area_1);
                    holder.frame2 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_2);
                    holder.image2 = (ImageView) convertView.findViewById(R.id.iv_photo_2);
                    holder.checkBox2 = (CheckBox) convertView.findViewById(R.id.cb_select_file_2);
                    holder.lighter2 = convertView.findViewById(R.id.v_lighter_2);
                    holder.checkArea2 = convertView.findViewById(R.id.v_check_area_2);
                    holder.frame3 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_3);
                    holder.image3 = (ImageView) convertView.findViewById(R.id.iv_photo_3);
                    holder.checkBox3 = (CheckBox) convertView.findViewById(R.id.cb_select_file_3);
                    holder.lighter3 = convertView.findViewById(R.id.v_lighter_3);
                    holder.checkArea3 = convertView.findViewById(R.id.v_check_area_3);
                    holder.frame4 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_4);
                    holder.image4 = (ImageView) convertView.findViewById(R.id.iv_photo_4);
                    holder.checkBox4 = (CheckBox) convertView.findViewById(R.id.cb_select_file_4);
                    holder.lighter4 = convertView.findViewById(R.id.v_lighter_4);
                    holder.checkArea4 = convertView.findViewById(R.id.v_check_area_4);

                    convertView.setTag(holder);
                } else {
                    holder = (PhotoLineHolder) convertView.getTag();
                }

                final PhotoLine line = lineList.get(position);

                // The set of the date this line belongs to, shared by its title line and all its
                // photo rows.
                final Set<Integer> selectedSet = selectedSets.get(line.getDateIndex());

                final List<File> linePhotos = currentPhotos.get(line.getDate());

                // A recycled view can still carry click handlers whose closures point at a line
                // shown earlier. Clearing them here means only the handlers set below for this
                // line stay active.
                holder.frame1.setOnClickListener(null);
                holder.frame2.setOnClickListener(null);
                holder.frame3.setOnClickListener(null);
                holder.frame4.setOnClickListener(null);
                holder.checkArea1.setOnClickListener(null);
                holder.checkArea2.setOnClickListener(null);
                holder.checkArea3.setOnClickListener(null);
                holder.checkArea4.setOnClickListener(null);


                if (line.getType() == 4097) {
                    holder.titleLayout.setVisibility(View.VISIBLE);


                    String date_s = line.getDate();
                    holder.todayText.setVisibility(View.GONE);
                    holder.dayText.setVisibility(View.VISIBLE);
                    holder.monthText.setVisibility(View.GONE);

                    try {
                        Date date = dateFormat.parse(date_s);

                        if (date != null && linePhotos != null) {
                            // The label is the formatted date plus the photo count in brackets.
                            // The third argument is true only when the date is outside the current
                            // year.
                            holder.dayText.setText(TimeUtil.formatDateTimeWithFlags(activity, date, !TimeUtil.isSameYear(date.getTime()), false) + " (" + linePhotos.size()+ ")");
                        }
                    } catch (ParseException e) {
                        // leave the date text unchanged
                    }

                    // The sets only ever hold valid positions, so a set whose size equals the
                    // photo count means every photo of the date is selected. This value is fixed
                    // when the view is bound.
                    final boolean lineSelected = (selectedSet.size() == linePhotos.size());
                    if (lineSelected) {
                        holder.dateCheckBox.setChecked(true);
                    } else {
                        holder.dateCheckBox.setChecked(false);
                    }

                    holder.titleLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击日期:" + line.getDate() + "(序号:" + line.getDateIndex() + ",选择状态:" + lineSelected + ")");
                            // The toggle relies on the value captured at bind time. This stays
                            // correct because updateSelectionUi calls notifyDataSetChanged, which
                            // rebinds the line with fresh state and a fresh listener.
                            if (lineSelected) {
                                selectedSets.get(line.getDateIndex()).clear();
                            } else {
                                // Selecting the date adds every position from 0 to n-1 to its set.
                                for (int j = 0; j < linePhotos.size(); j++) {
                                    selectedSets.get(line.getDateIndex()).add(j);
                                }
                            }
                            updateSelectionUi();
                        }
                    });

                    holder.photoLineLayout.setVisibility(View.GONE);
                } else {
                    holder.titleLayout.setVisibility(View.GONE);
                    holder.photoLineLayout.setVisibility(View.VISIBLE);

                    XLLog.info(TAG, "position : " + position + " , line.getPhoto_1() : " + line.getPhoto1());
                    // An empty slot becomes INVISIBLE rather than GONE, so it keeps its space and
                    // the other cells stay in four aligned columns.
                    if (line.getPhoto1() != null) {
                        holder.frame1.setVisibility(View.VISIBLE);
                        String tag = "file://" + line.getPhoto1().getPath();
                        // The tag records the path this ImageView last showed. Every selection
                        // change redraws the whole list, and the check keeps those redraws from
                        // reloading images the view already displays.
                        if (!tag.equals(holder.image1.getTag())) {
                            ImageLoader2.displayImage(tag, holder.image1, ImageLoader2.defaultOptions);
                            holder.image1.setTag(tag);
                        }
                    } else {
                        holder.frame1.setVisibility(View.INVISIBLE);
                    }

                    if (line.getPhoto2() != null) {
                        holder.frame2.setVisibility(View.VISIBLE);
                        String tag = "file://" + line.getPhoto2().getPath();
                        if (!tag.equals(holder.image2.getTag())) {
                            ImageLoader2.displayImage(tag, holder.image2, ImageLoader2.defaultOptions);
                            holder.image2.setTag(tag);
                        }
                    } else {
                        holder.frame2.setVisibility(View.INVISIBLE);
                    }

                    if (line.getPhoto3() != null) {
                        holder.frame3.setVisibility(View.VISIBLE);
                        String tag = "file://" + line.getPhoto3().getPath();
                        if (!tag.equals(holder.image3.getTag())) {
                            ImageLoader2.displayImage(tag, holder.image3, ImageLoader2.defaultOptions);
                            holder.image3.setTag(tag);
                        }
                    } else {
                        holder.frame3.setVisibility(View.INVISIBLE);
                    }

                    if (line.getPhoto4() != null) {
                        holder.frame4.setVisibility(View.VISIBLE);
                        String tag = "file://" + line.getPhoto4().getPath();
                        if (!tag.equals(holder.image4.getTag())) {
                            ImageLoader2.displayImage(tag, holder.image4, ImageLoader2.defaultOptions);
                            holder.image4.setTag(tag);
                        }
                    } else {
                        holder.frame4.setVisibility(View.INVISIBLE);
                    }



                    // Slot k of row r maps to position r*4+k in the date's list. For example, row
                    // 2, slot 3 is position 11, the same index the selection sets and
                    // openImageViewer use.
                    final int rowIndex = line.getRowIndex();

                    // The lighter overlay is shown only while the photo is selected, alongside the
                    // checked checkbox.
                    final boolean checked1 = selectedSet.contains(rowIndex * 4);
                    if (checked1) {
                        holder.checkBox1.setChecked(true);
                        holder.lighter1.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox1.setChecked(false);
                        holder.lighter1.setVisibility(View.INVISIBLE);
                    }
                    // The check area and the frame are separate tap targets: the check area
                    // toggles this position in the date's set, and the frame opens the viewer.
                    holder.checkArea1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto1().getAbsolutePath() + ",选中状态:" + checked1);

                            if (checked1) {
                                selectedSet.remove(rowIndex * 4);
                            } else {
                                selectedSet.add(rowIndex * 4);
                            }
                            updateSelectionUi();
                        }
                    });
                    // Opens the viewer on the whole current tab, starting at this photo.
                    holder.frame1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto1().getAbsolutePath() + ",选中状态:" + checked1);
                            openImageViewer(line.getPhoto1());
                        }
                    });


                    // Slot 2 uses the same scheme as slot 1, with position rowIndex*4+1.
                    final boolean checked2 = selectedSet.contains(rowIndex * 4 + 1);
                    if (checked2) {
                        holder.checkBox2.setChecked(true);
                        holder.lighter2.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox2.setChecked(false);
                        holder.lighter2.setVisibility(View.INVISIBLE);
                    }
                    holder.checkArea2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto2().getAbsolutePath() + ",选中状态:" + checked2);

                            if (checked2) {
                                selectedSet.remove(rowIndex * 4 + 1);
                            } else {
                                selectedSet.add(rowIndex * 4 + 1);
                            }
                            updateSelectionUi();
                        }
                    });

                    holder.frame2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            XLLog.d(TAG, "点击文件:" + line.getPhoto2().getAbsolutePath() + ",选中状态:" + checked2);
                            openImageViewer(line.getPhoto2());
                        }
                    });


                    // Slot 3 uses the same scheme, with position rowIndex*4+2.
                    final boolean checked3 = selectedSet.contains(rowIndex * 4 + 2);
                    if (checked3) {
                        holder.checkBox3.setChecked(true);
                        holder.lighter3.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox3.setChecked(false);
                        holder.lighter3.setVisibility(View.INVISIBLE);
                    }
                    holder.checkArea3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto3().getAbsolutePath() + ",选中状态:" + checked3);
                            if (checked3) {
                                selectedSet.remove(rowIndex * 4 + 2);
                            } else {
                                selectedSet.add(rowIndex * 4 + 2);
                            }
                            updateSelectionUi();
                        }
                    });

                    holder.frame3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto3().getAbsolutePath() + ",选中状态:" + checked3);
                            openImageViewer(line.getPhoto3());
                        }
                    });


                    // Slot 4 uses the same scheme, with position rowIndex*4+3.
                    final boolean checked4 = selectedSet.contains(rowIndex * 4 + 3);
                    if (checked4) {
                        holder.checkBox4.setChecked(true);
                        holder.lighter4.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox4.setChecked(false);
                        holder.lighter4.setVisibility(View.INVISIBLE);
                    }
                    holder.checkArea4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto4().getAbsolutePath() + ",选中状态:" + checked4);
                            if (checked4) {
                                selectedSet.remove(rowIndex * 4 + 3);
                            } else {
                                selectedSet.add(rowIndex * 4 + 3);
                            }
                            updateSelectionUi();
                        }
                    });

                    holder.frame4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            XLLog.d(TAG, "点击文件:" + line.getPhoto4().getAbsolutePath() + ",选中状态:" + checked4);
                            openImageViewer(line.getPhoto4());
                        }
                    });
                }

                return convertView;
            }

            // Holds the views of a single inflated row: the title controls and, for each of the
            // four cells, its frame, image, checkbox, overlay and check area.
            class PhotoLineHolder {
                RelativeLayout titleLayout;
                TextView todayText;
                TextView dayText;
                TextView monthText;
                CheckBox dateCheckBox;
                LinearLayout photoLineLayout;
                RelativeLayout frame1;
                ImageView image1;
                CheckBox checkBox1;
                View lighter1;
                View checkArea1;
                RelativeLayout frame2;
                ImageView image2;
                CheckBox checkBox2;
                View lighter2;
                View checkArea2;
                RelativeLayout frame3;
                ImageView image3;
                CheckBox checkBox3;
                View lighter3;
                View checkArea3;
                RelativeLayout frame4;
                ImageView image4;
                CheckBox checkBox4;
                View lighter4;
                View checkArea4;
            }
        };

        listView.setAdapter(photoAdapter);
    }

    /**
     * Created in onCreate and used to parse the date keys in title lines.
     */
    private SimpleDateFormat dateFormat;
    private String todayDate;
    private String bucketId;

    /**
     * Rebuilt in place on every updateSelectionUi, and the same list instance is passed to the
     * callback each time.
     */
    private List<File> selectedFiles = new LinkedList<File>();

    /**
     * Redraws the list and recomputes the selected files and the total for the current tab. It
     * does nothing once the fragment is detached. Files are gathered date by date, and within a
     * date in the set's iteration order, which a HashSet does not promise to be ascending.
     */
    private void updateSelectionUi() {

        if (!isAdded()) {
            return;
        }

        photoAdapter.notifyDataSetChanged();
        selectedFiles.clear();
        int totalCount = 0;

        for (int i = 0; i < selectedSets.size(); ++i) {
            String date = photoDates.get(i);
            List<File> list = currentPhotos.get(date);
            totalCount += list.size();
            for (Integer index : selectedSets.get(i)) {
                File file = list.get(index);
                selectedFiles.add(file);
            }
        }

        // When the tab has at least one photo and all of them are selected, the right title uses
        // cloud_no_select; otherwise it uses cloud_all_select. An empty tab therefore always shows
        // cloud_all_select.
        if (totalCount > 0 && totalCount == selectedFiles.size()) {
            callback.setRightTitle(getString(R.string.cloud_no_select));
        } else {
            callback.setRightTitle(getString(R.string.cloud_all_select));
        }
        callback.setSelectFiles(selectedFiles, totalCount);

        if (totalCount > FAST_SCROLL_THRESHOLD) {
            listView.setFastScrollEnabled(true);
        } else {
            listView.setFastScrollEnabled(false);
        }
    }


    @Override
    public void onPageSelected(int index) {
        super.onPageSelected(index);
        switch (index) {
            case 0:
                //未上传
                if (notUploadTab != null) {
                    notUploadTab.performClick();
                }
                break;
            case 1:
                //全部
                if (allUploadTab != null) {
                    allUploadTab.performClick();
                }
                break;
        }
    }


    @Override
    public void refreshSelection() {
        if (currentPhotos != null && selectedSets != null) {
            boolean atNone = true;
            for (int i = 0; i < currentPhotos.size(); ++i) {
                if (currentPhotos.get(photoDates.get(i)).size() > selectedSets.get(i).size()) {
                    atNone = false;
                    break;
                }
            }
            if (atNone) {
                for (int i = 0; i < selectedSets.size(); ++i) {
                    selectedSets.get(i).clear();
                }
            } else {
                for (int i = 0; i < selectedSets.size(); ++i) {
                    for (int j = 0; j < currentPhotos.get(photoDates.get(i)).size(); ++j) {
                        selectedSets.get(i).add(j);
                    }
                }
            }
            updateSelectionUi();
        }
    }


    @Override
    public void onLazyLoad() {
        super.onLazyLoad();
    }

    @Override
    public void onSelectAll() {

        if (getActivity() == null || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetAllLists();
                activity.dismissLoading();

                // Counts come from all three maps, not only the current one, so each tab label
                // shows its own total.
                int notUploadNum = countPhotos(notUploadedPhotos);
                int uploadNum = countPhotos(uploadedPhotos);
                int allnum = countPhotos(allPhotos);
                notUploadTab.setText(getString(R.string.upload_not_yet_num, notUploadNum));
                hasUploadTab.setText(getString(R.string.upload_has_done_num, uploadNum));
                allUploadTab.setText(getString(R.string.upload_tab_all_num, allnum));
                callback.updateTabCounts(notUploadNum, uploadNum, allnum);
                notUploadTab.setSelected(false);
                hasUploadTab.setSelected(false);
                allUploadTab.setSelected(false);
                // Exactly one tab is marked selected, matching tabType; all three are cleared
                // first so no earlier tab stays highlighted.
                switch (tabType) {
                    case 1:
                        //未上传
                        notUploadTab.setSelected(true);
                        break;
                    case 2:
                        //已上传
                        hasUploadTab.setSelected(true);

                        break;
                    case 0:
                    default:
                        //全部
                        allUploadTab.setSelected(true);
                        break;
                }


            }
        });
    }

    /**
     * Sums the list sizes of every date. A null map, as before the scan finishes, counts as 0.
     */
    private int countPhotos(Map<String, List<File>> tab) {
        int count = 0;
        if (tab != null) {
            for (String date_s : tab.keySet()) {
                count += tab.get(date_s).size();
            }
        }
        return count;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        switch (requestCode) {
            case REQUEST_IMAGE_VIEWER:
                // The small viewer returns the global indices in the selectlist extra, in the
                // numbering built by openImageViewer.
                applySelection(data.getIntegerArrayListExtra("selectlist"));
                break;
            case REQUEST_IMAGE_VIEWER_LARGE: {
                // The shared holder is cleared after use, so a later large result cannot pick up
                // this selection again.
                applySelection(ImageSelectionHolder.getInstance().resultSelection);
                ImageSelectionHolder.getInstance().clear();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_not_upload_list:
                tabType = 1;
                break;
            case R.id.tv_has_upload_list:
                tabType = 2;
                break;
            case R.id.tv_all_upload_list:
                tabType = 0;
                break;

        }

        reloadTabList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the id stored by newInstance; getArguments is not null-checked here.
        bucketId = getArguments().getString(BUCKET_ID_KEY, null);
        // The pattern must match the date keys, or title lines keep whatever text their view
        // showed before.
        dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        todayDate = dateFormat.format(new Date(
                System.currentTimeMillis()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The three tab views send their clicks to this fragment's onClick, where they change
        // tabType.
        View view = inflater.inflate(R.layout.fragment_cloud_select_photo, null);
        listView = (ListView) (view.findViewById(R.id.lv_photo_timeline));
        // The empty view appears whenever the adapter count is 0, including before the scan
        // finishes, because lineList is still null then.
        listView.setEmptyView(view.findViewById(R.id.view_empty_photo));
        notUploadTab = (TextView) view.findViewById(R.id.tv_not_upload_list);
        hasUploadTab = (TextView) view.findViewById(R.id.tv_has_upload_list);
        allUploadTab = (TextView) view.findViewById(R.id.tv_all_upload_list);
        notUploadTab.setOnClickListener(this);
        hasUploadTab.setOnClickListener(this);
        allUploadTab.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The adapter is set before the scan starts, so the list already reads from lineList,
        // which stays null and empty until the first reloadTabList.
        initAdapter();
        if (activity != null)
            activity.showLoading(getString(R.string.cloud_scaning), true);
        // The scan and the split by upload history run on a pool thread. The results are handed
        // to the UI thread, which stores them and calls reloadTabList.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A null scan result leaves both split maps empty rather than null.
                final Map<String, List<File>> scannedPhotos = MediaScanner.scanPhotos(activity, bucketId);
                final Map<String, List<File>> uploaded = new HashMap<String, List<File>>();
                final Map<String, List<File>> notUploaded = new HashMap<String, List<File>>();

                if (scannedPhotos != null) {
                    for (String date_s : scannedPhotos.keySet()) {
                        List<File> list = scannedPhotos.get(date_s);
                        for (File file : list) {
                            // A file counts as uploaded when the upload history has its absolute
                            // path. Every other file goes to the not-uploaded map under the same
                            // date key.
                            if (UploadHistoryManager.getInstance().existsByLocalPath(file.getAbsolutePath())) {
                                if (uploaded.get(date_s) == null) {
                                    uploaded.put(date_s, new ArrayList<File>());
                                }
                                uploaded.get(date_s).add(file);
                            } else {
                                if (notUploaded.get(date_s) == null) {
                                    notUploaded.put(date_s, new ArrayList<File>());
                                }
                                notUploaded.get(date_s).add(file);
                            }
                        }
                    }
                }
                // Posting to the main handler keeps the field writes and the rebuild on the UI
                // thread, so the adapter never reads maps that are being replaced from the pool
                // thread.
                AppApplication.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        allPhotos = scannedPhotos;
                        uploadedPhotos = uploaded;
                        notUploadedPhotos = notUploaded;
                        reloadTabList();
                    }
                });
            }
        });

    }
}
