/*
 * Scans the photos of one bucket on a background thread, splits them by whether
 * UploadedFileChecker reports each path as uploaded, and shows the chosen group as a timeline: a
 * header row per date, then rows of up to four photos. After the scan, the maps are handed to the
 * UI thread. switchTab picks the map for currentTab and sorts its dates, and onPauseData rebuilds
 * the rows, clears the selection and refreshes the tab counts. Selection is kept as one set of
 * list positions per date. updateSelectionState turns those sets into selectedFiles and reports
 * them through selectFileCallback. The image viewer gets the same selection as flat indices, and
 * restoreSelection maps its result back into the per-date sets.
 */
package com.welnora.minecloud.ui.fragment.selectFile;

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
import com.welnora.minecloud.ui.activity.LocalImageViewerActivity;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.selectFile.MediaScanner;
import com.welnora.minecloud.util.selectFile.TimelineItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectFilePhotoFragment extends SelectFileBaseFragment {

	private final String TAG = SelectFilePhotoFragment.class.getSimpleName();

	private static final String BUCKET_ID_KEY = "BUCKET_ID";
	/**
	 * The request code records which viewer launch is returning; onActivityResult reads the
	 * selection from the result intent for the small case and from SelectFileState for the large
	 * case.
	 */
	private static final int REQUEST_VIEW_SMALL = 1042;
	private static final int REQUEST_VIEW_LARGE = 1043;

	/**
	 * Fast scroll is turned on only when the current tab holds more photos than this.
	 */
	private static final int FAST_SCROLL_THRESHOLD = 20000;

	/**
	 * Tab ids; switchTab and onPauseData send any other value to the all-photos case through the
	 * default label.
	 */
	private static final int TAB_ALL = 0;
	private static final int TAB_NOT_UPLOADED = 1;
	private static final int TAB_UPLOADED = 2;

	/**
	 * Row kinds stored in TimelineItem: a date header, or a row of up to four photos.
	 */
	private static final int LINE_TYPE_DATE = 0x1001;
	private static final int LINE_TYPE_PHOTO = 0x1002;
	
	/**
	 * Passed unchanged to MediaScanner.scanPhotos; it is null when the argument bundle lacks the
	 * key.
	 */
	private String bucketId;

	private ListView listView;
	private TextView notUploadTab, uploadedTab, allTab;
	private BaseAdapter adapter;

	/**
	 * Today as yyyyMMdd, computed once in onCreate and used only to compare year prefixes in date
	 * headers.
	 */
	private String today;

	//Save by map
	private Map<String, List<File>> allPhotos, currentPhotos, uploadedPhotos, notUploadedPhotos;
	//Save by list
	private List<String> photoDates;
	/**
	 * Flattened rows the adapter shows, rebuilt by buildLineList on every tab switch.
	 */
	private List<TimelineItem> lineList;
	/**
	 * Index i matches photoDates index i and the date index stored in each TimelineItem; the sets
	 * are rebuilt empty on every tab switch, so a selection never carries over to another tab.
	 */
	private List<Set<Integer>> selectedIndexes;//对应currentPhotos中的文件的序号

	/**
	 * The same list instance is cleared and refilled by each updateSelectionState call before it
	 * is passed to the callback.
	 */
	private List<File> selectedFiles = new LinkedList<File>();

	private int currentTab = TAB_NOT_UPLOADED;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is read without a null check, so the fragment is expected to be created
		// through newInstance.
		bucketId = getArguments().getString(BUCKET_ID_KEY, null);

		// The header code in getView slices date keys at the same eight-digit year, month, day
		// positions, so it only compares the year part of this string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		today = sdf.format(new Date(System.currentTimeMillis()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_select_photo, null);

		listView = (ListView) view.findViewById(R.id.lv_photo_timeline);
		// The ListView shows the empty view whenever the adapter count is zero, which includes the
		// time before the first scan finishes.
		listView.setEmptyView(view.findViewById(R.id.view_empty_photo));

		notUploadTab = (TextView) view.findViewById(R.id.tv_not_upload_list);
		uploadedTab = (TextView) view.findViewById(R.id.tv_has_upload_list);
		allTab = (TextView) view.findViewById(R.id.tv_all_upload_list);

		// The fragment itself handles these clicks; onClick maps the view id to a tab.
		notUploadTab.setOnClickListener(this);
		uploadedTab.setOnClickListener(this);
		allTab.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The adapter must exist before the scan result arrives, because the rebuild ends in
		// updateSelectionState, which notifies it.
		initAdapter();

		if (activity != null) {
			// The loading state is dismissed inside onPauseData's UI runnable, after the rows have
			// been rebuilt.
			activity.showLoading("正在扫描中", true);
		}

		//Perform operations in async thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null scan result leaves every map empty or null; countFiles then reports zero
				// and the list shows its empty view.
				final Map<String, List<File>> scanned = MediaScanner.scanPhotos(activity, bucketId);

				final Map<String, List<File>> uploaded = new HashMap<>();
				final Map<String, List<File>> notUploaded = new HashMap<>();
				if (scanned != null) {
					for (String date: scanned.keySet()) {
						for (File photo: scanned.get(date)) {
							// Each file lands in exactly one of the two maps. Lists are created
							// only when a photo arrives, so no date key ever maps to an empty
							// list, and buildLineList and getView rely on that.
							if (UploadedFileChecker.getInstance().isUploaded(photo.getAbsolutePath())) {
								if (uploaded.get(date) == null) {
									uploaded.put(date, new ArrayList<File>());
								}
								uploaded.get(date).add(photo);
							} else {
								if (notUploaded.get(date) == null) {
									notUploaded.put(date, new ArrayList<File>());
								}
								notUploaded.get(date).add(photo);
							}
						}
					}
				}

				// The shared fields are replaced and the list rebuilt on the UI thread.
				if (activity != null) {
					// All three maps are swapped on the UI thread, so the adapter never reads a
					// half-built map while it binds rows.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							allPhotos = scanned;
							uploadedPhotos = uploaded;
							notUploadedPhotos = notUploaded;
							switchTab();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Adds up the list sizes of all dates; a null map counts as zero.
	 */
	private int countFiles(Map<String, List<File>> photos) {
		int total = 0;
		if (photos != null) {
			for (String date : photos.keySet()) {
				total += photos.get(date).size();
			}
		}
		return total;
	}

	public static SelectFileBaseFragment newInstance(String bucketId) {
		SelectFileBaseFragment fragment = new SelectFilePhotoFragment();

		Bundle bundle = new Bundle();
		bundle.putString(BUCKET_ID_KEY, bucketId);
		fragment.setArguments(bundle);

		return  fragment;
	}

	/**
	 * Flattens currentPhotos in photoDates order into one path list. Each selected position
	 * becomes its flat index, and the clicked file's flat index becomes the start position.
	 * Example: with date A holding 3 photos and B holding 2, and selections {1} in A and {0} in B,
	 * defaultChecked is [1, 3]; clicking B's second photo gives position 4. If the file is not
	 * found, position stays 0.
	 */
	private void openImageViewer(File file) {
		ArrayList<String> photoList = new ArrayList<>();
		ArrayList<Integer> defaultChecked = new ArrayList<>();
		int position = 0;
		int total = 0;
		// Bounding by currentPhotos.size() while indexing photoDates assumes photoDates has
		// exactly one entry per key of currentPhotos.
		for (int i = 0; i < currentPhotos.size(); i++) {
			String date = photoDates.get(i);
			List<File> photosOfDate = currentPhotos.get(date);
			Set<Integer> pos_of_date = selectedIndexes.get(i);

			for (int j = 0; j < photosOfDate.size(); j++) {
				photoList.add(photosOfDate.get(j).getAbsolutePath());
				if (pos_of_date.contains(j)) {
					defaultChecked.add(total);
				}

				if (photosOfDate.get(j).equals(file)) {
					position = total;
				}

				total++;
			}
		}

		// Fewer than 500 paths go through startForEdit with the small request code; larger sets
		// use startVastEdit with the large code, and the two codes return their selection by
		// different routes.
		if (total < 500) {
			LocalImageViewerActivity.startForEdit(activity,
					photoList, position, defaultChecked, REQUEST_VIEW_SMALL);
		} else {
			LocalImageViewerActivity.startVastEdit(activity,
					photoList, position, defaultChecked, REQUEST_VIEW_LARGE);
		}
	}

	/**
	 * Reverses openImageViewer's flattening by walking the dates in the same order with a running
	 * flat index. With A holding 3 and B holding 2, a selection of [1, 3] gives A {1} and B {0}.
	 * Each date's set is cleared first, so the result replaces the old selection rather than
	 * merging with it.
	 */
	private void restoreSelection(ArrayList<Integer> selection) {
		if (selection != null && selectedIndexes != null && photoDates != null && currentPhotos != null) {
			int index = 0;
			for (int i = 0; i < selectedIndexes.size(); i++) {
				Set<Integer> current = selectedIndexes.get(i);
				current.clear();

				String date = photoDates.get(i);
				if (currentPhotos.containsKey(date) && currentPhotos.get(date) != null) {
					for (int j = 0; j < currentPhotos.get(date).size(); j++) {
						if (selection.contains(index)) {
							current.add(j);
						}
						index++;
					}
				}
			}
			updateSelectionState();
		}
	}

	/**
	 * currentPhotos refers to one of the three scanned maps rather than a copy. The dates are
	 * re-sorted for that map before the rebuild, which clears the current selection.
	 */
	private void switchTab() {
		switch (currentTab) {
			case TAB_NOT_UPLOADED: {
				currentPhotos = notUploadedPhotos;
				break;
			}
			case TAB_UPLOADED: {
				currentPhotos = uploadedPhotos;
				break;
			}
			default:
			case TAB_ALL: {
				currentPhotos = allPhotos;
				break;
			}
		}
		photoDates = MediaScanner.getSortedDates(currentPhotos);

		//重构数据
		onPauseData();
	}

	private void resetLists() {
		// Sets must exist before updateSelectionState runs, because it indexes selectedIndexes by
		// photoDates position.
		initSelectionSets();

		buildLineList();

		//Notify the ListView to update（回调adapter刷新）
		updateSelectionState();

		if (lineList != null && lineList.size() > 0) {
			// Returns the list to the top after a tab change, since the old scroll offset belongs
			// to different rows.
			listView.setSelection(0);
		}
	}

	/**
	 * Creates one empty set per date of the current map.
	 */
	private void initSelectionSets() {
		if (selectedIndexes == null) {
			selectedIndexes = new LinkedList<>();
		} else {
			selectedIndexes.clear();
		}
		if (currentPhotos != null) {
			for (int i = 0; i < currentPhotos.size(); i++) {
				Set<Integer> temp = new HashSet<>();
				selectedIndexes.add(temp);
			}
		}
	}

	/**
	 * For each date, emits a header and then (n - 1) / 4 + 1 photo rows; row j holds list indices
	 * 4j to 4j+3. With 9 photos that gives 3 rows, and the last row holds only index 8.
	 */
	private void buildLineList() {
		if (lineList == null) {
			lineList = new ArrayList<>();
		} else {
			lineList.clear();
		}

		XLLog.info(TAG, "initLineList mPhotoDateList size : " + ((photoDates != null) ? photoDates.size() : -1));

		if (photoDates != null) {
			for (int i = 0; i < photoDates.size(); i++) {
				String date = photoDates.get(i);
				TimelineItem item = new TimelineItem(LINE_TYPE_DATE, i, -1, date);
				lineList.add(item);
				
				List<File> photos = currentPhotos.get(date);
				int line_count = (photos.size() - 1) / 4 + 1;
				for (int j = 0; j< line_count; j++) {
					File photo_1 = null, photo_2 = null, photo_3 = null, photo_4 = null;
					// The gets run in order, so the first index past the end throws; slots already
					// filled keep their files and the rest stay null, which getView reads as empty
					// cells.
					try {
						photo_1 = photos.get(4 * j);
						photo_2 = photos.get(4 * j + 1);
						photo_3 = photos.get(4 * j + 2);
						photo_4 = photos.get(4 * j + 3);
					} catch (Exception e) {
						//the last line may hold fewer than four photos
					}
					// Date index i and row index j are read back in getView through getDateIndex
					// and getLineIndex to find the selection set and the list offsets.
					TimelineItem line = new TimelineItem(LINE_TYPE_PHOTO, i, j, date, photo_1, photo_2, photo_3, photo_4);
					lineList.add(line);
				}
			}
		}
	}

	private void initAdapter () {
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Zero while no rows have been built, so the ListView shows its empty view.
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
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = View.inflate(activity, R.layout.item_cloud_select_photo, null);

					holder = new ViewHolder();
					holder.lineTitleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_line_title);
					holder.todayText = (TextView) convertView.findViewById(R.id.tv_date_today);
					holder.dayText = (TextView) convertView.findViewById(R.id.tv_date_day);
					holder.monthText = (TextView) convertView.findViewById(R.id.tv_date_month);
					holder.dateCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_date);

					holder.photoRowLayout = (LinearLayout) convertView.findViewById(R.id.ll_line_photo);

					holder.photoFrame1 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_1);
					holder.photoImage1 = (ImageView) convertView.findViewById(R.id.iv_photo_1);
					holder.photoCheckBox1 = (CheckBox) convertView.findViewById(R.id.cb_select_file_1);
					holder.photoLighter1 = convertView.findViewById(R.id.v_lighter_1);
					holder.photoCheckArea1 = convertView.findViewById(R.id.v_check_area_1);

					holder.photoFrame2 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_2);
					holder.photoImage2 = (ImageView) convertView.findViewById(R.id.iv_photo_2);
					holder.photoCheckBox2 = (CheckBox) convertView.findViewById(R.id.cb_select_file_2);
					holder.photoLighter2 = convertView.findViewById(R.id.v_lighter_2);
					holder.photoCheckArea2 = convertView.findViewById(R.id.v_check_area_2);

					holder.photoFrame3 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_3);
					holder.photoImage3 = (ImageView) convertView.findViewById(R.id.iv_photo_3);
					holder.photoCheckBox3 = (CheckBox) convertView.findViewById(R.id.cb_select_file_3);
					holder.photoLighter3 = convertView.findViewById(R.id.v_lighter_3);
					holder.photoCheckArea3 = convertView.findViewById(R.id.v_check_area_3);

					holder.photoFrame4 = (RelativeLayout) convertView.findViewById(R.id.rl_photo_frame_4);
					holder.photoImage4 = (ImageView) convertView.findViewById(R.id.iv_photo_4);
					holder.photoCheckBox4 = (CheckBox) convertView.findViewById(R.id.cb_select_file_4);
					holder.photoLighter4 = convertView.findViewById(R.id.v_lighter_4);
					holder.photoCheckArea4 = convertView.findViewById(R.id.v_check_area_4);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Each row looks up the live selection set and the photo list for its date; later
				// clicks change this same set.
				final TimelineItem item = lineList.get(position);
				//Selection of the date this line belongs to
				Set<Integer> selected = selectedIndexes.get(item.getDateIndex());
				final List<File> photos = currentPhotos.get(item.getDate());
				
				// Recycled views keep their old listeners, so all eight are cleared before binding
				// to stop a header row from firing handlers left by an earlier photo row.
				holder.photoFrame1.setOnClickListener(null);
				holder.photoFrame2.setOnClickListener(null);
				holder.photoFrame3.setOnClickListener(null);
				holder.photoFrame4.setOnClickListener(null);
				holder.photoCheckArea1.setOnClickListener(null);
				holder.photoCheckArea2.setOnClickListener(null);
				holder.photoCheckArea3.setOnClickListener(null);
				holder.photoCheckArea4.setOnClickListener(null);

				if (item.getType() == LINE_TYPE_DATE) {
					holder.lineTitleLayout.setVisibility(View.VISIBLE);

					String itemDate = item.getDate();
					holder.todayText.setVisibility(View.GONE);
					holder.dayText.setVisibility(View.VISIBLE);
					holder.monthText.setVisibility(View.GONE);
					// The month loses a leading zero, the day keeps its zero, and the year is
					// shown only when it differs from today's year; the count in brackets is that
					// date's total photos.
					String month = itemDate.substring(4, 6);
					month = month.startsWith("0") ? month.substring(1) : month;

					String year = itemDate.substring(0, 4);
					year = today.substring(0, 4).equals(year) ? "" : itemDate.substring(0, 4) + "年";
					String date = year + month + "月" + itemDate.substring(6) + "日";
					date += "(" + photos.size() + ")";
					holder.dayText.setText(date);

					// Sets only hold positions from 0 to n-1, so a size equal to n means every
					// photo of the date is selected.
					boolean select_date = selected.size() == photos.size();
					if (select_date) {
						holder.dateCheckBox.setChecked(true);
					} else {
						holder.dateCheckBox.setChecked(false);
					}

					// The click toggles based on the state captured at bind time;
					// updateSelectionState notifies the adapter, which rebinds the row with the
					// new state before the next click.
					final boolean _select_date = select_date;
					holder.lineTitleLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击日期:" + item.getDate()
									+ "(序号:" + item.getDateIndex()
									+ ",选择状态:" + _select_date + ")");
							if (_select_date) {
								selectedIndexes.get(item.getDateIndex()).clear();
							} else {
								for (int i = 0; i < photos.size(); i++) {
									selectedIndexes.get(item.getDateIndex()).add(i);
								}
							}
							updateSelectionState();
						}
					});

					// Header rows reuse the same layout and hide the photo row.
					holder.photoRowLayout.setVisibility(View.GONE);
				} else {
					holder.lineTitleLayout.setVisibility(View.GONE);

					holder.photoRowLayout.setVisibility(View.VISIBLE);

					XLLog.info(TAG, "position : " + position + " , line.getPhoto_1() : " + item.getPhoto1());
					// Skipping the load when the view's tag already holds this URL avoids
					// reloading images on every rebind. Empty cells are made INVISIBLE rather than
					// GONE, so the four columns keep their positions.
					if (item.getPhoto1() != null) {
						holder.photoFrame1.setVisibility(View.VISIBLE);
						final String url1 = "file://" + item.getPhoto1().getPath();
						if (!url1.equals(holder.photoImage1.getTag())) {
							ImageLoader2.displayImage(url1, holder.photoImage1, ImageLoader2.defaultOptions);
							holder.photoImage1.setTag(url1);
						}
					} else {
						holder.photoFrame1.setVisibility(View.INVISIBLE);
					}

					if (item.getPhoto2() != null) {
						holder.photoFrame2.setVisibility(View.VISIBLE);
						final String url2 = "file://" + item.getPhoto2().getPath();
						if (!url2.equals(holder.photoImage2.getTag())) {
							ImageLoader2.displayImage(url2, holder.photoImage2, ImageLoader2.defaultOptions);
							holder.photoImage2.setTag(url2);
						}
					} else {
						holder.photoFrame2.setVisibility(View.INVISIBLE);
					}

					if (item.getPhoto3() != null) {
						holder.photoFrame3.setVisibility(View.VISIBLE);
						final String url3 = "file://" + item.getPhoto3().getPath();
						if (!url3.equals(holder.photoImage3.getTag())) {
							ImageLoader2.displayImage(url3, holder.photoImage3, ImageLoader2.defaultOptions);
							holder.photoImage3.setTag(url3);
						}
					} else {
						holder.photoFrame3.setVisibility(View.INVISIBLE);
					}

					if (item.getPhoto4() != null) {
						holder.photoFrame4.setVisibility(View.VISIBLE);
						final String url4 = "file://" + item.getPhoto4().getPath();
						if (!url4.equals(holder.photoImage4.getTag())) {
							ImageLoader2.displayImage(url4, holder.photoImage4, ImageLoader2.defaultOptions);
							holder.photoImage4.setTag(url4);
						}
					} else {
						holder.photoFrame4.setVisibility(View.INVISIBLE);
					}

					// Cell k of row j is list index 4j+k-1, the same layout buildLineList used, so
					// the set entries line up with currentPhotos.
					int line_index = item.getLineIndex();
					final boolean photo1_state = selected.contains(4 * line_index);

					if (photo1_state) {
						holder.photoCheckBox1.setChecked(true);
						holder.photoLighter1.setVisibility(View.VISIBLE);
					} else {
						holder.photoCheckBox1.setChecked(false);
						holder.photoLighter1.setVisibility(View.INVISIBLE);
					}
					// The tick area only toggles selection, while the frame opens the viewer. This
					// listener is set only when the row is bound, and the handler dereferences
					// getPhoto1.
					holder.photoCheckArea1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto1().getAbsolutePath()
									+ ",选中状态:" + photo1_state);
							if (photo1_state) {
								selected.remove(4 * line_index);
							} else {
								selected.add(4 * line_index);
							}
							updateSelectionState();
						}
					});

					holder.photoFrame1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto1().getAbsolutePath()
									+ ",选中状态:" + photo1_state);
							openImageViewer(item.getPhoto1());
						}
					});

					// Cells two to four repeat cell one with offsets 1, 2 and 3 into the date's
					// list.
					final boolean photo2_state = selected.contains(4 * line_index + 1);

					if (photo2_state) {
						holder.photoCheckBox2.setChecked(true);
						holder.photoLighter2.setVisibility(View.VISIBLE);
					} else {
						holder.photoCheckBox2.setChecked(false);
						holder.photoLighter2.setVisibility(View.INVISIBLE);
					}
					holder.photoCheckArea2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto2().getAbsolutePath()
									+ ",选中状态:" + photo2_state);
							if (photo2_state) {
								selected.remove(4 * line_index + 1);
							} else {
								selected.add(4 * line_index + 1);
							}
							updateSelectionState();
						}
					});

					holder.photoFrame2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto2().getAbsolutePath()
									+ ",选中状态:" + photo2_state);
							openImageViewer(item.getPhoto2());
						}
					});

					final boolean photo3_state = selected.contains(4 * line_index + 2);

					if (photo3_state) {
						holder.photoCheckBox3.setChecked(true);
						holder.photoLighter3.setVisibility(View.VISIBLE);
					} else {
						holder.photoCheckBox3.setChecked(false);
						holder.photoLighter3.setVisibility(View.INVISIBLE);
					}
					holder.photoCheckArea3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto3().getAbsolutePath()
									+ ",选中状态:" + photo3_state);
							if (photo3_state) {
								selected.remove(4 * line_index + 2);
							} else {
								selected.add(4 * line_index + 2);
							}
							updateSelectionState();
						}
					});

					holder.photoFrame3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto3().getAbsolutePath()
									+ ",选中状态:" + photo3_state);
							openImageViewer(item.getPhoto3());
						}
					});

					final boolean photo4_state = selected.contains(4 * line_index + 3);
					if (photo4_state) {
						holder.photoCheckBox4.setChecked(true);
						holder.photoLighter4.setVisibility(View.VISIBLE);
					} else {
						holder.photoCheckBox4.setChecked(false);
						holder.photoLighter4.setVisibility(View.INVISIBLE);
					}
					holder.photoCheckArea4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto4().getAbsolutePath()
									+ ",选中状态:" + photo4_state);
							if (photo4_state) {
								selected.remove(4 * line_index + 3);
							} else {
								selected.add(4 * line_index + 3);
							}
							updateSelectionState();
						}
					});

					holder.photoFrame4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							XLLog.debug(TAG, "点击文件:" + item.getPhoto4().getAbsolutePath()
									+ ",选中状态:" + photo4_state);
							openImageViewer(item.getPhoto4());
						}
					});
				}

				return convertView;
			}

			// Caches view lookups per recycled row; todayText and monthText are only ever hidden.
			class ViewHolder {
				RelativeLayout lineTitleLayout;
				TextView todayText;
				TextView dayText;
				TextView monthText;
				CheckBox dateCheckBox;

				LinearLayout photoRowLayout;
				RelativeLayout photoFrame1;
				ImageView photoImage1;
				CheckBox photoCheckBox1;
				View photoLighter1, photoCheckArea1;
                RelativeLayout photoFrame2;
				ImageView photoImage2;
				CheckBox photoCheckBox2;
				View photoLighter2,	photoCheckArea2;
                RelativeLayout photoFrame3;
				ImageView photoImage3;
				CheckBox photoCheckBox3;
				View photoLighter3,	photoCheckArea3;
                RelativeLayout photoFrame4;
				ImageView photoImage4;
				CheckBox photoCheckBox4;
				View photoLighter4,	photoCheckArea4;
			}
		};
		
		listView.setAdapter(adapter);
	}

	/**
	 * Runs only while the fragment is added, since getString and the callback need an attached
	 * host. It rebuilds selectedFiles date by date in photoDates order; within a date the order
	 * follows HashSet iteration, not list position. total is the photo count of the current tab,
	 * not the selected count.
	 */
	private void updateSelectionState() {
		if (isAdded()) {
			adapter.notifyDataSetChanged();

			selectedFiles.clear();
			
			int total = 0;
			for (int i = 0; i < selectedIndexes.size(); i++) {
				String date = photoDates.get(i);
				List<File> photos = currentPhotos.get(date);
				total += photos.size();
				for (Integer j: selectedIndexes.get(i)) {
					File info = photos.get(j);
					selectedFiles.add(info);
				}
			}

			//Update Select All button's text
			if (total > 0 && total == selectedFiles.size()) {
				selectFileCallback.setSelectAllText(getString(R.string.cloud_no_select));
			} else {
				selectFileCallback.setSelectAllText(getString(R.string.cloud_all_select));
			}

			//Call back with the selected files and the total count
			selectFileCallback.onSelectionChanged(selectedFiles, total);

			// The threshold is compared with the tab's photo count, not with the row count.
			if (total > FAST_SCROLL_THRESHOLD) {
				listView.setFastScrollEnabled(true);
			} else {
				listView.setFastScrollEnabled(false);
			}
		}
	}

	/**
	 * Page 0 and page 1 trigger the not-uploaded and all tabs through performClick, which goes
	 * through onClick and switchTab and therefore resets the selection.
	 */
	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
		switch (position) {
			case 0: {
				if (notUploadTab != null) notUploadTab.performClick();
				break;
			}
			case 1: {
				if (allTab != null) allTab.performClick();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Toggles select-all for the current tab. If every date is fully selected, all sets are
	 * cleared; otherwise every position is added. An empty tab counts as fully selected, so
	 * nothing changes.
	 */
	@Override
	public void refreshSelection() {
		if (currentPhotos == null || selectedIndexes == null) return;

		boolean isAllSelected = true;
		for (int i = 0; i < currentPhotos.size(); i++) {
			int total = currentPhotos.get(photoDates.get(i)).size();
			if (total > selectedIndexes.get(i).size()) {
				isAllSelected = false;
				break;
			}
		}

		if (isAllSelected) {
			//Clear selection of all dates
			for (int i = 0; i < selectedIndexes.size(); i++) {
				selectedIndexes.get(i).clear();
			}
		} else {
			//Add all items to selection of all dates
			for (int i = 0; i < selectedIndexes.size(); i++) {
				int count = currentPhotos.get(photoDates.get(i)).size();
				for (int j = 0; j < count; j++) {
					selectedIndexes.get(i).add(j);
				}
			}
		}

		updateSelectionState();
	}

	@Override
	public void onLazyLoad() {
		super.onLazyLoad();
	}

	/**
	 * Returns early when detached; otherwise posts the rebuild, the loading dismissal and the tab
	 * labels to the UI thread in that order.
	 */
	@Override
	public void onPauseData() {
		if (getActivity() == null) {
			return;
		}
		if (activity != null) {
			// May be called off the UI thread, so all view work is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetLists();
					activity.dismissLoading();

					//Update the tab counts
					int countNotUploaded = countFiles(notUploadedPhotos);
					int countUploaded = countFiles(uploadedPhotos);
					int countAll = countFiles(allPhotos);
					notUploadTab.setText(String.format("未上传(%d)", countNotUploaded));
					uploadedTab.setText(String.format("已上传(%d)", countUploaded));
					allTab.setText(String.format("全部(%d)", countAll));
					selectFileCallback.onCountsChanged(countNotUploaded, countUploaded, countAll);
					// Every tab is deselected first, so exactly one ends up highlighted.
					notUploadTab.setSelected(false);
					uploadedTab.setSelected(false);
					allTab.setSelected(false);
					switch (currentTab) {
						case TAB_NOT_UPLOADED: {
							notUploadTab.setSelected(true);
							break;
						}
						case TAB_UPLOADED: {
							uploadedTab.setSelected(true);
							break;
						}
						default:
						case TAB_ALL: {
							allTab.setSelected(true);
							break;
						}
					}
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and results without an intent leave the selection untouched.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
				case REQUEST_VIEW_SMALL: {
					restoreSelection(data.getIntegerArrayListExtra("selectlist"));
					break;
				}
				case REQUEST_VIEW_LARGE: {
					// The large viewer passes its selection through the SelectFileState singleton;
					// reset afterwards stops a stale list from being applied by a later result.
					restoreSelection(SelectFileState.getInstance().selectList);
					SelectFileState.getInstance().reset();
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Any click reaching here, including ids not listed, ends in switchTab, which rebuilds the
	 * rows and clears the selection even when the tab did not change.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_not_upload_list: {
				currentTab = TAB_NOT_UPLOADED;
				break;
			}
			case R.id.tv_has_upload_list: {
				currentTab = TAB_UPLOADED;
				break;
			}
			case R.id.tv_all_upload_list: {
				currentTab = TAB_ALL;
				break;
			}
			default:
				break;
		}
		switchTab();
	}
}
