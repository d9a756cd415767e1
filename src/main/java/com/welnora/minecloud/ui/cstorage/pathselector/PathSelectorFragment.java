/*
 * Lets the user browse a connected device's disks, partitions and folders and tick paths in a
 * list. onActivityCreated starts loading: it either fetches disk info, then partitions, or opens
 * rootPath directly. Item clicks then drill down through loadPartitions and loadPath, and each
 * shown level is pushed on pathStack and cached in pathCache so back can pop to it. Every level
 * shares selectedMap, which marks a path 0 when it is fully selected and 1 when it is partly
 * selected; it is seeded from serverPaths, changed by setItemChecked and rolled up into parents on
 * back. rootPath, serverPaths and the flags must be set before onActivityCreated runs.
 */
package com.welnora.minecloud.ui.cstorage.pathselector;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lzy.okgo.OkGo;
import com.welnora.minecloud.R;
import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.base.BaseFragment;
import com.welnora.minecloud.base.ItemAdapter;
import com.welnora.minecloud.device.file.DiskFile;
import com.welnora.minecloud.device.file.DiskPartition;
import com.welnora.minecloud.device.manager.PartitionManager;
import com.welnora.minecloud.device.protocol.UrlConstantsDevice;
import com.welnora.minecloud.device.protocol.fdrawer.FileDataUrl;
import com.welnora.minecloud.device.protocol.fmgr.DevQueryDirRequest;
import com.welnora.minecloud.device.protocol.remote.DevGetPartitionsRequest;
import com.welnora.minecloud.device.protocol.sysmgr.GetDiskinfoRequest;
import com.welnora.minecloud.ui.cstorage.sort.BaseItemComparator;
import com.welnora.minecloud.ui.cstorage.sort.SortComparator;
import com.welnora.minecloud.util.XLLog;
import com.welnora.minecloud.util.WirelessUtils;
import com.welnora.minecloud.util.StringUtils;
import com.welnora.minecloud.util.ResourceUtils;
import com.welnora.minecloud.util.ToastUtil2;
import com.welnora.minecloud.util.ImageLoader2;
import com.welnora.minecloud.util.FileTypeUtil;
import com.welnora.minecloud.util.StorageInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one level at a time. items is the adapter's backing list and is refilled in place rather
 * than replaced, so the adapter keeps seeing it.
 */
public class PathSelectorFragment extends BaseFragment {

	private ListView listView;
	private PathSelectorAdapter adapter;
	/**
	 * Live rows of the visible level; pathCache holds separate copies per level.
	 */
	private List<AdapterItem> items = new ArrayList<AdapterItem>();
	// 选中状态：0 为全部选中，1 为部分选中
	private Map<String, Integer> selectedMap = new HashMap<String, Integer>();
	/**
	 * Every partition path seen while loading the disk list; markServerPaths writes nothing when
	 * this list is empty. It is only appended to, never cleared until onDestroy.
	 */
	private List<String> partitionPaths = new ArrayList<String>();
	/**
	 * Stack of the levels shown, top last. An entry is DISK_TYPE_KEY for the disk list, a disk id
	 * string for a partition list, or a folder path.
	 */
	private List<String> pathStack = new ArrayList<String>();

	private PathSelectorListener listener;

	/**
	 * Holds TYPE_DISK, TYPE_PARTITION or AdapterItem.TYPE_DIR, and is passed to the listener with
	 * each new list.
	 */
	private int currentType;

	private View emptyView;

	private static final int TYPE_DISK = 0;
	private static final int TYPE_PARTITION = 1;

	/**
	 * Copy of each level's items keyed like pathStack entries; goBack reads it instead of querying
	 * the device again.
	 */
	private Map<String, List<AdapterItem>> pathCache = new HashMap<String, List<AdapterItem>>();

	private static final String DISK_TYPE_KEY = "ITEM_DISK_TYPE";

	private BaseItemComparator sortComparator = new SortComparator();
	private int maxSelectCount = 0;
	/**
	 * Paths already chosen on the server, seeded into selectedMap; a trailing separator is
	 * stripped before every comparison.
	 */
	private List<String> serverPaths = new ArrayList<String>();
	private boolean selectionEnabled = true;
	private boolean showFiles = true;

	private boolean showDisks = true;
	private boolean showPartitions = true;
	private boolean showFolders = true;
	private boolean showOthers = true;

	/**
	 * Paths ticked on the visible level only; showItems and goBack clear it, so it resets whenever
	 * the level changes.
	 */
	private List<String> selectedPaths = new ArrayList<String>();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_path_selector;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initList();

