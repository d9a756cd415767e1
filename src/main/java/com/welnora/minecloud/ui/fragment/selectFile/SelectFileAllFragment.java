/*
 * Lets the user browse storage one directory level at a time and tick files for selection. At
 * depth 0 the list holds the storage roots found by DocScanner, each shown with its used and total
 * space; deeper levels list the non-hidden entries of currentDir, sorted by SelectFileHelper's
 * comparator. loadFiles builds each listing on a background thread and swaps it in on the main
 * handler, which also resets the selection, while row taps and back presses move depth and
 * currentDir together. The selection is kept as a set of list positions and mirrored into
 * selectedFiles, which is reported to the host callback together with the count of non-directory
 * entries after every change.
 */
package com.welnora.minecloud.ui.fragment.selectFile;

import android.os.Bundle;
import android.os.StatFs;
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
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil2;
import com.welnora.minecloud.util.selectFile.DocScanner;
import com.welnora.minecloud.util.selectFile.ApkIconLoader;
import com.welnora.minecloud.util.selectFile.SelectFileHelper;
import com.welnora.minecloud.util.FileSizeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFileAllFragment extends SelectFileBaseFragment {

	private ListView listView;
	/**
	 * 0 means the root list; entering a directory adds 1 and each back press removes 1.
	 */
	private int depth;
	private BaseAdapter adapter;
	private TextView pathText;
	private List<File> files;
	/**
	 * Indexes into files of ticked non-directory rows; they are only valid for the current
	 * listing, so the set is cleared whenever a new listing is applied.
	 */
	private Set<Integer> selectedPositions;
	/**
	 * Rebuilt from selectedPositions on each change; it is filled by iterating a HashSet, so its
	 * order need not follow list order.
	 */
	private List<File> selectedFiles;
	/**
	 * null at depth 0, otherwise the directory being listed.
	 */
	private File currentDir;
	private View emptyView;

	public static SelectFileBaseFragment newInstance() {
		SelectFileAllFragment frag = new SelectFileAllFragment();
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_cloud_select_all, null);

		listView = (ListView) view.findViewById(R.id.lv_files_list);
		pathText = (TextView) view.findViewById(R.id.tv_dir_path);

		emptyView = view.findViewById(R.id.ll_empty_view);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		setupListView();
		// The ListView shows this view whenever the adapter reports zero rows, including before
		// the first listing arrives.
		listView.setEmptyView(emptyView);
		depth = 0;
		currentDir = null;
		loadFiles();
	}

	/**
	 * 统计所有非文件夹
	 */
	private int countFiles(List<File> f) {
		int size = 0;
		if (f != null) {
			for (File file : f) {
				if (!file.isDirectory()) {
					size++;
				}
			}
		}
		return size;
	}

	/**
	 * Any directory in the listing suppresses the select-all tip in both updateSelection and
	 * refreshSelection.
	 */
	private boolean hasDirectory(List<File> f) {
		if (f != null) {
			for (File file : f) {
				if (file.isDirectory()) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	private void setupListView() {
		adapter = new BaseAdapter() {

			SelectFileAllViewHolder viewHolder;

			public int getCount() {
				return files != null ? files.size() : 0;
			}

			public Object getItem(int position) {
				return files.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(activity, R.layout.item_cloud_select_file_all_info, null);

					viewHolder = new SelectFileAllViewHolder();
					viewHolder.icon = ButterKnife.findById(convertView, R.id.iv_file_icon);
					viewHolder.name = ButterKnife.findById(convertView, R.id.tv_file_name);
					viewHolder.date = ButterKnife.findById(convertView, R.id.tv_file_date);
					viewHolder.checkBox = ButterKnife.findById(convertView, R.id.cb_select_file);
					viewHolder.rightIcon = ButterKnife.findById(convertView, R.id.fl_right_icon);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (SelectFileAllViewHolder) convertView.getTag();
				}

				final File file = files.get(position);
				viewHolder.icon.setTag(file.getAbsolutePath());
				// Depth 0 rows are storage roots, so they get a folder icon and a used/total space
				// line instead of a date.
				if (depth == 0) {
					ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
					viewHolder.icon.setImageResource(R.drawable.query_dir_folder);
					String volName = file.getName();
					viewHolder.name.setText(volName);
					try {
						StatFs statFs = new StatFs(file.getAbsolutePath());
						// Casting to long before multiplying keeps the byte count from overflowing
						// int on large volumes.
						long blocCount = (long) statFs.getBlockCount() * statFs.getBlockSize();
						long totalSpace = (long) statFs.getBlockCount() * statFs.getBlockSize();
						long availSpace = statFs.getAvailableBlocks();
						// Example: 1000 blocks of 4096 bytes with 250 available gives a total of
						// 4,096,000 and a used amount of 4,096,000 - 250 * 4096 = 3,072,000 bytes,
						// shown as used/total.
						long unavailSpace = totalSpace - availSpace * statFs.getBlockSize();
				        
						String totalSpaceStr = FileSizeUtil.format(blocCount, 2);
						String unavailSpaceStr = FileSizeUtil.format(unavailSpace, 2);
						viewHolder.date.setText(unavailSpaceStr + "/" + totalSpaceStr);
						viewHolder.date.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						ex.printStackTrace();
						viewHolder.date.setVisibility(View.GONE);
					}
				} else {

					if (file.isDirectory()) {
						ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
						viewHolder.icon.setImageResource(R.drawable.query_dir_folder);
					} else {
						if (FileTypeUtil2.getFileType(file.getName()) == 5) {
							ImageLoader2.display("file://"+file.getAbsolutePath(), (ImageView) viewHolder.icon);
						} else if (FileTypeUtil2.getFileType(file.getName()) == 2) {
							ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
							ApkIconLoader.getInstance().load(file.getAbsolutePath(), (ImageView) viewHolder.icon,
									FileTypeUtil2.getIconRes(file.getName(), false));
						} else {
							ImageLoader.getInstance().cancelDisplayTask(viewHolder.icon);
							viewHolder.icon.setImageResource(FileTypeUtil2.getIconRes(file.getName(), false));
						}
					}
					
					viewHolder.name.setText(file.getName());

					viewHolder.date.setVisibility(View.VISIBLE);
					String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(file.lastModified()));

					// Directories show only their modification date; files add their size after a
					// full-width space.
					if (file.isDirectory()) {
						viewHolder.date.setText(date);
					} else {
						String size = FileSizeUtil.format(file.length(), 1);
						viewHolder.date.setText(date + "　" + size);
					}
				}

				// Directories never carry a tick and show rightIcon instead. For files the
				// checkbox mirrors selectedPositions and is set both ways, because rows are
				// recycled.
				if (file.isDirectory()) {
					viewHolder.checkBox.setVisibility(View.GONE);
					viewHolder.checkBox.setChecked(false);
					viewHolder.rightIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.checkBox.setVisibility(View.VISIBLE);

					if (selectedPositions.contains(position)) {
						viewHolder.checkBox.setChecked(true);
					} else {
						viewHolder.checkBox.setChecked(false);
					}
					viewHolder.rightIcon.setVisibility(View.GONE);
				}

				return convertView;
			}

			class SelectFileAllViewHolder {
				ImageView icon;
				TextView name;
				TextView date;
				CheckBox checkBox;
				ImageView rightIcon;
			};
		};

		listView.setAdapter(adapter);
		// Pauses ImageLoader work while the list scrolls or flings, so thumbnails load once it
		// settles.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final File file = files.get(position);

				// Entering a directory deepens the level and reloads; tapping a file toggles its
				// position in the set.
				if (file.isDirectory()) {
					depth++;
					currentDir = file;
					loadFiles();
				} else {
					if (selectedPositions.contains(position)) {
						// Set has no index-based remove, so the position is boxed and removed as a
						// value.
						selectedPositions.remove(position);
					} else {
						selectedPositions.add(position);
					}
					updateSelection();
				}
			};
		});
	}

	private void updateSelection() {
		adapter.notifyDataSetChanged();
		// total counts only non-directories, so at depth 0, where every row is a root directory,
		// it is 0.
		int total = countFiles(files);

		selectedFiles.clear();
		for (Integer pos : selectedPositions) {
			selectedFiles.add(files.get(pos));
		}
		callback.onSelectionChanged(selectedFiles, total);

		// The tip only appears for a listing that has files and no directories, and it is chosen
		// by whether every file is ticked; for example, 3 of 3 ticked gives cloud_no_select.
		if (total != 0 && !hasDirectory(files)) {
			if (selectedPositions.size() == total) {
				callback.setTipText(getString(R.string.cloud_no_select));
			} else {
				callback.setTipText(getString(R.string.cloud_all_select));
			}
		} else {
			callback.setTipText("");
		}

		// With nothing ticked, the host title falls back to the folder name, or to the fixed root
		// title at depth 0.
		if (selectedFiles.size() == 0) {
			callback.setPathTitle(getTitleName());
		}
	}

	@Override
	public boolean onBackPressed() {
		// Example: at depth 2 in /a/b a back press moves to depth 1 in /a, and from depth 1 it
		// moves to 0 and the root list. At depth 0 the result is false, so the host handles back
		// itself.
		depth--;
		if (depth < 0) {
			return false;
		}
		if (depth == 0) {
			currentDir = null;
		} else {
			currentDir = currentDir.getParentFile();
		}
		loadFiles();
		return true;
	};

	private String getTitleName() {
		return depth == 0 ? "手机目录" : currentDir.getName();
	}
	
	/**
	 * Acts as a select-all toggle: with every file ticked it clears the set, otherwise it ticks
	 * every non-directory row. A listing that holds any directory, or no files at all, gets no
	 * tip.
	 */
	@Override
	public void refreshSelection() {
		
		// files is null until the first listing arrives, and selectedPositions and selectedFiles
		// are created at the same moment, so this guard covers them too.
		if (files == null){
			callback.setTipText("");
			return;
		}
		
		int total=countFiles(files);
		
		if (hasDirectory(files)) {//含有文件夹
			callback.setTipText("");
		}else if (total==0){//无文件
			callback.setTipText("");
			selectedPositions.clear();
			
		}else if (selectedPositions.size() == total) {//已全选
			callback.setTipText(getString(R.string.cloud_all_select));
			selectedPositions.clear();
		}else {
			callback.setTipText(getString(R.string.cloud_no_select));
			for (int i = 0; i < files.size(); i++) {
				if (!files.get(i).isDirectory()) {
					selectedPositions.add(i);
				}
			}
		}
		
		selectedFiles.clear();
		for (Integer pos : selectedPositions) {
			selectedFiles.add(files.get(pos));
		}
		
		
		callback.onSelectionChanged(selectedFiles, total);
		adapter.notifyDataSetChanged();

		if (selectedFiles.size() == 0) {
			callback.setPathTitle(getTitleName());
		}
	}

	private void loadFiles() {
		if (depth == 0) {
			pathText.setText(getString(R.string.cloud_root_menu));
		} else {
			pathText.setText(currentDir.getAbsolutePath());
		}
		activity.showLoading("", true);
		// loadDepth and loadDir capture the level being loaded so the result can be matched
		// against the current level when it returns.
		final int loadDepth = depth;
		final File loadDir = currentDir;

		new Thread(new Runnable() {
			public void run() {

				// A new list is filled here and handed to the adapter on the main thread.
				final List<File> list = new ArrayList<File>();

				if (loadDepth == 0) {
					// Root entries that are null, missing or not directories are dropped; the
					// remaining roots keep DocScanner's order.
					String[] dirs = DocScanner.scanDirectories(activity);
					for (String dir : dirs) {
						if (dir != null) {
							File file = new File(dir);
							if (file.exists() && file.isDirectory()) {
								list.add(file);
							}
						}
					}
				} else {
					// listFiles returns null for an unreadable directory, which yields an empty
					// listing; names starting with a dot are skipped.
					File[] fs = loadDir.listFiles();
					if (fs != null)
						for (File f : fs) {
							if (!f.getName().startsWith(".")) {
								list.add(f);
							}
						}
					Collections.sort(list, SelectFileHelper.getComparator());

				}

				AppApplication.getHandler().post(new Runnable() {

					public void run() {
						// If the user moved to another level while this ran, the result is
						// discarded. The File objects are compared by identity.
						if (loadDepth != depth || loadDir != currentDir) {
							return;
						}
						activity.hideLoading();
						files = list;

						if (selectedPositions == null) {
							selectedPositions = new HashSet<Integer>();
						} else {
							selectedPositions.clear();
						}

						if (selectedFiles == null) {
							selectedFiles = new ArrayList<File>();
						} else {
							selectedFiles.clear();
						}
						// updateSelection refreshes the adapter and reports an empty selection for
						// the new listing.
						updateSelection();
						if (files != null && files.size() > 0) {
							// Scrolls the new listing back to its top.
							listView.setSelection(0);
						}
					}
				});
			}
		}).start();
	}
}
