/*
 * Shows file search results in a ListView grouped into sections, each with a title row, and ends
 * with a totals row. The sections are folders (only when a debug flag allows), documents, images
 * four to a row, videos, music and other files. Tapping a file opens it in the matching viewer, or
 * offers a BT task for type 6. showResults flattens the results into `files` and into `lines`, one
 * SearchLineData per row; each row stores its item's index in `files` as fileIndex, and its type
 * picks the adapter layout. Selection state is the `editing` flag plus the `selected` set of
 * indices into `files`, and every change goes through notifyChanged, which redraws the list and
 * reports the chosen files to the registered ResultListener. showResults and the selection calls
 * rely on the adapter that onViewCreated builds, so they must come after it.
 */
package com.welnora.minecloud.ui.storage.search.page;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppConfig;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.DeviceManager;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.manager.DebugMenuManager;
import com.welnora.minecloud.manager.bean.DefaultPartitionDir;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.doc.OpenFileActivity;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskDirInfoFragment;
import com.welnora.minecloud.ui.storage.fmgr.page.DiskManagerActivity;
import com.welnora.minecloud.ui.storage.search.SearchController;
import com.welnora.minecloud.ui.storage.search.SearchFileData;
import com.welnora.minecloud.ui.storage.search.SearchLineData;
import com.welnora.minecloud.ui.storage.search.SearchResultView;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui2.dialog.ConfirmDialog2;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.FileUtils;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.stat.StatManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class SearchAllFragment extends BaseFragment implements SearchResultView, SearchController {
	private ListView listView;
	private BaseAdapter adapter;

	/**
	 * Flat list of the shown results in display order; `selected`, SearchLineData.fileIndex and
	 * onItemClick all index into it, so it must be replaced together with `lines`.
	 */
	private List<SearchFileData> files;
	/**
	 * One entry per ListView row; its type (0 to 5) picks the adapter layout, and title rows carry
	 * fileIndex and fileCount spanning their section.
	 */
	private List<SearchLineData> lines;
	/**
	 * Last keyword passed to showKeyword; when non-empty, file and video names are highlighted
	 * with a regex built from it.
	 */
	private String keyword;
	private SearchController.ResultListener listener;
	private TextView errorText;
	private TextView emptyTagText;
	private TextView emptyText;
	/**
	 * True while the list shows selection marks; clicks then toggle indices in `selected` instead
	 * of opening files.
	 */
	private boolean editing;
	/**
	 * Indices into `files`; cleared whenever results are replaced or selection ends, since old
	 * indices would point at other files.
	 */
	private Set<Integer> selected = new HashSet<Integer>();
	/**
	 * Rebuilt by notifyChanged from `selected` on each change and handed to the listener; HashSet
	 * iteration means its order need not follow the list.
	 */
	private List<SearchFileData> selectedFiles = new LinkedList<SearchFileData>();
	/**
	 * Empty View returned for the top row when no header is set or while selecting, which hides
	 * the header during selection.
	 */
	private View footerView;
	private View headerView;
	/**
	 * Read from the "type" argument in onViewCreated; when equal to MODE_EDIT it allows long-press
	 * selection and picks the tag-style empty text.
	 */
	private int type = 0;
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	/**
	 * Only when this is true and a header is set does an empty result keep the list showing the
	 * header row instead of the empty state.
	 */
	private boolean keepEmpty = false;

	/**
	 * Opens allFiles[at] by the type FileTypeUtil derives from its name, and ignores directories.
	 * Type 3 passes 1 and type 4 passes 0 as OpenFileActivity's third argument; unknown types, and
	 * type 6 with showCloudAddition off, pass 2.
	 */
	public static void openFileAt(int at, List<DiskFile> allFiles, BaseActivity activity) {
		DiskFile file = allFiles.get(at);
		if (file.isDirectory()) {
			return;
		}
		switch (FileTypeUtil.getFileType(file.getName())) {
		case 2: // 视频
			VideoHistoryManager.playVideo(activity, file, DownloadFileManager.getInstance().getLocalFile(file));
			break;
		case 3: // 音乐
			OpenFileActivity.start(activity, file, 1, 0);
			break;
		case 4: // 文档
			OpenFileActivity.start(activity, file, 0, 0);
			break;
		case 5: // 图片
			List<DiskImageFile> images = new ArrayList<DiskImageFile>(); // 注意变量的作用域，不可以定义在for循环中
			int curr = 0;
			// Only non-directory image entries go into the gallery, and curr is the clicked file's
			// position among them. For example, allFiles [doc, imgA, dir, imgB] with at=3 gives
			// images [imgA, imgB] and curr=1.
			for (DiskFile f : allFiles) {
				if (f == null || f.isDirectory() || FileTypeUtil.getFileType(f.getName()) != 5) {
					continue;
				}
				if (f instanceof DiskImageFile) {
					images.add((DiskImageFile) f);
				} else {
					// Other entries are rewrapped with rotation 0; the match below still compares
					// the original object, so the clicked file is found either way.
					DiskImageFile img = new DiskImageFile(f.getPath(), f.getType(), f.getLastModified(), f.getSize(), 0);
					images.add(img);
				}
				if (file == f) {
					curr = images.size() - 1;
				}
			}
			GalleryActivity.start(activity, images, curr);
			break;
		case 6: // 种子
			// 判断是否可以创建下载任务
			if (!AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
				OpenFileActivity.start(activity, file, 2, 0);
				return;
			}

			DefaultPartitionDir partitionDir = DeviceManager.getInstance().getCurrentDevice().getDefaultDir(-1, false, file.length()); // 判断分区剩余空间是否足够用
			// Any of the three checks failing (no partition found, no default folder, or
			// user-usable space below the file's length) shows a toast instead of the dialog.
			if (partitionDir.dp == null || TextUtils.isEmpty(partitionDir.defaultDir) || partitionDir.dp.getUserUseableSpace() < file.length()) {
				ToastUtil2.show(R.string.remain_space_not_enough);
				return;
			}
			// Cancel only dismisses; confirm dismisses, then creates the BT task from the file's
			// name and path in the chosen partition directory.
			final ConfirmDialog2 dialog = new ConfirmDialog2(activity);
			dialog.setTitleVisibility(View.GONE);
			dialog.setContentText(activity.getString(R.string.create_bt_task_note));
			dialog.setLeftButtonText(activity.getString(R.string.dialog_cancel));
			dialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.dismiss();
				}
			});
			// Final copies so the anonymous confirm listener can capture them.
			final DefaultPartitionDir dir = partitionDir;
			final DiskFile taskFile = file;
			dialog.setRightButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.dismiss();

					DiskDirInfoFragment.createBtTask(taskFile.getName(), taskFile.getPath(), dir , activity);
				}
			});
			dialog.show();
			// Reported as soon as the dialog is shown, whether or not the user confirms.
			StatManager.reportCloudAddScene("", "bt", 1);
			break;
		default:
			OpenFileActivity.start(activity, file, 2, 0);
			break;
		}
	}

	/**
	 * Wraps one file in a list so openFileAt can handle it; an image then opens a gallery holding
	 * just that image.
	 */
	public static void openFile(DiskFile file, BaseActivity activity) {
		List<DiskFile> files = new ArrayList<DiskFile>();
		files.add(file);
		openFileAt(0, files, activity);
	}

	/**
	 * Builds a DiskFile carrying only id, path and size and passes it to
	 * DownloadHelper.setStatusIcon, which draws onto target.
	 */
	public static void loadThumb(final SearchFileData file, ImageView target) {
		DiskFile diskFile = new DiskFile();
		diskFile.setId(file.id);
		diskFile.setPath(file.path);
		diskFile.setSize(file.size);

		DownloadHelper.setStatusIcon(target, diskFile);
	}

	/**
	 * Stores the mode under "type"; onViewCreated reads it back and uses MODE_NORMAL (0) when the
	 * key is absent.
	 */
	public static SearchAllFragment newInstance(int type) {
		final SearchAllFragment fragment = new SearchAllFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_search_all;
	}

	/**
	 * Consumes Back only while selecting, leaving selection mode instead of closing the screen.
	 */
	@Override
	public boolean onBackPressed() {
		if (editing) {
			stopSearch();
			return true;
		}
		return false;
	}

	/**
	 * Toggles select-all without touching `editing`: if every index is selected it clears them,
	 * otherwise it selects 0..size-1. With 5 files and 2 selected, one call selects all 5 and a
	 * second clears them. Does nothing before the first results arrive.
	 */
	@Override
	public void startSearch() {
		if (files != null) {
			boolean selectAll = selected.size() == files.size();
			if (selectAll) {
				selected.clear();
			} else {
				selected.clear();
				for (int i = 0; i < files.size(); ++i) {
					selected.add(i);
				}
			}
			notifyChanged();
		}
	}

	/**
	 * Leaves selection mode and drops all marks; showResults calls it after replacing data so
	 * stale indices do not survive.
	 */
	@Override
	public void stopSearch() {
		editing = false;
		selected.clear();
		notifyChanged();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final View root = view;
		Bundle args = getArguments();

		// Without arguments the mode stays MODE_NORMAL.
		if (args != null) 
			type = args.getInt("type", 0);

		errorText = view.findViewById(R.id.tv_error_net);
		emptyText = view.findViewById(R.id.tv_empty_view);
		emptyTagText = view.findViewById(R.id.tv_empty_filetags);
		listView = view.findViewById(R.id.rv_search_result);
		// Shared empty View used for the top row when the header must not show.
		footerView = new View(root.getContext());

		// Adapter over `lines`. Each row type has its own layout and holder, and getViewTypeCount
		// returns 6, so ListView only recycles a view into a row of the same type.
		adapter = new BaseAdapter() {
			// getItemViewType returns the row's stored type directly, so rows must use exactly
			// these values; TYPE_NONE is the top header row.
			private static final int TYPE_TITLE = 0;
			private static final int TYPE_FILE = 1;
			private static final int TYPE_IMAGE = 2;
			private static final int TYPE_VIDEO = 3;
			private static final int TYPE_BOTTOM = 4;
			private static final int TYPE_NONE = 5;
			
			private class TitleHolder {
				public ImageView icon;
				public TextView nameText;
				public View divider;
			}

			private class FileHolder {
				public ImageView icon;
				public TextView nameText;
				public TextView infoText;
				public ImageView selectIcon;
				public ImageView statusIcon;
			}
			
			private class BottomHolder {
				public TextView totalText;
			}

			private class ImageRowHolder {
				public ViewGroup row1;
				public ViewGroup row2;
				public ViewGroup row3;
				public ViewGroup row4;
				
				public ImageView image1;
				public ImageView play1;
				public TextView duration1;
				public ImageView image2;
				public ImageView play2;
				public TextView duration2;
				public ImageView image3;
				public ImageView play3;
				public TextView duration3;
				public ImageView image4;
				public ImageView play4;
				public TextView duration4;

				public ImageView select1;
				public TextView title1;
				public ImageView select2;
				public TextView title2;
				public ImageView select3;
				public TextView title3;
				public ImageView select4;
				public TextView title4;
			}
			
			class VideoHolder {
				public ImageView poster;
				public CheckBox checkBox;
				public TextView nameText;
				public TextView durationText;
				public TextView sizeText;
			}

			@Override
			public int getCount() {
				return lines == null ? 0 : lines.size();
			}

			// Rows read `lines` directly, so no item object is exposed.
			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// One more than the highest constant, since ListView expects view types in 0..count-1.
			@Override
			public int getViewTypeCount() {
				return TYPE_NONE + 1;
			}

			@Override
			public int getItemViewType(int position) {
				return lines.get(position).type;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				switch (getItemViewType(position)) {
				case TYPE_TITLE: {
					TitleHolder holder;
					if (convertView == null) {
						convertView = View.inflate(root.getContext(), R.layout.item_file_search_result_title, null);
						holder = new TitleHolder();
						holder.icon = (ImageView) convertView.findViewById(R.id.iv_title_icon);
						holder.nameText = (TextView) convertView.findViewById(R.id.tv_title_name);
						holder.divider = convertView.findViewById(R.id.view_partline);
						convertView.setTag(holder);
					} else {
						holder = (TitleHolder) convertView.getTag();
					}

					// Icon and label come from the section's fileType; image and video sections
					// hide the divider.
					String type;
					switch (lines.get(position).fileType) {
					case -1: // 文件夹
						holder.icon.setImageResource(R.drawable.query_dir_folder);
						type = getString(R.string.f_floder);
						holder.divider.setVisibility(View.VISIBLE);
						break;
					case 4: // 文档
						holder.icon.setImageResource(R.drawable.search_icon_doc);
						type = getString(R.string.search_all_type_doc);
						holder.divider.setVisibility(View.VISIBLE);
						break;
					case 5: // 图片
						holder.icon.setImageResource(R.drawable.search_icon_pic);
						type = getString(R.string.search_all_type_image);
						holder.divider.setVisibility(View.GONE);
						break;
					case 2: // 视频
						holder.icon.setImageResource(R.drawable.search_icon_video);
						type = getString(R.string.search_all_type_video);
						holder.divider.setVisibility(View.GONE);
						break;
					case 3: // 音乐
						holder.icon.setImageResource(R.drawable.search_icon_music);
						type = getString(R.string.search_all_type_music);
						holder.divider.setVisibility(View.VISIBLE);
						break;
					default:
						holder.icon.setImageResource(R.drawable.search_icon_doc);
						type = getString(R.string.search_all_type_other);
						holder.divider.setVisibility(View.VISIBLE);
						break;
					}
					holder.nameText.setText(type);
					// In selection mode the icon becomes a section checkbox, checked only when
					// every index from fileIndex to fileIndex+fileCount-1 is selected. For a
					// section starting at 3 with 4 files and {3,4} selected, it shows unchecked
					// and a tap adds 3 to 6. When all are selected, a tap removes them all.
					if (editing) {
						boolean checked = true;
						for (int i = lines.get(position).fileIndex; i < lines.get(position).fileIndex + lines.get(position).fileCount; ++i) {
							if (!selected.contains(i)) {
								checked = false;
								break;
							}
						}
						if (checked) {
							holder.icon.setImageResource(R.drawable.common_selected);
						} else {
							holder.icon.setImageResource(R.drawable.common_unselected_header);
						}
						final boolean fchecked = checked;
						// fchecked is the state at bind time; notifyChanged rebinds the row, so
						// the next tap sees the new state.
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								for (int i = lines.get(position).fileIndex; i < lines.get(position).fileIndex + lines.get(position).fileCount; ++i) {
									if (fchecked) {
										selected.remove(i);
									} else {
										selected.add(i);
									}
								}
								notifyChanged();
							}
						});
					} else {
						// Cleared because a recycled title view may still carry the listener set
						// while selecting.
						convertView.setOnClickListener(null);
					}
					break;
				}

				case TYPE_FILE: {
					FileHolder holder;
					if (convertView == null) {
						convertView = View.inflate(root.getContext(), R.layout.item_file_search_result_file, null);
						holder = new FileHolder();
						holder.icon = convertView.findViewById(R.id.iv_file_icon);
						holder.nameText = convertView.findViewById(R.id.tv_file_name);
						holder.infoText = convertView.findViewById(R.id.tv_file_info);
						holder.selectIcon = convertView.findViewById(R.id.iv_select_file);
						holder.statusIcon = convertView.findViewById(R.id.image_download_status);
						convertView.setTag(holder);
					} else {
						holder = (FileHolder) convertView.getTag();
					}

					// File rows hold one item in file1, and fileIndex is its index in `files`.
					SearchFileData file = lines.get(position).file1;
					holder.icon.setImageResource(file.isDir ? R.drawable.query_dir_folder : FileTypeUtil.getIconRes(file.path, false));

					// The keyword becomes a regex pattern, and its matches are colored theme blue.
					if (TextUtils.isEmpty(keyword)) {
						holder.nameText.setText(file.getName());
					} else {
						String key = ResourceUtils.toRegex(keyword);
						SpannableString s = ResourceUtils.highlight(file.getName(), Pattern.compile(key), getResources().getColor(R.color.theme_blue));
						holder.nameText.setText(s);
					}

					// file.time is read as epoch milliseconds; Locale.ENGLISH keeps the output the
					// same whatever the device language.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
					String time = dateFormat.format(new Date(file.time));
					String size = StorageInfo.formatSizeWithPrecision(file.size, 2);
					// Folders show the display parent path, a separator, then the name; appending
					// the TextView's current text keeps any highlight spans.
					if (file.isDir)
					{
						//路径
						SpannableStringBuilder sb = new SpannableStringBuilder();
						String path = FileUtils.getParentPath(DiskFileUtil.toDisplayPath(file.path));
						sb.append(path).append(File.separator).append(holder.nameText.getText());
						holder.nameText.setText(sb);
						
						holder.infoText.setText(time);
						holder.statusIcon.setVisibility(View.GONE);//文件夹不显示下载状态
					}
					else
					{
						// Files show time and size with two decimals, plus the download status
						// icon.
						holder.infoText.setText(time + "  " + size);
						loadThumb(file, holder.statusIcon);
					}
					// The mark reads `selected` at fileIndex, so it reflects toggles made from
					// title rows or select-all.
					if (editing) {
						holder.selectIcon.setVisibility(View.VISIBLE);
						int _file = lines.get(position).fileIndex;
						if (selected.contains(_file)) {
							holder.selectIcon.setImageResource(R.drawable.common_selected);
						} else {
							holder.selectIcon.setImageResource(R.drawable.common_unselected);
						}
					} else {
						holder.selectIcon.setVisibility(View.GONE);
					}
					// Clicks route by file index: onItemClick toggles while selecting and opens
					// the file otherwise; a long press may enter selection.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(lines.get(position).fileIndex);
						}
					});
					convertView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return startSelection(lines.get(position).fileIndex);
						}
					});
					break;
				}

				// Each image row holds up to four cells, bound to fileIndex, +1, +2 and +3.
				case TYPE_IMAGE: {
					ImageRowHolder holder;
					if (convertView == null) {
						convertView = View.inflate(root.getContext(), R.layout.item_file_search_result_img, null);
						holder = new ImageRowHolder();
						holder.row1 = convertView.findViewById(R.id.rl_line_item_1);
						holder.row2 = convertView.findViewById(R.id.rl_line_item_2);
						holder.row3 = convertView.findViewById(R.id.rl_line_item_3);
						holder.row4 = convertView.findViewById(R.id.rl_line_item_4);
						
						holder.image1 = convertView.findViewById(R.id.iv_line_img_1);
						holder.image2 = convertView.findViewById(R.id.iv_line_img_2);
						holder.image3 = convertView.findViewById(R.id.iv_line_img_3);
						holder.image4 = convertView.findViewById(R.id.iv_line_img_4);

						holder.play1 = convertView.findViewById(R.id.iv_line_playbtn_1);
						holder.play2 = convertView.findViewById(R.id.iv_line_playbtn_2);
						holder.play3 = convertView.findViewById(R.id.iv_line_playbtn_3);
						holder.play4 = convertView.findViewById(R.id.iv_line_playbtn_4);

						holder.duration1 = convertView.findViewById(R.id.tv_line_duration_1);
						holder.duration2 = convertView.findViewById(R.id.tv_line_duration_2);
						holder.duration3 = convertView.findViewById(R.id.tv_line_duration_3);
						holder.duration4 = convertView.findViewById(R.id.tv_line_duration_4);

						holder.select1 = convertView.findViewById(R.id.iv_line_select_1);
						holder.select2 = convertView.findViewById(R.id.iv_line_select_2);
						holder.select3 = convertView.findViewById(R.id.iv_line_select_3);
						holder.select4 = convertView.findViewById(R.id.iv_line_select_4);

						holder.title1 = convertView.findViewById(R.id.tv_line_title_1);
						holder.title2 = convertView.findViewById(R.id.tv_line_title_2);
						holder.title3 = convertView.findViewById(R.id.tv_line_title_3);
						holder.title4 = convertView.findViewById(R.id.tv_line_title_4);
						convertView.setTag(holder);
					} else {
						holder = (ImageRowHolder) convertView.getTag();
					}

					bindSelectableCell(lines.get(position).file1, holder.image1, holder.row1, holder.select1, lines.get(position).fileIndex);
					bindSelectableCell(lines.get(position).file2, holder.image2, holder.row2, holder.select2, lines.get(position).fileIndex + 1);
					bindSelectableCell(lines.get(position).file3, holder.image3, holder.row3, holder.select3, lines.get(position).fileIndex + 2);
					bindSelectableCell(lines.get(position).file4, holder.image4, holder.row4, holder.select4, lines.get(position).fileIndex + 3);
					// Here getItemViewType is TYPE_IMAGE, so each bindVideoInfo call only hides
					// the play, duration and title views.
					bindVideoInfo(position, lines.get(position).file1, holder.play1, holder.duration1, holder.title1);
					bindVideoInfo(position, lines.get(position).file2, holder.play2, holder.duration2, holder.title2);
					bindVideoInfo(position, lines.get(position).file3, holder.play3, holder.duration3, holder.title3);
					bindVideoInfo(position, lines.get(position).file4, holder.play4, holder.duration4, holder.title4);
					break;
				}

				case TYPE_VIDEO: {
					VideoHolder holder;
					if (convertView == null) {
						convertView = View.inflate(root.getContext(), R.layout.item_file_search_result_video, null);
						holder = new VideoHolder();
						holder.checkBox = convertView.findViewById(R.id.cb_check);
						holder.poster = convertView.findViewById(R.id.image_poster);
						holder.nameText = convertView.findViewById(R.id.text_name);
						holder.durationText = convertView.findViewById(R.id.text_duration);
						holder.sizeText = convertView.findViewById(R.id.text_size);
						convertView.setTag(holder);
					} else {
						holder = (VideoHolder) convertView.getTag();
					}

					SearchFileData file = lines.get(position).file1;
					if (file != null) {
						// The tag path___size records what the poster holds, so the image is
						// reloaded only when a recycled view gets a different file.
						String newTag = String.format(Locale.ENGLISH, "%s___%d", file.path, file.size);
						if (!newTag.equals(holder.poster.getTag())) {
							ImageLoader2.load(FileDataUrl.getFileDataUrl(file.path, file.size), holder.poster);
							holder.poster.setTag(newTag);
						}

						if (TextUtils.isEmpty(keyword)) {
							holder.nameText.setText(StringUtils.getDisplayName(file.getName()));
						} else {
							String key = ResourceUtils.toRegex(keyword);
							SpannableString s = ResourceUtils.highlight(StringUtils.getDisplayName(file.getName()), Pattern.compile(key), getResources()
									.getColor(R.color.theme_blue));
							holder.nameText.setText(s);
						}

						holder.durationText.setText(ResourceUtils.formatDuration(file == null ? 0 : file.duration));
						holder.sizeText.setText(StorageInfo.formatSizeWithPrecision(file.size, 2));

						// The checkbox click and the row click both reach onItemClick, so either
						// one toggles the same index.
						if (editing) {
							holder.checkBox.setVisibility(View.VISIBLE);
							final int _file = lines.get(position).fileIndex;
							holder.checkBox.setChecked(selected.contains(_file));
							holder.checkBox.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onItemClick(lines.get(position).fileIndex);
								}
							});
						} else {
							holder.checkBox.setVisibility(View.GONE);
						}
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onItemClick(lines.get(position).fileIndex);
							}
						});
						convertView.setOnLongClickListener(new View.OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								return startSelection(lines.get(position).fileIndex);
							}
						});
					}
					break;
				}

				case TYPE_BOTTOM: {
					BottomHolder holder;
					if (convertView == null) {
						convertView = View.inflate(root.getContext(), R.layout.item_file_search_result_bottom, null);
						holder = new BottomHolder();
						holder.totalText = convertView.findViewById(R.id.tv_title_name);
						convertView.setTag(holder);
					} else {
						holder = (BottomHolder) convertView.getTag();
					}

					// Shows the count from the statInfo that showResults attached when it built
					// this totals row.
					int count = lines.get(position).statInfo.countAll;
					holder.totalText.setText(String.format(getString(R.string.search_all_type_total_file), count));
					break;
				}
					
				// The top row is never inflated. It returns the caller-set header, or the empty
				// footerView while selecting or when no header exists.
				case TYPE_NONE: {
					if (editing || headerView == null) {
						convertView = footerView;
					} else {
						convertView = headerView;
					}
					break;	
				}
				
				default:
					break;
				}
				return convertView;
			}

			// Shows the play mark and duration and hides the title only when the row at position
			// is TYPE_VIDEO; otherwise it hides all three. In getView it is called only from the
			// image-row branch.
			private void bindVideoInfo(final int position, SearchFileData file, ImageView play, TextView duration, TextView title) {
				int itemType = getItemViewType(position);
				if (itemType == TYPE_VIDEO) {
					play.setVisibility(View.VISIBLE);
					duration.setVisibility(View.VISIBLE);
					duration.setText(ResourceUtils.formatDuration(file == null ? 0 : file.duration));
					title.setVisibility(View.GONE);
					title.setText(file == null ? "" : StringUtils.getDisplayName(file.getName()));
				} else {
					play.setVisibility(View.GONE);
					duration.setVisibility(View.GONE);
					title.setVisibility(View.GONE);
				}
			}

			// Here position is a file index, not a row position, and root shadows the fragment's
			// root view. A null file makes the cell INVISIBLE, which keeps its grid space so later
			// cells stay in their columns, and drops its click listener.
			private void bindSelectableCell(SearchFileData file, final ImageView icon, ViewGroup root, final ImageView selectIcon, final int position) {
				if (file != null) {
					String tag = String.format(Locale.ENGLISH, "%s___%d", file.path, file.size);
					if (!tag.equals(icon.getTag())) {
						ImageLoader2.load(FileDataUrl.getFileDataUrl(file.path, file.size), icon);
						icon.setTag(tag);
					}
					root.setVisibility(View.VISIBLE);
					root.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onItemClick(position);
						}
					});

					root.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							return startSelection(position);
						}
					});
					// Grid cells use their own unselected drawable.
					if (editing) {
						selectIcon.setVisibility(View.VISIBLE);
						if (selected.contains(position)) {
							selectIcon.setImageResource(R.drawable.common_selected);
						} else {
							selectIcon.setImageResource(R.drawable.common_unselected_grid);
						}
					} else {
						selectIcon.setVisibility(View.GONE);
					}
				} else {
					root.setOnClickListener(null);
					root.setVisibility(View.INVISIBLE);
				}
			}
		};
		listView.setAdapter(adapter);
	}
	
	/**
	 * Called on long press, and acts only in MODE_EDIT when not already selecting. hasMore
	 * switches selection on and clears old marks; the pressed index is then added and a second
	 * notify reports it. Returning true consumes the long press; false leaves it unconsumed, so
	 * the touch still counts as a click.
	 */
	private boolean startSelection(final int position) {
		if (type == MODE_EDIT && !editing) {
			hasMore();
			selected.add(position);
			notifyChanged();
			return true;
		}
		
		return false;
	}

	/**
	 * While selecting, toggles the file index in `selected`; otherwise opens the file at that
	 * index.
	 */
	private void onItemClick(int position) {
		if (editing) {
			if (selected.contains(position)) {
				selected.remove(position);
			} else {
				selected.add(position);
			}
			notifyChanged();
		} else {
			// Opening needs both the result list and an attached activity.
			if (files == null || mActivity == null) {
				return;
			}
			SearchFileData file = files.get(position);
			// Dispatch uses SearchFileData's own type, while openFileAt recomputes the type from
			// the name.
			switch (file.getType()) {
			case -1: // 文件夹
				DiskManagerActivity.startWithFileInfo(mActivity, file.path, null);
				break;
			case 2: // 视频
				openFile(file.toDiskFile(), mActivity);
				break;
			case 5: // 图片
				// Every result, including non-images and folders (type 1, else 2), is wrapped in
				// `files` order, so position still points at the tapped image; openFileAt then
				// filters to images by name and finds it by reference.
				List<DiskFile> allFiles = new ArrayList<>();
				for (SearchFileData f : files) {
					DiskImageFile img = new DiskImageFile(f.path, f.isDir ? 1 : 2, f.time, f.size, 0);
					img.setId(f.id);
					img.setRotation(f.rotation);
					allFiles.add(img);
				}
				openFileAt(position, allFiles, mActivity);
				break;
			case 6: // 种子
				// 判断是否可以创建下载任务
				if (!AppConfig.getInstance().getConfigOrDefault().showCloudAddition) {
					openFile(file.toDiskFile(), mActivity);
					return;
				}

				// Unlike openFileAt, this path checks for a missing device and uses file.size for
				// the space check.
				final ZQBDevice device = DeviceManager.getInstance().getCurrentDevice();
				if (device == null) {
					ToastUtil2.show(R.string.no_device_found);
					return;
				}
				final DefaultPartitionDir partitionDir = device.getDefaultDir(-1, false, file.size); // 判断分区剩余空间是否足够用
				if (partitionDir.dp == null || TextUtils.isEmpty(partitionDir.defaultDir) || partitionDir.dp.getUserUseableSpace() < file.size) {
					ToastUtil2.show(R.string.remain_space_not_enough);
					return;
				}
				final ConfirmDialog2 confirmDialog = new ConfirmDialog2(mActivity);
				confirmDialog.setTitleVisibility(View.GONE);
				confirmDialog.setContentText(mActivity.getString(R.string.create_bt_task_note));
				confirmDialog.setLeftButtonText(mActivity.getString(R.string.dialog_cancel));
				confirmDialog.setLeftButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.dismiss();
					}
				});
				confirmDialog.setRightButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmDialog.dismiss();
						DiskDirInfoFragment.createBtTask(file.getName(), file.path, partitionDir , mActivity);
					}
				});
				confirmDialog.show();
				StatManager.reportCloudAddScene("", "bt", 1);

				break;

			default:
				openFile(file.toDiskFile(), mActivity);
				break;
			}
		}
	}

	/**
	 * Redraws the list, then, once results and a listener exist, rebuilds selectedFiles from the
	 * selected indices.
	 */
	private void notifyChanged() {
		adapter.notifyDataSetChanged();
		if (files != null && listener != null) {
			selectedFiles = new LinkedList<SearchFileData>();
			for (int i : selected) {
				selectedFiles.add(files.get(i));
			}
			// Reports the editing flag, the selected files, their count and the total number of
			// files shown.
			listener.onSearchResult(editing, selectedFiles, selectedFiles.size(), files.size());
		}
	}

	/**
	 * Leaves files and lines as they are and only re-renders and re-reports them; skipped while
	 * detached.
	 */
	@Override
	public void clearResults() {
		if (!isAdded()) {
			return;
		}
		notifyChanged();
	}

	/**
	 * State codes: 0 shows the list, 1 a network error, 2 no results, 3 hides all; other values
	 * change nothing. Calls before the view exists or while detached are ignored.
	 */
	@Override
	public void showState(int state) {
		if (listView == null || !isAdded()) {
			return;
		}
		switch (state) {
		case 0: // 显示结果
			listView.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyTagText.setVisibility(View.GONE);
			break;
		case 1: // 网络错误
			listView.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			emptyTagText.setVisibility(View.GONE);
			break;
		case 2: // 无结果
			listView.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			// MODE_EDIT uses the tag empty text; other modes use the keyword empty text.
			if (type == MODE_EDIT) {
				emptyTagText.setVisibility(View.VISIBLE);
			} else {
				emptyText.setVisibility(View.VISIBLE);
			}
			break;
		case 3: // 全部隐藏
			listView.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			emptyTagText.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * The header appears in the top row; with keepEmpty it also decides whether an empty result
	 * keeps the list visible.
	 */
	public void setHeaderView(View headerView) {
		this.headerView = headerView;
	}

	@Override
	public void setResultListener(SearchController.ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Stores the keyword for highlighting at the next bind without refreshing the list; a null or
	 * empty keyword leaves the empty text unchanged.
	 */
	@Override
	public void showKeyword(String keyword) {
		if (!isAdded()) {
			return;
		}
		this.keyword = keyword;
		if (!TextUtils.isEmpty(keyword)) {
			if (isAdded()) {
				emptyText.setText(String.format(getString(R.string.searchfile_empty_tips), keyword));
			}
		}
	}

	/**
	 * Rebuilds `files` and `lines` from results, then leaves selection mode, which refreshes the
	 * list and reports to the listener.
	 */
	@Override
	public synchronized void showResults(final List<SearchFileData> results, boolean scrollToTop) {
		if (!isAdded()) {
			return;
		}

		// Empty results normally show the empty state and keep the previous rows; with keepEmpty
		// and a header, the list shrinks to the header row.
		if (results == null || results.size() <= 0) {
			if (!keepEmpty || headerView == null) {
				showState(2);
				return;
			}

			lines = new ArrayList<>();
			lines.add(new SearchLineData(5));
			stopSearch();
			
			if (scrollToTop) {
				listView.setSelection(0);
			}
			return;
		}

		List<SearchLineData> newLines = new ArrayList<SearchLineData>();
		List<SearchFileData> f = new ArrayList<SearchFileData>();
		List<SearchFileData> docs = new LinkedList<SearchFileData>();
		List<SearchFileData> images = new LinkedList<SearchFileData>();
		List<SearchFileData> videos = new LinkedList<SearchFileData>();
		List<SearchFileData> musics = new LinkedList<SearchFileData>();
		List<SearchFileData> others = new LinkedList<SearchFileData>();
		List<SearchFileData> dirs = new LinkedList<SearchFileData>();

		// 按类型分类
		for (SearchFileData i : results) {
			// Folders are split off before the type lookup; each bucket keeps the search order.
			if (i.isDir) {
				dirs.add(i);
				continue;
			}
			switch (i.getType()) {
			case 4:
				docs.add(i);
				break;
			case 5:
				images.add(i);
				break;
			case 2:
				videos.add(i);
				break;
			case 3:
				musics.add(i);
				break;
			default:
				others.add(i);
				break;
			}
		}

		// The top header row always comes first, before any section.
		newLines.add(new SearchLineData(5));
		// fileIndex advances through `files` as sections are appended, so each row's fileIndex
		// equals its item's index there; each title row gets its section's start and size.
		int fileIndex = 0;
		// Folders are listed only when the debug flag allows; otherwise they are left out of
		// `files` and the total.
		if (DebugMenuManager.showDirSearchResult && dirs.size() > 0) {
			newLines.add(SearchLineData.createTitleLine(-1).setFileIndex(fileIndex).setFileCount(dirs.size()));
			for (int i = 0; i < dirs.size(); ++i) {
				newLines.add(SearchLineData.createFileLine(-1, dirs.get(i)).setFileIndex(fileIndex + i));
				f.add(dirs.get(i));
			}
			fileIndex += dirs.size();
		}

		if (docs.size() > 0) {
			newLines.add(SearchLineData.createTitleLine(4).setFileIndex(fileIndex).setFileCount(docs.size()));
			for (int i = 0; i < docs.size(); ++i) {
				newLines.add(SearchLineData.createFileLine(4, docs.get(i)).setFileIndex(fileIndex + i));
				f.add(docs.get(i));
			}
			fileIndex += docs.size();
		}

		if (images.size() > 0) {
			newLines.add(SearchLineData.createTitleLine(5).setFileIndex(fileIndex).setFileCount(images.size()));
			// Images go four to a row. The first row is made before the loop, and at i = 4, 8, … a
			// new row starts at fileIndex + i. A row is added once its fourth slot fills or the
			// last image is placed, so seven images from index 3 give rows at 3 (four cells) and 7
			// (three cells, file4 null).
			SearchLineData line = SearchLineData.createImgLine(null, null, null, null).setFileIndex(fileIndex);
			for (int i = 0; i < images.size(); ++i) {
				f.add(images.get(i));
				switch (i % 4) {
				case 0:
					if (i == 0) {
						line.file1 = images.get(i);
					} else {
						line = SearchLineData.createImgLine(images.get(i), null, null, null).setFileIndex(fileIndex + i);
					}
					break;
				case 1:
					line.file2 = images.get(i);
					break;
				case 2:
					line.file3 = images.get(i);
					break;
				case 3:
					line.file4 = images.get(i);
					break;
				}
				if (i == images.size() - 1 || i % 4 == 3) {
					newLines.add(line);
				}
			}
			fileIndex += images.size();
		}

		if (videos.size() > 0) {
			newLines.add(SearchLineData.createTitleLine(2).setFileIndex(fileIndex).setFileCount(videos.size()));
			for (int i = 0; i < videos.size(); ++i) {
				// Each video gets a row of its own.
				newLines.add(SearchLineData.createVideoLine(videos.get(i), null, null, null).setFileIndex(fileIndex + i));
				f.add(videos.get(i));
			}
			fileIndex += videos.size();
		}

		if (musics.size() > 0) {
			newLines.add(SearchLineData.createTitleLine(3).setFileIndex(fileIndex).setFileCount(musics.size()));
			for (int i = 0; i < musics.size(); ++i) {
				newLines.add(SearchLineData.createFileLine(3, musics.get(i)).setFileIndex(fileIndex + i));
				f.add(musics.get(i));
			}
			fileIndex += musics.size();
		}

		if (others.size() > 0) {
			// Type 0 has no case of its own in the title switch, so this section gets the "other"
			// label.
			newLines.add(SearchLineData.createTitleLine(0).setFileIndex(fileIndex).setFileCount(others.size()));
			for (int i = 0; i < others.size(); ++i) {
				newLines.add(SearchLineData.createFileLine(0, others.get(i)).setFileIndex(fileIndex + i));
				f.add(others.get(i));
			}
			fileIndex += others.size();
		}

		// There is no totals row when nothing was shown, for example results holding only folders
		// with the debug flag off; the list then holds only the header row.
		if (fileIndex > 0) {
			// fileIndex is the count of all shown files, folders included when listed, followed by
			// the per-type counts; folders get no count of their own.
			newLines.add(SearchLineData.createCountLine(new SearchLineData.SearchFileCount(fileIndex, docs.size(), images.size(),
					videos.size(), musics.size(), others.size())));
		}

		// Both lists are swapped before stopSearch, so the refresh and the listener report see the
		// new data.
		files = f;
		lines = newLines;
		stopSearch();
		if (scrollToTop) {
			listView.setSelection(0);
		}
	}

	/**
	 * Turns on selection mode with no marks, reports it and returns true; with no results it
	 * returns false and leaves editing as it was.
	 */
	@Override
	public boolean hasMore() {
		if (files == null || files.isEmpty()) {
			return false;
		} else {
			editing = true;
			selected.clear();
			notifyChanged();
			return true;
		}
	}
}