		// Loads only if the phone has a network and some device link is up; otherwise shows the
		// retry view.
		if (WirelessUtils.isActiveNetworkConnected(mActivity) && UrlConstantsDevice.isAnyConnected())
			loadData();
		else
			showNetError();
	}

	@Override
	public void onDestroy() {
		items.clear();
		selectedMap.clear();
		pathCache.clear();
		pathStack.clear();
		partitionPaths.clear();
		serverPaths.clear();
		selectedPaths.clear();

		// Cancels pending partition and directory requests by their tags once the state above is
		// cleared.
		OkGo.getInstance().cancelTag(DevGetPartitionsRequest.TAG);
		OkGo.getInstance().cancelTag(DevQueryDirRequest.TAG);
		super.onDestroy();
	}

	/**
	 * Returns false at the top level so the host handles back itself; deeper levels pop one step
	 * and stay in the fragment.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = true;
		if (pathStack.size() > 1) {
			items.clear();
			items.addAll(goBack(pathStack, selectedMap));
			adapter.notifyDataSetChanged();
			listView.setSelection(0);
		} else {
			result = false;
		}
		return result;
	}

	private String rootPath;

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	/**
	 * A null list is ignored and the old one kept; a non-null list is stored as given, not copied.
	 * Only loads started afterwards read it.
	 */
	public void setServerPaths(List<String> serverPaths) {
		if (serverPaths != null)
			this.serverPaths = serverPaths;
	}

	/**
	 * Works on the stack and map passed in, so buildSelectionMap can run it on copies.
	 * selectedPaths and currentType are touched only when the live stack is passed. Any exception,
	 * such as a missing cache entry or an empty cached list, is logged and the list built so far
	 * is returned.
	 */
	private List<AdapterItem> goBack(List<String> pathStack, Map<String, Integer> selectedMap) {
		List<AdapterItem> tempItems = new ArrayList<AdapterItem>();
		try {
			if (pathStack == this.pathStack)
				selectedPaths.clear();
			// Pops the current level, so the new top is the level to show.
			pathStack.remove(pathStack.size() - 1);
			String path = pathStack.get(pathStack.size() - 1);

			XLLog.d(TAG, "press back-->" + path);
			List<AdapterItem> cacheItems = pathCache.get(path);
			tempItems.addAll(cacheItems);
			// 列表类型取自缓存列表的第一项
			if (pathStack == this.pathStack)
				currentType = tempItems.get(0).type;
			// 更新父目录状态
			if (selectionEnabled && !path.equals(DISK_TYPE_KEY))
				updateParentState(path, tempItems, selectedMap);

		} catch (Exception e) {
			XLLog.e(TAG, "handle on back pressed exception-->" + e.toString());
		}
		return tempItems;
	}

	/**
	 * Inflates the stub only on first use, then reuses the view with new text and icon.
	 */
	private void showEmptyView(int stringResid, int imageResid) {
		if (mActivity == null)
			return;
		if (emptyView == null) {
			emptyView = ((ViewStub) ButterKnife.findById(mActivity,
					R.id.stub_empty)).inflate();
		}
		final TextView textView = (TextView) ButterKnife.findById(mActivity, R.id.text_empty);
		textView.setText(stringResid);
		textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(imageResid), null, null);
		listView.setEmptyView(emptyView);
	}

	/**
	 * A child inherits full selection (0) from its folder; a partly selected folder (1) passes
	 * nothing down, because only some of its children are chosen.
	 */
	private void updateSelectedFile(String path, DiskFile diskFile) {
		// 若是要显示选择，而且该文件所在的父目录全选中情况下，需要设置当前文件的状态
		if (selectionEnabled && selectedMap.containsKey(path) && selectedMap.get(path) == 0)
			selectedMap.put(diskFile.getPath(), 0);
	}

	/**
	 * Recomputes currentPath's state from the rows of its level. Any row present in the map sets
	 * selected; only rows at 0 are counted. Example: 3 rows, two at 0 and one at 1, give count 2,
	 * which is not 3, so the parent becomes 1. When no row is present, the parent and every key
	 * under it are removed.
	 */
	private void updateParentState(String currentPath, List<AdapterItem> items, Map<String, Integer> selectedMap) {
		// 更新选中适配器的状态
		boolean selected = false;
		int selectedCount = 0;
		for (String path : selectedMap.keySet()) {
			XLLog.d(TAG,
					"--------->selectedPath = " + path + ", value = " + String.valueOf(selectedMap.get(path)));
			for (AdapterItem item : items) {
				if (item.path.equals(path)) {
					if (selectedMap.get(path) == 0) {
						selected = true;
						selectedCount++;
					} else
						selected = true;

				}

			}
		}

		// When a disk has a single partition its level is skipped, so the disk id key must mirror
		// the partition's state.
		boolean isOnlyOnePartition = items.get(0).isOnlyOnePartition;
		String diskId = String.valueOf(items.get(0).diskId);
		if (selected) {
			if (selectedCount == items.size()) {
				selectedMap.put(currentPath, 0);
				XLLog.d(TAG, "全部选中，添加父目录，父目录状态为0= " + selectedCount);
				if (isOnlyOnePartition) {
					selectedMap.put(diskId, 0);
				}

			} else {
				selectedMap.put(currentPath, 1);
				XLLog.d(TAG, "部分选中，添加父目录，父目录状态为1, = " + selectedCount);
				if (isOnlyOnePartition) {
					selectedMap.put(diskId, 1);
				}
			}
		} else {
			XLLog.d(TAG, "当前列表的各个路径均不在选中列表");
			if (selectedMap.containsKey(currentPath)) {
				Iterator<String> iterator = selectedMap.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					// Matching on currentPath plus SEPARATOR stops a sibling such as "/a/bc" from
					// being removed along with "/a/b".
					if (key.equals(currentPath) || key.startsWith(currentPath + SEPARATOR)) {
						iterator.remove();
					}
				}
			}

			if (isOnlyOnePartition) {
				if (selectedMap.containsKey(diskId)) {
					selectedMap.remove(diskId);
				}
			}
		}
		for (String key : selectedMap.keySet()) {
			XLLog.d(TAG, "适配器选中 = " + key + ", value = " + String.valueOf(selectedMap.get(key)));
		}
	}

	/**
	 * 获取当前路径下的所有目录或者文件
	 */
	private void loadPath(String path, boolean progress) {
		loadPath(path, progress, false, -1);
	}

	/**
	 * isPartiction and diskId are used only when a one-partition disk is opened straight to its
	 * partition, so rows can carry the disk id back to updateParentState.
	 */
	private void loadPath(final String path, boolean progress, final boolean isPartiction,
			final int diskId) {
		if (progress)
			mActivity.showLoading(getString(R.string.cadd_adding), false);

		DevQueryDirRequest.queryDir(path, new DevQueryDirRequest.QueryDirCallback() {
			@Override
			public void onResult(int rtn, final String path, List<DevQueryDirRequest.DevQueryDirResponse.FilelistBean> fileList) {
				XLLog.i(TAG, "return path-->" + path + ", rtn = " + rtn + ", fileList = " + fileList);
				if (mActivity != null)
					mActivity.dismissLoading();

				if (rtn == 0 && fileList != null) {
					List<AdapterItem> items = new ArrayList<>();
					for (DevQueryDirRequest.DevQueryDirResponse.FilelistBean fileInfo : fileList) {
						// Each child path is the folder path plus separator plus name. The time is
						// multiplied by 1000 because Date takes milliseconds.
						DiskFile diskFile = new DiskFile(path + SEPARATOR + fileInfo.name,
								fileInfo.name,
								ResourceUtils.parseAttribute(fileInfo.attribute, 2),
								fileInfo.time * 1000L,
								fileInfo.size, 0, fileInfo.isSystemFile());
						XLLog.d(TAG, "diskFile-->" + diskFile);

						AdapterItem item = new AdapterItem(AdapterItem.TYPE_FILE,
								diskFile.getPath(),
								diskFile.getName(),
								new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH)
										.format(new Date(diskFile.getLastModified())),
								isPartiction,
								fileInfo.size,
								diskFile);
						item.lastModified = diskFile.getLastModified();
						if (isPartiction)
							item.diskId = diskId;
						if (diskFile.isDirectory()) {
							// Marks the row as a folder so the click listener opens it rather than
							// treating it as a file.
							item.type = 2;
							items.add(item);
							// 更新path所指文件的状态
							updateSelectedFile(path, diskFile);
						} else {
							if (showFiles) {
								// Files show their size after the date, for example "2020/01/05
								// 10:30   1.25 MB" style text with two decimals.
								item.date += "   " + StorageInfo.formatSizeWithPrecision(diskFile.getSize(), 2);
								items.add(item);
								// 更新path所指文件的状态
								updateSelectedFile(path, diskFile);
							}
						}
					}
					currentType = AdapterItem.TYPE_DIR;
					// The comparator receives the list before sorting, in case it needs all items
					// to order them.
					sortComparator.setItems(items);
					Collections.sort(items, sortComparator);
					showItems(items, path);

					// restoreSelection runs after showItems because showItems may clear
					// selectedMap and replaces items.
					if (selectionEnabled)
						restoreSelection(items);
				} else {
					ToastUtil2.show(R.string.open_phone_file_fail_no_exist);
				}
			}
		});
	}

	/**
	 * Adds a level to the stack only if it is not already there, so reloading the current folder
	 * does not push it twice. The cache gets its own copy, because items is cleared when the next
	 * level is shown.
	 */
	private void showItems(List<AdapterItem> values, String path) {
		// 清空已经选中的项
		selectedPaths.clear();
		// With selection off, nothing carries over between levels.
		if (!selectionEnabled)
			selectedMap.clear();
		
		items.clear();

		items.addAll(values);
		List<AdapterItem> tempList = new ArrayList<AdapterItem>();
		tempList.addAll(items);
		if (!pathStack.contains(path))
			pathStack.add(path);
		pathCache.put(path, tempList);
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
		if (adapter.getCount() == 0)
			showEmptyView(R.string.msg_error_page_empty_folder, R.drawable.ic_pageerror_empty_file);

		if (listener != null) {
			listener.onPathListChanged(currentType, values);
		}
		hideNetError();
	}

	/**
	 * 获取父路径
	 */
	private String getParentPath(String childPath) {
		String parentPath = "";
		try {
			parentPath = childPath.substring(0, childPath.lastIndexOf(SEPARATOR));
		} catch (Exception e) {
			XLLog.e(TAG, "getParentPath(String) Exception-->" + e.toString());
		}
		return parentPath;
	}

	private void loadPartitions(int diskId) {
		List<DiskPartition> partitionList = PartitionManager.getInstance().getPartitionsOfDisk(
				diskId);
		// Zero partitions only shows an error. One partition skips the partition list and opens
		// its contents directly. More than one lists them under the disk id as stack key.
		if (partitionList.size() == 0) {
			mActivity.dismissLoading();
			ToastUtil2.show(R.string.sdcard_backup_partition_error);
		} else if (partitionList.size() == 1) {
			loadPath(partitionList.get(0).getPath(), false, true, diskId);
		} else {
			mActivity.dismissLoading();
			List<AdapterItem> items = new ArrayList<AdapterItem>();
			for (DiskPartition partition : partitionList) {
				String capacity = StorageInfo.formatSizeWithPrecision(partition.getCapacity(), 2);
				String canUse = StorageInfo.formatSizeWithPrecision(partition.getCanUse(), 2);
				items.add(new AdapterItem(AdapterItem.TYPE_PARTITION, partition.getPath(), partition
						.getLabel(), getString(R.string.disk_use_info, canUse, capacity), diskId, partition
						.getCapacity()));
			}
			currentType = TYPE_PARTITION;
			showItems(items, String.valueOf(diskId));
			if (selectionEnabled)
				restoreSelection(items);
		}
	}

	private void initList() {
		listView = (ListView) ButterKnife.findById(mActivity, R.id.list_view);
		adapter = new PathSelectorAdapter(mActivity, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdapterItem item = (AdapterItem) adapter.getItem(position);

				if (listener != null)
					listener.onItemClick(item, view, position);

				// The listener hears every click first. Disks open their partitions, any other
				// non-file row opens as a folder, and file rows go no further.
				if (item.type == AdapterItem.TYPE_DISK) {
					loadPartitions(item.diskId);
				} else if (item.type != AdapterItem.TYPE_FILE) {
					loadPath(item.path, true);
				}
			}
		});
	}

	/**
	 * Marks a row partly selected (1) when a server path lies strictly below it, unless the row
	 * already has a state. Example: server path "/m/a/b/" trims to "/m/a/b", and row "/m/a"
	 * matches "/m/a/" so it gets 1. A server path equal to a row is left to markServerPaths.
	 */
	private void restoreSelection(List<AdapterItem> items) {
		for (String serverPath : serverPaths) {
			for (AdapterItem item : items) {
				// 去掉末尾的斜杠
				if (serverPath.endsWith(SEPARATOR)) {
					serverPath = serverPath.substring(0, serverPath.length() - 1);
				}
				// 如果服务器的该路径处在当前列表路径下，则需要标识，对勾和部分选中
				if (serverPath.startsWith(item.path + SEPARATOR)
						&& !selectedMap.containsKey(item.path)) {
					selectedMap.put(item.path, 1);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The disk info result is not read here; the partition list is loaded whatever the return
	 * code.
	 */
	private void loadDiskInfo() {
		GetDiskinfoRequest.getDiskinfo(new GetDiskinfoRequest.DiskinfoCallback() {
			@Override
			public void onResult(int rtn, String msg, ArrayList<GetDiskinfoRequest.Diskinfo> disks, String storageid, String version) {
				loadPartitionsList();
			}
		});
	}

	private void loadPartitionsList() {
		DevGetPartitionsRequest.getPartitions(new DevGetPartitionsRequest.PartitionsCallback() {
			@Override
			public void onResult(int rtn, List<DiskPartition> partitions) {
				// The response may arrive after the fragment is gone; without this check the
				// loading dialog and list updates would touch a detached fragment.
				if (mActivity == null || !isAdded()) {
					XLLog.w(TAG, "mActivity == null || !isAdded()");
					return;
				}
				// Disks are read from PartitionManager rather than from the callback's list.
				List<DiskPartition> disks = PartitionManager.getInstance().getDisks();
				if (disks.size() == 0) {
					showEmptyView(R.string.msg_error_page_disk_db, R.drawable.ic_pageerror_disk_db);
					mActivity.dismissLoading();
					hideNetError();
				} else {
					// 此时在查询分区列表，根据已有的路径列选中相应分区
					if (selectionEnabled) {
						// For each disk, counts server paths equal to one of its partitions and
						// notes any server path lying below one. All partitions matched gives 0,
						// some gives 1, and none matched with a deeper path gives 1. Example: 2
						// partitions, one exact match, give equalCount 1, so the disk id gets 1.
						for (DiskPartition disk : disks) {
							XLLog.d(TAG, "queryDisk-->" + disk + ", disk path-->" + disk.getPath());
							List<DiskPartition> pathPartitions = PartitionManager.getInstance()
									.getPartitionsOfDisk(disk.getDiskId());
							int equalCount = 0;
							boolean childExist = false;
							for (DiskPartition partition : pathPartitions) {
								partitionPaths.add(partition.getPath());
								for (String serverPath : serverPaths) {
									if (serverPath.endsWith(SEPARATOR)) {
										serverPath = serverPath.substring(0, serverPath.length() - 1);
									}
									// 选中分区处理
									if (serverPath.equals(partition.getPath()))
										equalCount++;
									// 服务器已存在该路径下，但未到最后一层
									else if (serverPath.startsWith(partition.getPath() + SEPARATOR)) {
										childExist = true;
									}
								}
							}

							if (pathPartitions.size() > 0) {
								if (equalCount == pathPartitions.size()) {
									selectedMap.put(String.valueOf(disk.getDiskId()), 0);
								} else if (equalCount < pathPartitions.size() && equalCount > 0) {
									selectedMap.put(String.valueOf(disk.getDiskId()), 1);
								} else if (childExist) {
									selectedMap.put(String.valueOf(disk.getDiskId()), 1);
								}
							}
						}
						markServerPaths();
					}

					List<AdapterItem> items = new ArrayList<AdapterItem>();
					// A single disk skips the disk list and goes to its partitions.
					if (disks.size() == 1) {
						loadPartitions(disks.get(0).getDiskId());
					} else {
						mActivity.dismissLoading();
						for (DiskPartition disk : disks) {
							String capacity = StorageInfo.formatSizeWithPrecision(disk.getCapacity(), 2);
							String canUse = StorageInfo.formatSizeWithPrecision(disk.getCanUse(), 2);
							items.add(new AdapterItem(AdapterItem.TYPE_DISK,
									String.valueOf(disk.getDiskId()),
									disk.getLabel(),
									getString(R.string.disk_use_info, canUse, capacity),
									disk.getDiskId(),
									disk.getCapacity()
							));
						}
						currentType = TYPE_DISK;
						showItems(items, DISK_TYPE_KEY);
					}
				}
			}
		});
	}

	private View netErrorView;

	/**
	 * Inflates the stub and wires the retry tap only once; later calls just show it.
	 */
	private void showNetError() {
		if (mActivity == null)
			return;
		if (netErrorView == null) {
			netErrorView = ((ViewStub) ButterKnife.findById(mActivity, R.id.view_net_error))
					.inflate();

			ButterKnife.findById(mActivity, R.id.tv_no_net_click_to_refresh)
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When no link is up, it asks for a connection and checks again after 1000 ms;
					// the fragment must still be attached before it loads.
					if (UrlConstantsDevice.isAnyConnected()) {
						loadData();
					} else {
						UrlConstantsDevice.tryToConnectDevice();
						mActivity.showLoading(null, true);
						AppApplication.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mActivity != null && isAdded()) {
									mActivity.dismissLoading();
									if (UrlConstantsDevice
											.isAnyConnected())
										loadData();
								}
							}
						}, 1000);
					}
				}
			});
		}
		netErrorView.setVisibility(View.VISIBLE);
	}

	private void hideNetError() {
		if (netErrorView == null || netErrorView.getVisibility() == View.GONE)
			return;
		netErrorView.setVisibility(View.GONE);
	}

	/**
	 * Marks every server path fully selected (0). The outer loop only repeats the same writes, and
	 * writes nothing when no partition paths have been collected.
	 */
	private void markServerPaths() {
		for (String partitionPath : partitionPaths) {
			XLLog.d(TAG, "partitionPath-->" + partitionPath);
			for (String serverPath : serverPaths) {
				if (serverPath.endsWith(SEPARATOR)) {
					serverPath = serverPath.substring(0, serverPath.length() - 1);
				}
				XLLog.d(TAG, "serverPath, serverPath-->" + serverPath);
				selectedMap.put(serverPath, 0);
			}
		}
	}

	private void loadData() {
		mActivity.showLoading(getString(R.string.cadd_adding), true);
		// With no root path, browsing starts from disks; otherwise it opens rootPath as a folder
		// list.
		if (StringUtils.isEmpty(rootPath)) {
			loadDiskInfo();
		} else
			loadPath(rootPath, false);
	}

	/**
	 * Rolls the selection up to the root on copies of the stack and map, so the visible list and
	 * the live selection stay as they are. goBack leaves selectedPaths and currentType as they
	 * are for these copies.
	 */
	private Map<String, Integer> buildSelectionMap() {
		List<String> tempStacks = new ArrayList<String>();
		tempStacks.addAll(pathStack);
		Map<String, Integer> tempSelectedMap = new HashMap<String, Integer>();
		for (String key : selectedMap.keySet()) {
			tempSelectedMap.put(key, selectedMap.get(key));
		}

		// Each goBack pops one level and folds its rows' states into the parent key, so when only
		// the top entry is left every ancestor carries 0 or 1.
		while (tempStacks.size() > 1) {
			goBack(tempStacks, tempSelectedMap);
		}
		return tempSelectedMap;

	}

	/**
	 * Returns the topmost fully selected paths. Keys without a separator, such as disk ids, are
	 * skipped. A key is dropped when any ancestor is at 0. Example: {"/a":0, "/a/b":0, "/c":1,
	 * "/c/d":0} gives "/a" and "/c/d"; "/a/b" is covered by "/a".
	 */
	public List<String> getSelectedPaths() {
		Map<String, Integer> tempSelectedMap = buildSelectionMap();
		List<String> tempSelectedPaths = new ArrayList<String>();
		for (String key : tempSelectedMap.keySet()) {
			boolean result = true;
			if (tempSelectedMap.get(key) == 0 && key.contains(SEPARATOR)) {
				// 只保留没有被全部选中的父目录所包含的路径
				String parentPath = getParentPath(key);
				while (!StringUtils.isEmpty(parentPath)) {
					if (tempSelectedMap.containsKey(parentPath) && tempSelectedMap.get(parentPath) == 0) {
						result = false;
					}
					parentPath = getParentPath(parentPath);
				}
				if (result)
					tempSelectedPaths.add(key);
			}

		}

		for (String path : tempSelectedPaths) {
			XLLog.d(TAG, "最终选中，selectedPath = " + path);

		}
		return tempSelectedPaths;
	}

	/**
	 * Values of 0 or below mean no limit, because the check below runs only when the value is
	 * above 0.
	 */
	public void setMaxSelectCount(int maxSelectCount) {
		this.maxSelectCount = maxSelectCount;
	}

	public void setSortComparator(BaseItemComparator sortComparator) {
		this.sortComparator = sortComparator;
	}

	/**
	 * Checking a disk sets it and all its partitions to 0. Unchecking a disk or path removes it
	 * and every key below it. The parent or disk state is then recomputed, and last the per-level
	 * limit is enforced.
	 */
	public void setItemChecked(AdapterItem item, boolean isChecked) {
		List<DiskPartition> partitions;
		boolean isMaxCount = false;
		if (item.type == AdapterItem.TYPE_DISK) {
			// 当前的是磁盘选择列表
			partitions = PartitionManager.getInstance().getPartitionsOfDisk(item.diskId);
			if (isChecked) {
				// 当前磁盘选中，则该磁盘下的所有分区均是选中状态
				for (DiskPartition partition : partitions) {
					selectedMap.put(partition.getPath(), 0);
				}
				selectedMap.put(item.path, 0);
				if (!selectedPaths.contains(item.path))
					selectedPaths.add(item.path);
			} else {
				// 磁盘内的所有分区均不选中，则选中列表中清空该磁盘下的所有分区，以及该磁盘
				for (DiskPartition partition : partitions) {
					if (selectedMap.containsKey(partition.getPath())) {
						selectedMap.remove(partition.getPath());
						// Keys below the partition are removed too, so no folder keeps a tick
						// under an unticked partition.
						Iterator<String> iterator = selectedMap.keySet().iterator();
						while (iterator.hasNext()) {
							String key = iterator.next();
							if (key.startsWith(partition.getPath() + SEPARATOR)) {
								iterator.remove();
							}
						}
					}
				}
				if (selectedMap.containsKey(item.path)) {
					selectedMap.remove(item.path);
				}
				if (selectedPaths.contains(item.path))
					selectedPaths.remove(item.path);

			}
		} else {
			// 当前为分区或者路径选择
			String path = item.path;
			if (isChecked) {
				selectedMap.put(path, 0);
				if (!selectedPaths.contains(item.path))
					selectedPaths.add(item.path);
			} else {
				// 分区或路径不选中，则清空所有与该路径相关联的选中
				if (selectedMap.containsKey(path)) {
					selectedMap.remove(path);
					Iterator<String> iterator = selectedMap.keySet().iterator();
					while (iterator.hasNext()) {
						String key = iterator.next();
						if (key.startsWith(path + SEPARATOR)) {
							iterator.remove();
						}
					}
				}
				if (selectedPaths.contains(item.path))
					selectedPaths.remove(item.path);
			}

			if (selectionEnabled) {
				if (item.type == AdapterItem.TYPE_PARTITION) {
					// 判断该磁盘下的分区是否均为选中状态
					partitions = PartitionManager.getInstance().getPartitionsOfDisk(item.diskId);
					// count is the number of this disk's partitions at 0, and anySelected is set
					// by any state. Equal to the partition count gives the disk 0, partial gives
					// 1, none removes the disk key.
					int count = 0;
					boolean anySelected = false;
					for (DiskPartition partition : partitions) {
						for (String key : selectedMap.keySet()) {
							if (key.equals(partition.getPath())) {
								anySelected = true;
								if (selectedMap.get(key) == 0)
									count++;
							}
						}
					}

					String key = String.valueOf(item.diskId);
					if (count == partitions.size()) {
						selectedMap.put(key, 0);
					} else if (count < partitions.size() && anySelected) {
						selectedMap.put(key, 1);
					} else {
						if (selectedMap.containsKey(key))
							selectedMap.remove(key);
					}
				} else {
					// 只要有选中取消选中操作，则该路径的父目录均需要更新状态
					String parentPath = getParentPath(path);
					// The parent is rebuilt from the rows now in the adapter, which are the
					// siblings of path.
					updateParentState(parentPath, adapter.getItems(), selectedMap);
				}
			}

		}
		if(listener != null) {
			// The limit is checked only when a listener is set. Going over removes only this
			// item's own key and tick, then reports isMaxCount so the listener can tell the user.
			if(maxSelectCount > 0) {
				if(selectedPaths.size() > maxSelectCount) {
					if (selectedMap.containsKey(item.path)) {
						selectedMap.remove(item.path);
					}
					if (selectedPaths.contains(item.path))
						selectedPaths.remove(item.path);
					isMaxCount = true;
				}
			}
			listener.onItemAction(item, selectedPaths, isChecked, isMaxCount);
		}
		adapter.notifyDataSetChanged();
	}

	public void setPathSelectorListener(PathSelectorListener listener) {
		this.listener = listener;
	}

	/**
	 * Binds rows from the items list. Each row's check area reflects selectedMap and routes taps
	 * to setItemChecked.
	 */
	private class PathSelectorAdapter extends ItemAdapter {

		@Override
		protected Object createViewHolder(View convertView) {
			return createHolder(convertView);
		}

		public PathSelectorAdapter(
				Context context, List<AdapterItem> dataBeans) {
			super(context, dataBeans);
		}

		protected void bindItem(int position, AdapterItem item, ViewHolder holder) {

			holder.nameText.setText(item.name);
			holder.dateText.setText(item.date);

			// The icon's tag holds the path it was drawn for, so a reused row for the same path
			// keeps its image instead of reloading it.
			if (item.path != null && !item.path.equals(holder.icon.getTag())) {
				ImageLoader2.clear(holder.icon);
				holder.icon.setImageDrawable(null);
				if (item.type == AdapterItem.TYPE_FILE) {
					// Images and videos load a thumbnail from the device's file URL, cropped to
					// fill; other files get a fixed type icon.
					if (FileTypeUtil.isImage(item.name) || FileTypeUtil.isVideo(item.name)) {
						holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);

						String url = FileDataUrl.getFileDataUrl(item.path, item.size);
						ImageLoader2.display(url, holder.icon);
					} else {
						holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
						holder.icon.setImageResource(FileTypeUtil.getIconResource(item.name, false));
					}
				} else {
					holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
					if (item.type == AdapterItem.TYPE_DISK) {
						holder.icon.setImageResource(R.drawable.query_dir_disk);
					} else if (item.type == AdapterItem.TYPE_PARTITION) {
						holder.icon.setImageResource(R.drawable.query_dir_partition);
					} else {
						holder.icon.setImageResource(
								R.drawable.query_dir_folder);
					}
				}
				holder.icon.setTag(item.path);
			}

			if (item.type == AdapterItem.TYPE_FILE) {
				holder.moreButton.setVisibility(View.GONE);
			} else {
				holder.moreButton.setVisibility(View.VISIBLE);
			}
			// Each type has its own flag; when the flag is off, the whole check area is hidden so
			// that type cannot be ticked.
			if (item.type == AdapterItem.TYPE_DISK) {
				if (showDisks)
					bindOptions(item, holder);
				else {
					holder.leftLayout.setVisibility(View.GONE);
				}
			} else if (item.type == AdapterItem.TYPE_PARTITION) {
				if (showPartitions)
					bindOptions(item, holder);
				else {
					holder.leftLayout.setVisibility(View.GONE);
				}
			} else if (item.type == AdapterItem.TYPE_DIR) {
				if (showFolders)
					bindOptions(item, holder);
				else {
					holder.leftLayout.setVisibility(View.GONE);
				}
			} else {
				if (showOthers)
					bindOptions(item, holder);
				else {
					holder.leftLayout.setVisibility(View.GONE);
				}
			}

			// The last row swaps its divider for a closing line.
			if (position == getCount() - 1) {
				holder.divider.setVisibility(View.GONE);
				holder.lastLine.setVisibility(View.VISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
				holder.lastLine.setVisibility(View.GONE);
			}
		}

		private void bindOptions(final AdapterItem item, final ViewHolder holder) {

			holder.leftLayout.setVisibility(View.VISIBLE);

			// State 1 shows the part-selected icon in place of the checkbox. Tapping it fully
			// selects the item.
			if (selectedMap.containsKey(item.path)) {
				if (selectedMap.get(item.path) == 1) {
					holder.checkLayout.setVisibility(View.GONE);
					holder.checkBox.setVisibility(View.GONE);

					holder.partSelected.setVisibility(View.VISIBLE);
					holder.partSelected.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setItemChecked(item, true);
						}
					});
				} else {
					holder.partSelected.setVisibility(View.GONE);

					holder.checkLayout.setVisibility(View.VISIBLE);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked((selectedMap
							.get(item.path) == 0));
				}
			} else {
				holder.partSelected.setVisibility(View.GONE);

				holder.checkLayout.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(false);
				
			}

			// The checkbox has already toggled when its click listener runs, so isChecked() is the
			// new state.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setItemChecked(item, holder.checkBox.isChecked());
				}
			});
			
			// Tapping the wider area forwards to the checkbox, so both paths toggle and report the
			// same way.
			holder.checkLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder.checkBox.performClick();
				}
			});
		}

		class ViewHolder {
			View leftLayout;
			View checkLayout;
			View partSelected;
			CheckBox checkBox;
			ImageView icon;
			ImageView moreButton;
			TextView nameText;
			TextView dateText;
			View divider;
			View lastLine;

			public ViewHolder(View parent) {
				partSelected = parent.findViewById(R.id.image_part_selected);
				checkBox = (CheckBox) parent.findViewById(R.id.cb_select_file);
				icon = (ImageView) parent.findViewById(R.id.iv_file_icon);
				moreButton = (ImageView) parent.findViewById(R.id.ibtn_more);
				nameText = (TextView) parent.findViewById(R.id.tv_file_name);
				dateText = (TextView) parent.findViewById(R.id.tv_date);
				divider = parent.findViewById(R.id.view_divide_line);
				lastLine = parent.findViewById(R.id.view_last_line);
				leftLayout = parent.findViewById(R.id.layout_left);
				checkLayout = parent.findViewById(R.id.layout_cb);
			}
		}

		protected ViewHolder createHolder(View parent) {
			return new ViewHolder(parent);
		}

		@Override
		protected void bindViewHolder(int position, Object item, Object holder) {
			bindItem(position, (AdapterItem) item, (ViewHolder) holder);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.activity_dlna_path_choice_adt;
		}
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	/**
	 * Only folder levels are reloaded, because disk and partition lists are not refetched by path.
	 */
	public void reloadCurrent() {
		int size = pathStack.size();

		if (currentType == AdapterItem.TYPE_DIR && size > 0)
			loadPath(pathStack.get(size - 1), true);
	}

	public String getCurrentPath() {
		int size = pathStack.size();
		if (size > 0)
			return pathStack.get(size - 1);
		else
			return "";
	}

	/**
	 * Returns the text after the last separator. Keys without one, such as a disk id, come back
	 * whole, because lastIndexOf gives -1 and the substring starts at 0.
	 */
	public String getCurrentName() {
		String currentPath = getCurrentPath();
		return "".equals(currentPath) ? ""
				: currentPath.substring(currentPath.lastIndexOf(SEPARATOR) + 1, currentPath.length());
	}

	public int getCurrentType() {
		return currentType;
	}

	public void setShowFiles(boolean showFiles) {
		this.showFiles = showFiles;
	}

	/**
	 * Returns the live list, so later ticks and level changes show through it.
	 */
	public List<String> getCheckedPaths() {
		return selectedPaths;
	}

	public void setShowDisks(boolean showDisks) {
		this.showDisks = showDisks;
	}

	public void setShowPartitions(boolean showPartitions) {
		this.showPartitions = showPartitions;
	}

	public void setShowFolders(boolean showFolders) {
		this.showFolders = showFolders;
	}

	public void setShowOthers(boolean showOthers) {
		this.showOthers = showOthers;
	}

	/**
	 * trim() leaves "/" as it is; every path join and split in this class uses it.
	 */
	public static final String SEPARATOR = "/".trim();
}
