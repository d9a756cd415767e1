/*
 * Shows the contents of one directory on a connected device, or the device's partitions when no
 * directory path is given, as a pull-to-refresh list. Each load replaces mItems with one row per
 * entry plus an optional footer row holding a count, sorts the rows, and then calls refreshUi.
 * refreshUi rebuilds the selected files from mSelectedPositions and reports the selection state to
 * the FileManagerCallback. Taps either go into multi-select, open a directory through the
 * callback, or open a file by its type. onViewCreated must run initViews, initAdapter,
 * readArguments and initData in that order, because each step relies on fields set by the one
 * before it.
 */
package com.welnora.minecloud.ui.storage.fmgr.oldpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.okserver.download.DownloadInfo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseActivity;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.device.ZQBDevice;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskImageFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.protocol.download.DownloadFileManager;
import com.welnora.minecloud.device.protocol.download.DownloadHelper;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.device.protocol.fmgr.DevMkDirRequest;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.ui.storage.album.gallery.GalleryActivity;
import com.welnora.minecloud.ui.storage.fmgr.DiskFileItem;
import com.welnora.minecloud.ui.storage.fmgr.FileSortComparator;
import com.welnora.minecloud.ui.storage.fmgr.extpage.FilePreviewActivity;
import com.welnora.minecloud.ui.storage.fmgr.oldpage.support.FileManagerCallback;
import com.welnora.minecloud.ui.storage.video.VideoHistoryManager;
import com.welnora.minecloud.ui2.dialog.NewFolderDialog;
import com.welnora.minecloud.ui2.dialog.OpenAsDialog;
import com.welnora.minecloud.util.DiskFileUtil;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ScreenUtils2;
import com.welnora.minecloud.util.StorageInfo;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.XLLog;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Deprecated
public class FileManagerFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Does nothing for directories. For type 2 it plays the video, passing the local downloaded
	 * copy if there is one. For type 5 it opens the gallery on the image entries only, so the
	 * selected index counts images and not list rows. For example, with [dir, a.jpg, b.txt, c.jpg]
	 * and position 3, the images are [a, c] and selectIndex is 1. Any other type opens the
	 * finished download if one exists, or else an online preview.
	 */
	public static void openItem(int position, List<DiskFile> files, BaseActivity activity) {
		DiskFile file = files.get(position);
		if (!file.isDirectory()) {
			switch (FileTypeUtil.getFileType(file.getName())) {
			case 2:
				VideoHistoryManager.playVideo(activity, file, DownloadFileManager.getInstance().getLocalFile(file));
				break;
			case 5:
				List<DiskImageFile> images = new ArrayList<DiskImageFile>();
				int selectIndex = 0;
				int index = 0;
				for (DiskFile aFile : files) {
					if (null != aFile && !aFile.isDirectory()
							&& FileTypeUtil.getFileType(aFile.getName()) == 5) {
						images.add(new DiskImageFile(aFile.getPath(), aFile.getType(), aFile.getLastModified(),
								aFile.getSize(), 0));
						// This is a reference comparison, so the entry that matches is the exact
						// object found at position.
						if (file == aFile)
							selectIndex = index;
						index++;
					}
				}
				GalleryActivity.start(activity, images, selectIndex);
				break;
			default:
				// The preview receives the first download URL, the shared cache directory, and the
				// app label as its title.
				if (!tryOpenDownloaded(file, activity)) {
					String cacheDir = FilePreviewActivity.cacheDir;
					FilePreviewActivity.preview(activity, file.getName(), file.getPath(), file.getDownloadUrl(0),
							cacheDir, file.getSize(), activity.getString(activity.getApplicationInfo().labelRes));
				}
				break;
			}
		}
	}

	/**
	 * Partitions are checked before isDirectory, so they get their own icon. Images and videos
	 * load a thumbnail from the device's data URL built from path and size. Every other file gets
	 * a resource icon chosen from its name.
	 */
	public static void loadFileIcon(ImageView iconView, DiskFile file) {
		if (file instanceof DiskPartition) {
			ImageLoader2.load("drawable://2130838133", iconView);
		} else if (file.isDirectory()) {
			ImageLoader2.load("drawable://2130838141", iconView);
		} else if (FileTypeUtil.getFileType(file.getName()) == 5) {
			ImageLoader2.load(FileDataUrl.getFileDataUrl(file.getPath(), file.getSize()), iconView);
		} else if (FileTypeUtil.getFileType(file.getName()) == 2) {
			ImageLoader2.load(FileDataUrl.getFileDataUrl(file.getPath(), file.getSize()), iconView);
		} else {
			ImageLoader2.load("drawable://" + FileTypeUtil.getIconName(file.getName(), false), iconView);
		}
	}

	/**
	 * Returns true only when a download task exists for the file, its state is 4, and the target
	 * file is on local storage; it then shows the open-as dialog. Any exception gives false, so
	 * the caller falls back to the preview.
	 */
	private static boolean tryOpenDownloaded(DiskFile file, BaseActivity activity) {
		try {
			DownloadInfo task = DownloadFileManager.getInstance()
					.getDownloadInfo2(DownloadFileManager.getInstance().buildTaskKey(file));
			if (task != null) {
				final File targetFile = new File(task.getTargetPath());
				if (task.getState() == 4 && targetFile.exists()) {
					OpenAsDialog.showOpenAs(activity, targetFile);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void loadStateIcon(ImageView stateIcon, DiskFile file) {
		DownloadHelper.setStatusIcon(stateIcon, file);
	}

	public static final int TYPE_ROOT = 0;
	private PtrFrameLayout mPtrFrame;
	private View mEmptyView;

	private ListView mListView;
	/**
	 * Holds file rows and at most one footer row. Every load replaces the whole list, so positions
	 * held elsewhere are only valid for the current list.
	 */
	private List<DiskFileItem> mItems = new ArrayList<>();
	private BaseAdapter mAdapter;

	/**
	 * Holds indices into mItems. It is cleared whenever the list is reloaded or re-sorted, because
	 * the indices would then point to other rows.
	 */
	private Set<Integer> mSelectedPositions = new HashSet<>();
	/**
	 * Derived from mSelectedPositions by refreshUi each time and sorted like the list; it is never
	 * edited directly.
	 */
	private List<DiskFile> mSelectedFiles = new LinkedList<>();

	/**
	 * Must run after initViews, because it binds to mListView and mEmptyView.
	 */
	private void initAdapter(final Context context) {
		mAdapter = new BaseAdapter() {
			@Override
			public int getItemViewType(int position) {
				// Rows of type 0 and -1 use the file layout, but only type 0 can be selected. Type
				// 2 is the footer.
				return mItems.get(position).getItemType();
			}

			@Override
			public int getViewTypeCount() {
				return 3;
			}

			@Override
			public int getCount() {
				return mItems == null ? 0 : mItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				int viewType = getItemViewType(position);
				switch (viewType) {
				// Recycled views keep their holder in the tag, so findViewById runs only when a
				// view is first inflated.
				case -1:
				case 0:
					ItemViewHolder holder = null;
					if (convertView != null) {
						holder = (ItemViewHolder) convertView.getTag();
					} else {
						convertView = View.inflate(context, R.layout.item_file_manager_default, null);
						holder = new ItemViewHolder();
						holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_item);
						holder.iconView = (ImageView) convertView.findViewById(R.id.iv_file_icon);
						holder.nameView = (TextView) convertView.findViewById(R.id.tv_file_name);
						holder.infoLayout = (LinearLayout) convertView.findViewById(R.id.ll_file_infos);
						holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state_icon);
						holder.dateView = (TextView) convertView.findViewById(R.id.tv_file_date);
						holder.sizeView = (TextView) convertView.findViewById(R.id.tv_file_size);
						holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select_file);
						convertView.setTag(holder);
					}

					DiskFile file = mItems.get(position).getFile();
					loadFileIcon(holder.iconView, file);
					// A partition with a label shows both, for example "sda1" with label "Data" is
					// shown as "sda1(Data)".
					if (file instanceof DiskPartition && !TextUtils.isEmpty(((DiskPartition) file).getLabel())) {
						holder.nameView.setText(file.getName() + "(" + ((DiskPartition) file).getLabel() + ")");
					} else {
						holder.nameView.setText(file.getName());
					}
					holder.infoLayout.setVisibility(View.VISIBLE);

					if (file.isDirectory()) {
						holder.sizeView.setText("");
					} else {
						holder.sizeView.setText(StorageInfo.formatSizeWithPrecision(file.length(), 2));
					}

					// For partitions the date field shows used/capacity instead, since a partition
					// has no modification time to show.
					if (file instanceof DiskPartition) {

						String used = StorageInfo.formatSizeWithPrecision(((DiskPartition) file).getUsed(), 2);
						String all = StorageInfo.formatSizeWithPrecision(((DiskPartition) file).getCapacity(), 2);
						holder.dateView.setText(used + "/" + all);
					} else {
						// A time of zero or less is shown as "N/A".
						if (file.lastModified() > 0) {
							holder.dateView.setText(mDateFormat.format(new Date(file.lastModified())));
						} else {
							holder.dateView.setText("N/A");
						}

					}
					loadStateIcon(holder.stateIcon, file);

					// Type -1 rows hide the select icon. Type 0 rows show a checked or unchecked
					// mark in multi-select, and otherwise show the button that starts
					// multi-select.
					if (viewType != 0) {
						holder.selectIcon.setVisibility(View.GONE);
					} else {
						holder.selectIcon.setVisibility(View.VISIBLE);
						if (mMultiSelect) {
							if (mSelectedPositions.contains(position)) {
								holder.selectIcon.setImageResource(R.drawable.common_selected);
							} else {
								holder.selectIcon.setImageResource(R.drawable.common_unselected);
							}
						} else {
							holder.selectIcon.setImageResource(R.drawable.btn_multiselect);
						}
						// The listener is bound again on every getView because recycled views may
						// now show a different position.
						holder.selectIcon.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mMultiSelect) {
									onItemClicked(position);
								} else {
									enterMultiSelect(position);
								}
							}
						});
					}
					break;
				case 2:
					FooterViewHolder footerHolder = null;
					if (convertView != null) {
						footerHolder = (FooterViewHolder) convertView.getTag();
					} else {
						convertView = View.inflate(context, R.layout.item_file_manager_footerview, null);
						footerHolder = new FooterViewHolder();
						footerHolder.label = (TextView) convertView.findViewById(R.id.tv_footer);
						convertView.setTag(footerHolder);
					}
					footerHolder.label.setText(mItems.get(position).getBottomInfo());
					break;
				}

				return convertView;
			}

			class ItemViewHolder {
				private LinearLayout itemLayout;
				private ImageView iconView;
				private TextView nameView;
				private LinearLayout infoLayout;
				private ImageView stateIcon;
				private TextView dateView;
				private TextView sizeView;

				private ImageView selectIcon;
			}

			class FooterViewHolder {
				private TextView label;
			}
		};

		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mEmptyView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});

		// Returns true so the long press is consumed and the item click handler does not run as
		// well. Only type 0 rows start multi-select this way.
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				DiskFileItem item = mItems.get(position);
				if (!mMultiSelect && item.getItemType() == 0) {
					enterMultiSelect(position);
				}
				return true;
			}
		});
	}

	/**
	 * Pulling down reloads without the loading dialog. The header and refresh handler are only set
	 * up when an activity is present.
	 */
	private void initViews(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.lv_file_manager);
		mEmptyView = rootView.findViewById(R.id.view_empty);
		mPtrFrame = (PtrFrameLayout) rootView.findViewById(R.id.ptrfl_disk_dir);
		if (mActivity != null) {
			final MaterialHeader header = new MaterialHeader(mActivity);
			header.setPadding(0, ScreenUtils2.dipToPixels(mActivity, 10.0F), 0, 0);
			mPtrFrame.setHeaderView(header);
			mPtrFrame.addPtrUIHandler(header);
			mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
				@Override
				public void onRefreshBegin(PtrFrameLayout frame) {
					loadFiles(false);
				}
			});
			mPtrFrame.setPinContent(true);
		}

	}

	/**
	 * The pattern shows month, day and hour without zero padding.
	 */
	@SuppressLint("SimpleDateFormat")
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-M-d H:mm");

	private String mDirPath;
	private String mDirName;
	private String mName;
	private boolean mShowPartitions;
	private boolean mMultiSelect;
	/**
	 * Set by initData so the first onResume after creation does not refresh again.
	 */
	private boolean mSkipNextResume;
	/**
	 * The partition depth, passed into each partition row that loadPartitions builds.
	 */
	private int mDiskType;
	private int mType;
	private FileManagerCallback mListener;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_file_manager;
	}

	/**
	 * Footer rows are ignored. In multi-select a tap toggles only type 0 rows. Otherwise a
	 * directory is handed to the listener, using the partition label as its title for partitions,
	 * and a file is opened by openItem with the files of every row.
	 */
	private void onItemClicked(int position) {
		DiskFileItem item = mItems.get(position);
		if (item.getItemType() == 2) {
			return;
		}
		if (mMultiSelect) {
			if (item.getItemType() == 0) {
				if (mSelectedPositions.contains(position)) {
					mSelectedPositions.remove(position);
				} else {
					mSelectedPositions.add(position);
				}
				refreshUi();
			}
		} else {
			if (item.getFile().isDirectory()) {
				DiskFile file = item.getFile();
				if (mListener != null) {
					if (file instanceof DiskPartition) {
						mListener.openDir(0, file.getPath(), ((DiskPartition) file).getLabel(), null);
					} else {
						mListener.openDir(0, file.getPath(), file.getName(), null);
					}
				}
			} else {
				List<DiskFile> files = new LinkedList<>();
				for (DiskFileItem fileItem : mItems) {
					files.add(fileItem.getFile());
				}

				if (mActivity != null)
					openItem(position, files, mActivity);
			}
		}
	}

	/**
	 * An empty dirPath switches to partition mode. A missing dirName is taken from the last path
	 * segment, for example "/mnt/sda1/Photos" gives "Photos".
	 */
	private void readArguments() {
		mType = getArguments().getInt("type", 0);
		mDirPath = getArguments().getString("dirPath");
		mDirName = getArguments().getString("dirName");
		mName = getArguments().getString("name");
		if (TextUtils.isEmpty(mDirPath)) {
			mShowPartitions = true;
		} else if (TextUtils.isEmpty(mDirName)) {
			mDirName = new File(mDirPath).getName();
		}
	}

	/**
	 * The first load shows the loading dialog because reload passes true.
	 */
	private void initData() {
		mDiskType = DiskFileUtil.getPartitionDepth((ZQBDevice) null);
		refreshUi();
		reload();
		mSkipNextResume = true;
	}

	private boolean isAttached() {
		return mActivity != null && isVisible();
	}

	/**
	 * Does nothing until a listener is set. In multi-select it reports the selected count, the
	 * count of selectable rows and the sorted selected files. Otherwise it lets the listener open
	 * the current directory if the listener accepts this fragment.
	 */
	private void refreshUi() {
		if (mListener != null) {
			mAdapter.notifyDataSetChanged();
			mSelectedFiles.clear();
			for (int i : mSelectedPositions) {
				mSelectedFiles.add(mItems.get(i).getFile());
			}
			Collections.sort(mSelectedFiles, FileSortComparator.create(mListener.getMode(), mListener.isSortAscending()));
			mListener.setEditMode(mMultiSelect);
			if (mMultiSelect) {
				int fileCount = countFiles();
				mListener.onFilesLoaded(mSelectedPositions.size(), fileCount, mSelectedFiles);
			} else if (mListener.canHandle(this)) {
				mListener.openFile(mDirPath, mDirName, "");
			}
		}
	}

	/**
	 * Counts only type 0 rows, which is the total that toggleSelectAll checks against.
	 */
	private int countFiles() {
		int fileCount = 0;
		if (mItems != null) {
			for (DiskFileItem item : mItems) {
				if (item.getItemType() == 0) {
					fileCount++;
				}
			}
		}
		return fileCount;
	}

	public void exitMultiSelect() {
		mMultiSelect = false;
		mSelectedPositions.clear();
		refreshUi();
	}

	/**
	 * Refused with a toast at the partition root, where the path is empty. A negative position
	 * enters the mode with nothing selected, which is how startMultiSelect works.
	 */
	public void enterMultiSelect(int firstPosition) {
		if (TextUtils.isEmpty(mDirPath)) {
			ToastUtil2.show(R.string.not_supported_edit);
		} else {
			mMultiSelect = true;
			if (firstPosition >= 0) {
				mSelectedPositions.add(firstPosition);
			}
			refreshUi();
		}
	}

	public void startMultiSelect() {
		enterMultiSelect(-1);
	}

	/**
	 * If every type 0 row is selected it clears the selection, otherwise it selects them all. For
	 * example, with 3 selectable rows and 1 selected, the first call selects all 3 and the next
	 * call clears them.
	 */
	public void toggleSelectAll() {
		if (mMultiSelect) {
			boolean selectAll = mSelectedPositions.size() == countFiles();
			if (selectAll) {
				mSelectedPositions.clear();
			} else {
				mSelectedPositions.clear();
				for (int i = 0; i < mItems.size(); i++) {
					if (mItems.get(i).getItemType() == 0) {
						mSelectedPositions.add(i);
					}
				}
			}
			refreshUi();
		}
	}

	public void reloadIfEmpty() {
		if (mItems == null || mItems.size() == 0) {
			loadFiles(false);
		}
	}

	public void reload() {
		loadFiles(true);
	}

	/**
	 * Error code 1 repaints and then reloads quietly. Any other code only repaints, which is what
	 * onResume uses.
	 */
	public void onRefreshResult(int errCode) {
		if (errCode == 1) {
			refreshUi();
			loadFiles(false);
		} else {
			refreshUi();
		}
	}

	/**
	 * With no activity nothing is loaded and the pull-to-refresh header is not reset. An empty
	 * path queries partitions, anything else queries the directory.
	 */
	public void loadFiles(boolean showLoadingTip) {
		if (mActivity != null) {
			if (showLoadingTip) {
				mActivity.showLoading(getString(R.string.cadd_adding), true);
			}
			if (TextUtils.isEmpty(mDirPath))
				loadPartitions();
			else
				loadDirectory();
		}
	}

	/**
	 * A failed result or an empty partition list falls back to loadDirectory. On success the rows
	 * are the partitions plus a footer holding their count.
	 */
	public void loadPartitions() {
		DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
			@Override
			public void onResult(int result, List<DiskPartition> partitions) {
				// The callback may arrive after the fragment has lost its activity, so the UI is
				// touched only while one is present.
				if (mActivity != null){
					mActivity.dismissLoading();
					mPtrFrame.refreshComplete();
					if (result == 0 && partitions != null && partitions.size() > 0) {
						exitMultiSelect();
						mItems = new ArrayList<>();
						for (DiskPartition partition : partitions) {
							mItems.add(new DiskFileItem(partition, mDiskType));
						}
						mItems.add(new DiskFileItem(
								String.format(AppApplication.getInstance().getString(R.string.disk_partition_cnt),
										partitions.size())));
						sortAndRefresh();
					} else {
						loadDirectory();
					}
				}
			}
		});
	}

	/**
	 * On a non-zero result or a null list it only hides the loading state, so the old rows stay on
	 * screen.
	 */
	public void loadDirectory() {
		// build request
		DevQueryDirRequest.queryDir(mDirPath, new DevQueryDirRequest.QueryDirCallback() {
			@Override
			public void onResult(int result, String dirPath, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> files) {
				if (mActivity != null) {
					mActivity.dismissLoading();
					mPtrFrame.refreshComplete();
					if (result != 0 || files == null)
						return;
					exitMultiSelect();
					List<DiskFile> dfs = new LinkedList<>();
					for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean obj : files) {
						// The attribute string is read as a base-2 number and stored as the entry
						// type.
						int type = ResourceUtils.parseRadix(obj.attribute, 2);
						String fileName = obj.name;
						// The full path is the directory path the reply reports, joined with the
						// entry name by "/".
						String fullPath = dirPath + "/" + fileName;
						// The time arrives in seconds, and multiplying by 1000L gives milliseconds
						// in long arithmetic, so a value such as 1,700,000,000 seconds does not
						// overflow int.
						dfs.add(new DiskFile(fullPath, obj.name, type, obj.time * 1000L, obj.size, 0,obj.isSystemFile()));
					}

					mItems = new ArrayList<>();

					int folderCount = 0;
					int fileCount = 0;
					for (DiskFile file : dfs) {
						mItems.add(new DiskFileItem(file,file.isSystemFile()));
						if (file.isDirectory()) {
							folderCount++;
						} else {
							fileCount++;
						}
					}
					// The footer text depends on whether folders, files or both were found. An
					// empty directory gets no footer, so the list stays empty and the empty view
					// shows.
					if (folderCount > 0 && fileCount > 0) {
						mItems.add(new DiskFileItem(
								String.format(AppApplication.getInstance().getString(R.string.folder_file_cnt),
										folderCount, fileCount)));
					} else if (folderCount > 0) {
						mItems.add(new DiskFileItem(
								String.format(AppApplication.getInstance().getString(R.string.folder_cnt), folderCount)));
					} else if (fileCount > 0) {
						mItems.add(new DiskFileItem(
								String.format(AppApplication.getInstance().getString(R.string.file_cnt), fileCount)));
					}
					// Sorting happens before the name search, so the index passed to setSelection
					// matches the sorted order.
					sortAndRefresh();
					mListView.requestFocus();

					// The entry named by the "name" argument is scrolled to once, on the first
					// load that finds it. mName is then cleared so later reloads keep the user's
					// position.
					if (!TextUtils.isEmpty(mName)) {
						XLLog.d(TAG, "file\uff1a" + mName);

						for (int i = 0; i < mItems.size(); i++) {
							int itemType = mItems.get(i).getItemType();
							if (itemType == 0 || itemType == -1 )
								if (mName.equals(mItems.get(i).getFile().getName())) {
									XLLog.d(TAG, "file path\uff1a" + i);
									mListView.setSelection(i);
									break;
								}
						}
						mName = null;
					}
				}
			}
		});

	}

	/**
	 * Clears the selection first because sorting moves rows away from their stored positions.
	 * Without a listener neither the sort nor the repaint happens.
	 */
	public void sortAndRefresh() {
		if (mListener != null) {
			mSelectedPositions.clear();
			Collections.sort(mItems, FileSortComparator.create(mListener.getMode(), mListener.isSortAscending()));
			refreshUi();
		}
	}

	public boolean hasDirPath() {
		return !TextUtils.isEmpty(mDirPath);
	}

	public String getDirPath() {
		return mDirPath;
	}

	public void setListener(FileManagerCallback listener) {
		mListener = listener;
	}

	/**
	 * An empty name opens a dialog that creates the folder under mDirPath. Otherwise the folder is
	 * created directly at mDirPath + "/" + folderName. Success reloads with the loading dialog,
	 * and failure shows the error text and the result code.
	 */
	public void createFolder(final String folderName) {
		if (mActivity != null) {
			if (TextUtils.isEmpty(folderName)) {
				final NewFolderDialog newFolderDialog = new NewFolderDialog(mActivity, new NewFolderDialog.OnFolderCreatedListener() {
					@Override
					public void onFolderCreated(int result, final String msg, String folderPath) {
						XLLog.d(TAG, "onNewFolderResult: " + " result-" + result + "  msg-" + msg + "   folderPath-" + folderPath);
						if (result == 0) {
							ToastUtil2.show(R.string.creat_folder_suc);
							reload();
						} else {
							ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.creat_folder_fail) + msg + "(" + result +")");
						}
					}
				});
				newFolderDialog.showWithParent(mDirPath);
				newFolderDialog.show();
			} else {
				mActivity.showLoading(getString(R.string.creat_folder_now), true);
				DevMkDirRequest.makeDir(mDirPath + "/" + folderName, new DevMkDirRequest.MkDirCallback() {
					@Override
					public void onResult(int result, final String error) {
						// The reply may arrive after the fragment has lost its activity.
						if (mActivity == null)
							return;
						mActivity.dismissLoading();
						if (result == 0) {
							ToastUtil2.show(R.string.creat_folder_suc);
							reload();
						} else {
							ToastUtil2.showToast(AppApplication.getInstance().getString(R.string.creat_folder_fail) + error + "(" + result + ")");
						}
					}
				});
			}
		}

	}

	public void onPageStop(int index) {
		// do nothing
	}

	@Override
	public void onPause() {
		onPageStop(0);
		super.onPause();
	}

	/**
	 * The first resume after initData is skipped because initData has just loaded. Later resumes
	 * only repaint through onRefreshResult(0) and do not query the device.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isAttached()) {
			if (!mSkipNextResume) {
				onRefreshResult(0);
			} else {
				mSkipNextResume = false;
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		initAdapter(view.getContext());
		readArguments();
		initData();
	}

	/**
	 * Back first leaves multi-select and consumes the press. It returns false only when not in
	 * multi-select.
	 */
	@Override
	public boolean onBackPressed() {
		if (mMultiSelect) {
			exitMultiSelect();
			return true;
		}
		return false;
	}
}
